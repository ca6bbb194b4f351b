package com.caverock.androidsvg;

public final class R {
    public static final class attr {
        public static int css = 2130968965;
        public static int svg = 2130969729;
    }

    public static final class styleable {
        public static int SVGImageView_css = 0;
        public static int SVGImageView_svg = 1;
        public static int[] SVGImageView = {2130968965, 2130969729};
    }
}
