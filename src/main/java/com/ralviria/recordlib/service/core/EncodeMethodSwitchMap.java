package com.ralviria.recordlib.service.core;

/**
 * Maps each ENCODE_METHOD ordinal to a switch case number: SOFTWARE to 1 and HARDWARE to 2, with 0
 * for any other constant.
 */
class EncodeMethodSwitchMap {
    static final int[] CASE_BY_ORDINAL = new int[KSYStreamerConfig.ENCODE_METHOD.values().length];

    static {
        // Catching NoSuchFieldError leaves a missing constant's slot at 0 instead of failing class
        // initialization.
        try {
            CASE_BY_ORDINAL[KSYStreamerConfig.ENCODE_METHOD.SOFTWARE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            CASE_BY_ORDINAL[KSYStreamerConfig.ENCODE_METHOD.HARDWARE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
