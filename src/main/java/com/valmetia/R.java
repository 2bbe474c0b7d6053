package com.valmetia;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int expert_catalog_debug_network_security = 0x7f150003;
        public static int method = 0x7f150004;

        private xml() {
        }
    }
}
