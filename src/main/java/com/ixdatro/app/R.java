package com.ixdatro.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int widget_surface = 2130968597;
        public static int ic_add_desktop = 2130968576;
        public static int ic_launcher_foreground = 2130968583;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class id {
        public static int widget_title = 2131034214;
        public static int widget_count = 2131034199;
        public static int widget_empty = 2131034200;
        public static int widget_list = 2131034208;
        public static int widget_hint = 2131034201;
        public static int widget_item_root = 2131034206;
        public static int widget_item_title = 2131034207;
        public static int widget_item_badge = 2131034202;
        public static int widget_item_meta = 2131034203;
        public static int widget_item_remove = 2131034204;
        public static int widget_item_rename = 2131034205;
        public static int widget_single_root = 2131034212;
        public static int widget_single_title = 2131034213;
        public static int widget_single_badge = 2131034209;
        public static int widget_single_meta = 2131034210;
        public static int widget_single_more = 2131034211;
        private id() {}
    }

    public static final class layout {
        public static int widget_list = 2131165194;
        public static int widget_single = 2131165195;
        public static int widget_item = 2131165193;
        private layout() {}
    }

    public static final class xml {
        public static int ixdatro_widget_info = 2131492865;
        public static int data_extraction_rules = 2131492864;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131296259;
        public static int action_remove = 2131296256;
        public static int widget_title = 2131296348;
        public static int widget_empty = 2131296346;
        public static int widget_desc = 2131296345;
        public static int widget_hint = 2131296347;
        public static int action_rename = 2131296257;
        private string() {}
    }

    public static final class color {
        public static int ixdatro_ink = 2130837514;
        public static int ixdatro_bg = 2130837513;
        public static int ic_launcher_background = 2130837508;
        private color() {}
    }

    public static final class style {
        public static int Theme_IxdaTro = 2131361802;
        public static int Theme_IxdaTro_Base = 2131361803;
        public static int Theme_IxdaTro_Dialog = 2131361804;
        public static int Theme_IxdaTro_Transparent = 2131361805;
        private style() {}
    }
}
