/*
 * Java-side bridge between the native library and Android: it loads the native code, offers
 * home-screen launch, top-task package and manifest metadata lookups, and forwards boundary
 * queries to one BoundaryHelper created per instance. Boundary getters read the helper's live data
 * object. The native callbacks declared here are invoked by that helper when the boundary provider
 * reports a change.
 */
package com.velreren.qiyivrsdkcore;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class AndroidPlugin {
    
    static {
        // Runs once when the class is first loaded, so the native methods below are bound before
        // any instance or helper can call them.
        System.loadLibrary("qiyivrsdkcore");
    }
    public static native void sxrRecenter();
    public static native void updateBoundaryPoints(float[] points);
    public static native void onBoundaryChanged(int type);

    public static final String TAG = "AndroidPlugin";
    
    private Context activityContext;
    private BoundaryHelper boundaryHelper;
    
    AndroidPlugin(Context context) {
        Log.d(TAG, "Init");
        activityContext = context;
        boundaryHelper = new BoundaryHelper(context);
    }
    

    /**
     * 提供回到主页的消息发送方法
     */
    public void sendHomeEvent() {
        Log.d(TAG, "sendHomeEvent");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The flag is required when the context is not an Activity, because startActivity from
        // such a context throws without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        activityContext.startActivity(intent);
    }

    /**
     * 获取当前活动 Activity 所在应用的包名
     *
     * @return 当前应用的包名
     */
    public String getTopActivityPackageName() {
        ActivityManager am = (ActivityManager) activityContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single most recent task is requested; if the list is empty or has no top
        // activity the method returns an empty string.
        List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
        if (rti != null && !rti.isEmpty() && rti.get(0).topActivity != null) {
            return rti.get(0).topActivity.getPackageName();
        }
        return "";
    }

    public String getMetaData(String key) {

        ApplicationInfo appInfo = null;
        try {
            appInfo = activityContext.getApplicationContext().getPackageManager()
                    .getApplicationInfo(activityContext.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                return appInfo.metaData.getString(key, "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Also reached when the metadata bundle is missing; a missing key gives "" as well, so
        // callers cannot tell absent from empty.
        return "";
    }
    
    public float getFloorLevel() {
        return boundaryHelper.getData().floorLevel;
    }
    public Vector3f getBoundaryDimensions() {
        float[] data = boundaryHelper.getData().dimensions;
        // Index 0 is the x extent, 1 the fixed 3.0 height and 2 the z extent, as filled in by
        // readData.
        return new Vector3f(data[0], data[1], data[2]);
    }
    public boolean getBoundaryVisible() {
        return boundaryHelper.getData().visiable;
    }
    public boolean setBoundaryVisible(boolean value) {
        return boundaryHelper.setVisible(value);
    }
    public boolean getBoundaryConfigured() {
        // Only shape mode 3 (polygon) counts as configured, so a cylinder or unknown mode gives
        // false.
        return boundaryHelper.getData().bType == 3;
    }
    public float getBoundarySensitivity() {
        return boundaryHelper.getData().sensitivity;
    }
    public void recoveryBoundaryShow() {
        boundaryHelper.recoveryBoundaryShow();
    }
    
}
