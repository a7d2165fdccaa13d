package com.velreren.qiyivrsdkcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library qiyivrsdkcore, which only the headset has: a Robolectric shadow of
 * AndroidPlugin that skips loading the library and keeps what its native methods are handed.
 */
@Implements(AndroidPlugin.class)
public class ShadowAndroidPlugin {
    public static float[] lastPoints;
    public static int recenterCount;
    public static int lastShapeType;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void sxrRecenter() {
        recenterCount++;
    }

    @Implementation
    protected static void updateBoundaryPoints(float[] points) {
        lastPoints = points;
    }

    @Implementation
    protected static void onBoundaryChanged(int type) {
        lastShapeType = type;
    }
}
