package org.belrivo.offline;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 2130968576;
        public static int ic_notification = 2130968604;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131296257;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492865;

        private xml() {}
    }
}
