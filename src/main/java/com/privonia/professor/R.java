package com.privonia.professor;

/** Clase R sustituta. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040006;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0b0000;
    }
}
