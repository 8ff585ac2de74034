package org.valrivik.platform.android.utils;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dp2px(float density, int dp) {
        return Math.round(dp * density);
    }
}
