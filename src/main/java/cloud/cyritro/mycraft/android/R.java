package cloud.cyritro.mycraft.android;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2130837504;
        public static int asset_statements = 2130837505;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130771987;
        public static int ic_launcher_background = 2130771988;
        public static int ic_launcher_foreground = 2130771989;
    }
}
