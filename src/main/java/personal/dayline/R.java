package personal.dayline;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int dayline_launcher_background = 0x7f030004;
    }

    public static final class drawable {
        private drawable() {}

        public static int capture_camera = 0x7f050000;
        public static int capture_start = 0x7f050001;
        public static int capture_stop = 0x7f050002;
        public static int dayline_calendar = 0x7f050003;
        public static int dayline_launcher_fg = 0x7f050004;
        public static int dayline_settings = 0x7f050005;
        public static int dayline_trophy = 0x7f050006;
        public static int goal_gain = 0x7f050007;
        public static int goal_hold = 0x7f050008;
        public static int goal_lower = 0x7f050009;
        public static int workout_basketball = 0x7f05001d;
        public static int workout_cardio = 0x7f05001e;
        public static int workout_climbing = 0x7f05001f;
        public static int workout_cycling = 0x7f050020;
        public static int workout_dance = 0x7f050021;
        public static int workout_football = 0x7f050022;
        public static int workout_gymnastic = 0x7f050023;
        public static int workout_hiking = 0x7f050024;
        public static int workout_jump_rope = 0x7f050025;
        public static int workout_martial_arts = 0x7f050026;
        public static int workout_other = 0x7f050027;
        public static int workout_rowing = 0x7f050028;
        public static int workout_running = 0x7f050029;
        public static int workout_skating = 0x7f05002a;
        public static int workout_skiing = 0x7f05002b;
        public static int workout_strength = 0x7f05002c;
        public static int workout_stretching = 0x7f05002d;
        public static int workout_swimming = 0x7f05002e;
        public static int workout_tennis = 0x7f05002f;
        public static int workout_volleyball = 0x7f050030;
        public static int workout_walking = 0x7f050031;
        public static int workout_yoga = 0x7f050032;
    }

    public static final class id {
        private id() {}

        public static int capture_close = 0x7f060029;
        public static int capture_panel = 0x7f06002a;
        public static int capture_photo = 0x7f06002b;
        public static int capture_templates = 0x7f06002c;
        public static int capture_title = 0x7f06002d;
        public static int capture_voice = 0x7f06002e;
        public static int capture_weight = 0x7f06002f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int dayline_launcher = 0x7f090000;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0e0000;
    }
}
