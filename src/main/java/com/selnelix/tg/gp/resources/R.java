package com.selnelix.tg.gp.resources;

public final class R {
    private R() {}

    // 定义 drawable 类
    public static final class drawable {
        public static final int notify_icon_small = 2131165386;
        private drawable() {}
    }

    // 定义 string 类
    public static final class string {
        public static final int app_name = 2131623963;
        public static final int facebook_app_id = 2131624018;
        public static final int fb_login_protocol_scheme = 2131624019;
        public static final int sdk_channelid = 2131624167;
        public static final int sdk_gmkey = 2131624177;
        public static final int sdk_packagetype = 2131624202;
        private string() {}
    }

    // 定义 xml 类
    public static final class xml {
        public static final int sdk_provider_paths = 2131820545;
        private xml() {}
    }
}
