package nl.welveno.biestheuvel.escape.base;

public final class R {
	public static final class string {
    public static final int app_name=0x7f080000;
    public static final int launch_button_txt=0x7f080001;
    }

	public static final class mipmap {
    public static final int ic_launcher=0x7f030000;
    public static final int ic_launcher_round=0x7f030001;
    public static final int schild_jagerschhuys=0x7f030002;
    }

	public static final class layout {
    public static final int launcher_layout=0x7f040000;
    }

	public static final class id {
    public static final int boot_wait_timer=0x7f090000;
    public static final int logo=0x7f090001;
    public static final int launch_button=0x7f090002;
    }

	public static final class xml {
    public static final int device_admin_receiver=0x7f050000;
    }

	public static final class color {
    public static final int biestheuvel_bg_color=0x7f070000;
    }

}
