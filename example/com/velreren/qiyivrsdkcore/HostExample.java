/*
 * Acts as a host app would: seeds the boundary provider with a rectangle, a circle and the
 * settings, fixes the shape mode, meta-data and top task, then builds AndroidPlugin and prints
 * what its public methods return. Everything the plugin reads at creation is put in place before
 * the constructor runs, because the boundary is read then. The later steps rewrite provider rows
 * from outside to show the plugin reacting: first a visibility recovery, then a fresh hand-off to
 * the native side after guard/5 changes.
 */
package com.velreren.qiyivrsdkcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.Collections;

/**
 * Plays the game engine's part: a host activity on a headset whose system holds a polygon boundary,
 * which creates the plug-in and calls its public methods.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        Uri data = Uri.parse("content://com.iqiyi.vr.provider/guard/5");
        Uri setting = Uri.parse("content://com.iqiyi.vr.provider/guard/1");

        // The provider is registered before the inserts below so the resolver has somewhere to
        // send them; guard/5 holds the boundary data and guard/1 the settings.
        Robolectric.setupContentProvider(BoundaryProvider.class, "com.iqiyi.vr.provider");
        ContentValues row = new ContentValues();
        // These are four x y z corners spanning x from -1.5 to 1.5 and z from -1 to 1, so the
        // printed width should be 3 and the depth 2; customizeDepth -1.4 should come back as the
        // floor level.
        row.put("customizeData", "-1.5 0 -1 1.5 0 -1 1.5 0 1 -1.5 0 1");
        row.put("defaultData", "0 0 0 1.5");
        row.put("customizeDepth", "-1.4");
        resolver.insert(data, row);
        row = new ContentValues();
        row.put("appRequestShow", "true");
        row.put("sensitivity", "75");
        row.put("systemRequestShow", "true");
        resolver.insert(setting, row);
        // Mode 3 selects the polygon in customizeData; with another mode the circle in defaultData
        // would be used instead, with centre 0 0 and radius 1.5.
        ShadowSystemProperties.override("persist.sys.boundary.shape.mode", "3");

        Bundle metaData = new Bundle();
        metaData.putString("server_name", "example-server");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.game", "com.example.game.MainActivity");
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));

        AndroidPlugin plugin = new AndroidPlugin(activity);
        System.out.println("floor level: " + plugin.getFloorLevel());
        Vector3f size = plugin.getBoundaryDimensions();
        System.out.println("dimensions: " + size.x + " " + size.y + " " + size.z);
        System.out.println("configured: " + plugin.getBoundaryConfigured());
        System.out.println("sensitivity: " + plugin.getBoundarySensitivity());
        System.out.println("visible: " + plugin.getBoundaryVisible());
        System.out.println("points to native: " + Arrays.toString(ShadowAndroidPlugin.lastPoints));
        System.out.println("setBoundaryVisible(false): " + plugin.setBoundaryVisible(false)
                + ", visible after: " + plugin.getBoundaryVisible());

        // Rewriting appRequestShow to true makes the setting differ from the false saved by
        // setBoundaryVisible, so recoveryBoundaryShow writes false back and visible drops again.
        row = new ContentValues();
        row.put("appRequestShow", "true");
        resolver.update(setting, row, null, null);
        System.out.print("system shows the boundary, visible: " + plugin.getBoundaryVisible());
        plugin.recoveryBoundaryShow();
        System.out.println("; recoveryBoundaryShow(), visible after: " + plugin.getBoundaryVisible());

        plugin.sendHomeEvent();
        System.out.println("sendHomeEvent started: " + shadowOf(activity).getNextStartedActivity());
        System.out.println("top activity package: " + plugin.getTopActivityPackageName());
        System.out.println("meta-data server_name: " + plugin.getMetaData("server_name"));

        // A 4 by 4 square replaces the polygon, and the provider's change notice makes the plugin
        // read guard/5 again. It hands the new corners on, recenters once and passes the mode,
        // still 3, as the shape type.
        row = new ContentValues();
        row.put("customizeData", "-2 0 -2 2 0 -2 2 0 2 -2 0 2");
        resolver.update(data, row, null, null);
        System.out.println("after guard/5 changed: points to native: " + Arrays.toString(ShadowAndroidPlugin.lastPoints)
                + ", recenters: " + ShadowAndroidPlugin.recenterCount
                + ", shape type: " + ShadowAndroidPlugin.lastShapeType);
    }
}
