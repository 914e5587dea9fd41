package cc.sydetor.nakamas;

/**
 * Identifiants de ressources générés.
 */
public final class R {

    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    public static final class style {
        public static final int Nakamas = 0x7f050000;
    }

    public static final class color {
        public static final int fond_icone = 0x7f010000;
    }

    public static final class drawable {
        public static final int ic_notif = 0x7f020000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_foreground = 0x7f030001;
    }

    public static final class xml {
        public static final int reseau = 0x7f060000;
    }
}
