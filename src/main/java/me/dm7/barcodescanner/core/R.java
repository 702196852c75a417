package me.dm7.barcodescanner.core;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int merge_camera_preview_view_finder = 2131427410;

        private layout() {
        }
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131296277;
        public static final int viewfinder_border_width = 2131296278;

        private integer() {
        }
    }

    public static final class id {
        public static final int camera_preview = 2131230899;
        public static final int view_finder_view = 2131231308;

        private id() {
        }
    }

    public static final class color {
        public static final int viewfinder_border = 2131034326;
        public static final int viewfinder_laser = 2131034327;
        public static final int viewfinder_mask = 2131034328;

        private color() {
        }
    }
}
