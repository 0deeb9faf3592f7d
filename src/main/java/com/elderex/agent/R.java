package com.elderex.agent;

/**
 * IDs de recursos do projeto, usados pelo Android runtime para resolver recursos.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090002;
        public static int save = 0x7f090052;
        public static int api_key_hint = 0x7f090001;
        public static int server_url_hint = 0x7f090055;
        public static int ntfy_topic_hint = 0x7f09004d;
        public static int chat_placeholder = 0x7f09000a;
        public static int send = 0x7f090054;
        public static int new_chat = 0x7f09004b;
        public static int settings = 0x7f090056;
        public static int setup_title = 0x7f090058;
        public static int setup_subtitle = 0x7f090057;
    }

    public static final class color {
        private color() {}
        public static int wa_dark_bg = 0x7f020008;
        public static int wa_dark_surface = 0x7f02000c;
        public static int wa_dark_bubble_me = 0x7f020009;
        public static int wa_dark_bubble_other = 0x7f02000a;
        public static int wa_green_accent = 0x7f02000e;
        public static int wa_text_primary = 0x7f020010;
        public static int wa_text_secondary = 0x7f020011;
        public static int wa_dark_chat_bg = 0x7f02000b;
        public static int wa_divider = 0x7f02000d;
        public static int wa_text_on_bubble = 0x7f02000f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_HermesAgent = 0x7f0a0008;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
    }
}
