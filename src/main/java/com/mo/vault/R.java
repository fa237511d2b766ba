package com.mo.vault;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Vault = 2131820851;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
    }
}
