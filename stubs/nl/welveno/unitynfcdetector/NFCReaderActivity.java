package nl.welveno.unitynfcdetector;

import android.app.Activity;

/**
 * Stand-in for the Unity NFC plug-in's activity, which is not part of this project. The real one
 * hosts the Unity game and reads NFC tags; this plain Activity only lets the game activity run.
 */
public class NFCReaderActivity extends Activity {
}
