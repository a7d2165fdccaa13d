/*
 * Checks AndroidPlugin against BoundaryProvider and the native-method shadow. Each test seeds the
 * guard/1 settings row and the guard/5 data row, builds a plugin, then asserts on its return
 * values, on what ShadowAndroidPlugin recorded, and on what was written back to the provider or to
 * SharedPreferences. Rows go in before the constructor, since the boundary is read at creation.
 * Later changes reach the plugin only through the provider's change notices.
 */
package com.velreren.qiyivrsdkcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    private static final Uri DATA = Uri.parse("content://com.iqiyi.vr.provider/guard/5");
    private static final Uri SETTING = Uri.parse("content://com.iqiyi.vr.provider/guard/1");
    /**
     * These are the floats of putData's customizeData, unchanged; the corners span x 1 to 3 and z
     * 2 to 5.
     */
    private static final float[] POLYGON = {1, 0, 2, 3, 0, 2, 3, 0, 5, 1, 0, 5};

    private Activity activity;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = activity.getContentResolver();
        // A fresh provider for each test means every test starts with no rows; tests that want the
        // circle override mode 3 again.
        Robolectric.setupContentProvider(BoundaryProvider.class, "com.iqiyi.vr.provider");
        ShadowSystemProperties.override("persist.sys.boundary.shape.mode", "3");
        // The shadow's fields are static and outlive a test, so they are cleared here.
        ShadowAndroidPlugin.lastPoints = null;
        ShadowAndroidPlugin.recenterCount = 0;
        ShadowAndroidPlugin.lastShapeType = 0;
    }

    private void putData(String depth) {
        ContentValues row = new ContentValues();
        row.put("customizeData", "1 0 2 3 0 2 3 0 5 1 0 5");
        // The second value, 9, never shows up in the cylinder points, whose y is the floor level;
        // 0.5 and -0.5 are the centre's x and z, and 2 is the radius.
        row.put("defaultData", "0.5 9 -0.5 2");
        row.put("customizeDepth", depth);
        resolver.insert(DATA, row);
    }

    private void putSetting(String show, String sensitivity, String systemShow) {
        ContentValues row = new ContentValues();
        row.put("appRequestShow", show);
        row.put("sensitivity", sensitivity);
        row.put("systemRequestShow", systemShow);
        resolver.insert(SETTING, row);
    }

    private String appRequestShow() {
        // A null projection makes the provider return every stored column.
        try (Cursor cursor = resolver.query(SETTING, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow("appRequestShow"));
        }
    }

    @Test
    public void sendHomeEventStartsTheHomeScreen() {
        new AndroidPlugin(activity).sendHomeEvent();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void topActivityPackageNameIsTheTopTasksPackageOrEmpty() {
        AndroidPlugin plugin = new AndroidPlugin(activity);
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // With no running tasks, the result is expected to be an empty string rather than null.
        assertEquals("", plugin.getTopActivityPackageName());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(am).setTasks(Collections.singletonList(task));
        assertEquals("com.example.game", plugin.getTopActivityPackageName());
    }

    @Test
    public void metaDataIsTheHostAppsValueOrEmpty() {
        Bundle metaData = new Bundle();
        metaData.putString("server", "example");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        AndroidPlugin plugin = new AndroidPlugin(activity);

        assertEquals("example", plugin.getMetaData("server"));
        assertEquals("", plugin.getMetaData("absent"));
    }

    @Test
    public void polygonBoundaryIsReadAtCreation() {
        putSetting("true", "50", "true");
        putData("-1.2");
        AndroidPlugin plugin = new AndroidPlugin(activity);

        assertArrayEquals(POLYGON, ShadowAndroidPlugin.lastPoints, 0f);
        Vector3f size = plugin.getBoundaryDimensions();
        // The width is the x span 3-1 and the depth the z span 5-2.
        assertEquals(2f, size.x, 1e-6f);
        assertEquals(3f, size.y, 1e-6f);
        assertEquals(3f, size.z, 1e-6f);
        assertTrue(plugin.getBoundaryConfigured());
        assertEquals(-1.2f, plugin.getFloorLevel(), 1e-6f);
    }

    @Test
    public void otherShapesGiveACylinderAtFloorLevel() {
        ShadowSystemProperties.override("persist.sys.boundary.shape.mode", "1");
        putSetting("true", "50", "true");
        putData("-1.2");
        AndroidPlugin plugin = new AndroidPlugin(activity);

        float[] points = ShadowAndroidPlugin.lastPoints;
        // The 600 floats are 200 x y z points, each 2 from the centre (0.5, -0.5) in the x z plane
        // at y -1.2. The box is then the diameter, 4, wide and deep.
        assertEquals(600, points.length);
        for (int i = 0; i < points.length; i += 3) {
            assertEquals(2f, Math.hypot(points[i] - 0.5, points[i + 2] + 0.5), 1e-5);
            assertEquals(-1.2f, points[i + 1], 0f);
        }
        Vector3f size = plugin.getBoundaryDimensions();
        assertEquals(4f, size.x, 0f);
        assertEquals(3f, size.y, 0f);
        assertEquals(4f, size.z, 0f);
        assertFalse(plugin.getBoundaryConfigured());
    }

    @Test
    public void missingDepthAndHiddenSystemBoundary() {
        putSetting("true", "50", "false");
        putData(null);
        AndroidPlugin plugin = new AndroidPlugin(activity);

        // With customizeDepth missing the floor falls to -1.6, and a false systemRequestShow hands
        // on an empty point array.
        assertEquals(-1.6f, plugin.getFloorLevel(), 0f);
        assertEquals(0, ShadowAndroidPlugin.lastPoints.length);
    }

    @Test
    public void sensitivityIsMappedAroundTheDefault() {
        putSetting("true", "75", "true");
        // A stored 75 should map to 0.25, and a missing sensitivity column to 0.2.
        assertEquals(0.25f, new AndroidPlugin(activity).getBoundarySensitivity(), 1e-6f);

        putSetting("true", null, "true");
        assertEquals(0.2f, new AndroidPlugin(activity).getBoundarySensitivity(), 0f);
    }

    @Test
    public void setBoundaryVisibleSavesAndWritesTheChoice() {
        putSetting("false", "50", "true");
        AndroidPlugin plugin = new AndroidPlugin(activity);

        assertTrue(plugin.setBoundaryVisible(true));
        assertEquals("true", appRequestShow());
        assertTrue(plugin.getBoundaryVisible());
        assertTrue(activity.getSharedPreferences("vrsdkconfig", Context.MODE_PRIVATE)
                .getBoolean("isBoundaryShow", false));
    }

    @Test
    public void setBoundaryVisibleWithoutASettingRowSavesButFails() {
        AndroidPlugin plugin = new AndroidPlugin(activity);

        // With no guard/1 row the provider's update changes 0 rows, so false is returned, yet the
        // preference is still saved.
        assertFalse(plugin.setBoundaryVisible(true));
        assertTrue(activity.getSharedPreferences("vrsdkconfig", Context.MODE_PRIVATE)
                .getBoolean("isBoundaryShow", false));
    }

    @Test
    public void recoveryBoundaryShowWritesTheSavedChoiceOnlyWhenItDiffers() {
        putSetting("true", "50", "true");
        AndroidPlugin plugin = new AndroidPlugin(activity);
        plugin.setBoundaryVisible(true);
        int[] writes = {0};
        // A null handler makes onChange run on the notifying thread, so writes counts each
        // provider update as it happens.
        resolver.registerContentObserver(SETTING, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                writes[0]++;
            }
        });

        plugin.recoveryBoundaryShow();
        assertEquals(0, writes[0]);

        ContentValues row = new ContentValues();
        row.put("appRequestShow", "false");
        // The setting is turned off from outside; getBoundaryVisible follows the row, and recovery
        // writes the saved true back.
        resolver.update(SETTING, row, null, null);
        assertFalse(plugin.getBoundaryVisible());
        plugin.recoveryBoundaryShow();
        assertEquals("true", appRequestShow());
        assertTrue(plugin.getBoundaryVisible());
    }

    @Test
    public void changedBoundaryDataIsReadAgainAndHandedOn() {
        putSetting("true", "50", "true");
        putData("-1.2");
        AndroidPlugin plugin = new AndroidPlugin(activity);
        // The mode changes after creation, so only a re-read caused by the update below can pick
        // the cylinder up.
        ShadowSystemProperties.override("persist.sys.boundary.shape.mode", "1");

        ContentValues row = new ContentValues();
        row.put("defaultData", "0 0 0 1");
        resolver.update(DATA, row, null, null);

        // The radius-1 circle gives 600 floats and width 2, with one recenter and the new mode 1
        // passed on as the shape type.
        assertEquals(600, ShadowAndroidPlugin.lastPoints.length);
        assertEquals(2f, plugin.getBoundaryDimensions().x, 0f);
        assertEquals(1, ShadowAndroidPlugin.recenterCount);
        assertEquals(1, ShadowAndroidPlugin.lastShapeType);
    }
}
