package com.crm.phonebridge;

public final class R {
    private R() {}

    public static final class drawable {
        public static int hero_devices = 0x7f070086;
        public static int ic_chatlogist = 0x7f07008e;
        public static int ic_dialpad    = 0x7f070091;
        public static int ic_telegram   = 0x7f07009b;
        public static int ic_whatsapp   = 0x7f07009c;
        private drawable() {}
    }

	public static final class id {
        public static int tvStatus = 0x7f0801b8;
        public static int btnNotificationAccess = 0x7f08005a;
        public static int btnBatteryOpt = 0x7f080058;
        public static int btnOverlayOpt = 0x7f08005b;
        public static int btnSaveAndStart = 0x7f08005c;
        public static int btnStop = 0x7f08005d;
        public static int btnGrantPermissions = 0x7f080059;
        private id() {}
    }
    public static final class layout { public static int activity_main = 0x7f0b001c; private layout() {} }
    public static final class style  { public static int Theme_CrmBridge = 0x7f0f0221; private style()  {} }
    public static final class string { public static int app_name = 0x7f0e001c; private string() {} }
}
