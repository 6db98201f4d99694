package nl.welveno.biestheuvel.escape;

public final class R {
	public static final class attr {
	}
	public static final class color {
    public static final int biestheuvel_bg_color=0x7f070000;
	}
	public static final class drawable {
    public static final int app_icon=0x7f020000;
    public static final int app_icon_round=0x7f020001;
	}
	public static final class id {
    public static final int boot_wait_timer=0x7f090000;
    public static final int launch_button=0x7f090002;
    public static final int logo=0x7f090001;
	}
	public static final class layout {
    public static final int launcher_layout=0x7f040000;
	}
	public static final class mipmap {
    public static final int ic_launcher=0x7f030000;
    public static final int ic_launcher_round=0x7f030001;
    public static final int schild_jagerschhuys=0x7f030002;
	}
	public static final class string {
    public static final int app_name=0x7f080000;
    public static final int launch_button_txt=0x7f080001;
	}
	public static final class style {
    public static final int BaseUnityTheme=0x7f060000;
    public static final int UnityThemeSelector=0x7f060001;
    public static final int UnityThemeSelector_Translucent=0x7f060002;
	}
	public static final class xml {
    public static final int device_admin_receiver=0x7f050000;
	}
}
