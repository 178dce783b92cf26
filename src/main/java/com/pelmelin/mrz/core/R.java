package com.pelmelin.mrz.core;

public final class R {
    private R() {

    }

    public static final class attr {
        public static final int allowedSizes = 0x7f030027;
        public static final int boxColor = 0x7f030047;
        public static final int defaultCorrectnessCriterionEnabled = 0x7f0300aa;
        public static final int diligence = 0x7f0300af;
        public static final int letterColor = 0x7f03011e;
        public static final int overallBoxColor = 0x7f03014d;
        public static final int rotation = 0x7f03016a;
        public static final int scaleMode = 0x7f03016b;
        public static final int showBoxes = 0x7f030177;
        public static final int showLetters = 0x7f030179;
        public static final int showOverallBox = 0x7f03017b;
        public static final int touchToFocusEnabled = 0x7f0301ee;
        public static final int useFrontCamera = 0x7f0301f4;

        private attr() {

        }
    }

    public static final class id {
        public static final int aspect_fill = 0x7f090045;
        public static final int aspect_fit = 0x7f090046;
        public static final int high = 0x7f0900b9;
        public static final int low = 0x7f0900e4;
        public static final int medium = 0x7f0900e8;
        public static final int stretch = 0x7f09015e;

        private id() {

        }
    }

    public static final class styleable {
        public static final int[] MRZOCRView;
        public static final int MRZOCRView_allowedSizes = 0x00000000;
        public static final int MRZOCRView_boxColor = 0x00000001;
        public static final int MRZOCRView_defaultCorrectnessCriterionEnabled = 0x00000002;
        public static final int MRZOCRView_diligence = 0x00000003;
        public static final int MRZOCRView_letterColor = 0x00000004;
        public static final int MRZOCRView_overallBoxColor = 0x00000005;
        public static final int MRZOCRView_rotation = 0x00000006;
        public static final int MRZOCRView_scaleMode = 0x00000007;
        public static final int MRZOCRView_showBoxes = 0x00000008;
        public static final int MRZOCRView_showLetters = 0x00000009;
        public static final int MRZOCRView_showOverallBox = 0x0000000a;
        public static final int MRZOCRView_touchToFocusEnabled = 0x0000000b;
        public static final int MRZOCRView_useFrontCamera = 0x0000000c;

        private styleable() {

        }

        static {
            MRZOCRView = new int[] {
                /* allowedSizes = */ 0x7f030027,
                /* boxColor = */ 0x7f030047,
                /* defaultCorrectnessCriterionEnabled = */ 0x7f0300aa,
                /* diligence = */ 0x7f0300af,
                /* letterColor = */ 0x7f03011e,
                /* overallBoxColor = */ 0x7f03014d,
                /* rotation = */ 0x7f03016a,
                /* scaleMode = */ 0x7f03016b,
                /* showBoxes = */ 0x7f030177,
                /* showLetters = */ 0x7f030179,
                /* showOverallBox = */ 0x7f03017b,
                /* touchToFocusEnabled = */ 0x7f0301ee,
                /* useFrontCamera = */ 0x7f0301f4
            };
        }
    }
}
