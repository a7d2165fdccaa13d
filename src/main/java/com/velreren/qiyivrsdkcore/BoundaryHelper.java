/*
 * Keeps a cached copy of boundary settings and geometry read from a content provider, and pushes
 * the geometry to native code. The constructor registers an observer on the provider's guard URI,
 * then reads settings before data, because readData builds points only when the system-visibility
 * flag from readSetting is true. A change under the data path re-reads geometry, then recenters
 * native code and passes it the shape mode; a change under the settings path only refreshes
 * settings. Visibility requests are saved to private preferences and written to the provider, and
 * recoveryBoundaryShow reapplies the saved choice.
 */
package com.velreren.qiyivrsdkcore;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;

public class BoundaryHelper {
    
    public final Uri uri = Uri.parse("content://com.iqiyi.vr.provider/guard");
    public final Uri uri_data = Uri.parse("content://com.iqiyi.vr.provider/guard/5");
    public final Uri uri_setting = Uri.parse("content://com.iqiyi.vr.provider/guard/1");
    public final String TAG = "BoundaryHelper";
    
    public final String CKEY_IS_BOUNDARY_SHOW = "isBoundaryShow";
    public final String SDK_CONFIG_NAME = "vrsdkconfig";

    /**
     * Mutable snapshot filled by readSetting and readData; getData hands out this same object, so
     * callers see later updates without asking again.
     */
    public class BoundaryData {
        public int bType = 1;  //1 圆柱、3 多边形
        public float floorLevel = 0.0f;
        public float dimensions[] = {0.0f, 0.0f, 0.0f};
        public boolean visiable = false;
        /**
         * DEFAULT_COLLIDE_THRESHOLD is a final field with a constant initializer, so this default
         * is 0.2 even though the field is declared further down.
         */
        public float sensitivity = DEFAULT_COLLIDE_THRESHOLD;
        public boolean visiable_system = true;
    }

    public BoundaryData getData()
    {
        return _data;
    }

    public BoundaryHelper(Context context) {
        this.context = context;
        this.context.getContentResolver().
                registerContentObserver(uri, true, serviceContentObserver);
        readSetting();
        readData();
    }

    public void recoveryBoundaryShow() {
        // 若已保存的显示状态与当前不同，将其设置给系统
        Log.d(TAG, "recover boundary start.");

        SharedPreferences sp = context.getSharedPreferences(SDK_CONFIG_NAME, Context.MODE_PRIVATE);
        if (null != sp) {
            // With nothing saved the preference defaults to false, so a boundary currently shown
            // would be hidden.
            boolean b = sp.getBoolean(CKEY_IS_BOUNDARY_SHOW, false);
            if (_data.visiable != b) {
                Log.d(TAG, "recover boundary set visible:" + b);
                // The inner setter is used so the preference just read is not written back again.
                setVisibleInner(b);
            }
        }
    }

    public int getLastWorkingBoundaryShapeMode() {
        int mode = 0;
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            // Reads the system property through reflection on the hidden SystemProperties class;
            // any failure, including the class or method being unavailable, is caught and leaves
            // the mode at 0.
            String value = (String) getMethod.invoke(clazz, "persist.sys.boundary.shape.mode");
            if (!value.equals(null) && !value.equals("")) {
                // Parsed as a long and then narrowed to int; a non-numeric value throws, is
                // caught, and the method returns 0.
                mode = (int) Long.parseLong(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mode;
    }

    private boolean setVisibleInner(boolean b) {
        try {
            ContentValues values = new ContentValues();
            // The flag is sent as the string "true" or "false", the same form readSetting parses
            // back with Boolean.parseBoolean.
            values.put("appRequestShow", String.valueOf(b));
            int row = context.getContentResolver().update(uri_setting, values, null, null);
            Log.d(TAG, "setVisible row:" + row);
            // Success means the provider reported at least one updated row; an exception is logged
            // and also gives false.
            return row > 0;
        } catch (Exception e) {
            Log.e(TAG, "setVisibleInner error", e);
        }
        return false;
    }

    public boolean setVisible(boolean b) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SDK_CONFIG_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(CKEY_IS_BOUNDARY_SHOW, b);
            // commit writes synchronously, so the choice is stored before the provider is updated;
            // a preference failure is only logged and the provider update still runs.
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "setVisible error", e);
        }
        return setVisibleInner(b);
    }

    private ServiceContentObserver serviceContentObserver = new ServiceContentObserver();
    private class ServiceContentObserver extends ContentObserver {

        public ServiceContentObserver() {
            // With no Handler, onChange runs on whichever thread delivers the notification rather
            // than on a looper thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange selfChange:" + selfChange + " uri:" + uri);
            // Routing compares paths only; other paths under the guard URI are ignored.
            if (uri.getPath().equals(uri_data.getPath())) {
                readData();
                // The native callbacks run after readData so they see the new bType and points.
                AndroidPlugin.sxrRecenter();
                AndroidPlugin.onBoundaryChanged(_data.bType);
            } else if (uri.getPath().equals(uri_setting.getPath())) {
                readSetting();
            }
        }
    }

    private final float DEFAULT_COLLIDE_THRESHOLD = 0.2f;

    public void readSetting() {
        Log.i(TAG, "readSetting");
        try (Cursor cursor = context.getContentResolver().query(uri_setting, new String[] {"appRequestShow", "sensitivity", "systemRequestShow"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value;
                value = cursor.getString(cursor.getColumnIndexOrThrow("appRequestShow"));
                if (value != null) {
                    _data.visiable = Boolean.parseBoolean(value);
                    Log.d(TAG, "readSetting visiable:" + _data.visiable);
                }

                value = cursor.getString(cursor.getColumnIndexOrThrow("sensitivity"));
                if (value != null) {
                    // Each 50 steps away from 50 shift the threshold by 0.1: "50" gives 0.2, "100"
                    // gives 0.3, "0" gives 0.1.
                    _data.sensitivity = DEFAULT_COLLIDE_THRESHOLD + (Integer.parseInt(value) - 50) / 50.0f * 0.1f;
                } else {
                    _data.sensitivity = DEFAULT_COLLIDE_THRESHOLD;
                }
                Log.d(TAG, "readSetting sensitivity:" + _data.sensitivity);

                value = cursor.getString(cursor.getColumnIndexOrThrow("systemRequestShow"));
                if (value != null) {
                    _data.visiable_system = Boolean.parseBoolean(value);
                    Log.d(TAG, "readSetting visiable_system:" + _data.visiable_system);
                }

            }
        } catch (Exception e) {
            // Fields assigned before a failure, such as a missing column or a non-integer
            // sensitivity, keep their new values; later ones keep their old values.
            Log.e(TAG, "readSetting error", e);
        }
    }


    public void readData() {
        Log.i(TAG, "readData");

        // The shape mode comes from the system property, not the provider, and is stored before
        // the query, so it is set even if the query fails.
        _data.bType = getLastWorkingBoundaryShapeMode();
        Log.i(TAG, "readData bType:" + _data.bType);

        try (Cursor cursor = context.getContentResolver().query(uri_data, new String[] {"customizeData", "defaultData", "customizeDepth"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value;

                value = cursor.getString(cursor.getColumnIndexOrThrow("customizeDepth"));
                if (value == null) {
                    // With no depth stored the floor defaults to 1.6 below the origin.
                    _data.floorLevel = -1.6f;
                }
                else
                {
                    _data.floorLevel = Float.parseFloat(value);
                }
                Log.i(TAG, "readData floorLevel:" + _data.floorLevel);

                // Stays empty when the system has the boundary hidden or the default data is not
                // four tokens, so native code receives an empty array while dimensions keep their
                // previous values.
                float[] points = new float[]{};
                if (_data.visiable_system)
                {
                    if (_data.bType == 3)
                    {
                        value = cursor.getString(cursor.getColumnIndexOrThrow("customizeData"));
                        String[] strings = value.split(" ");
                        points = new float[strings.length];

                        float tmp_x_min = 0;
                        float tmp_x_max = 0;
                        float tmp_z_min = 0;
                        float tmp_z_max = 0;
                        // Indices with i % 3 == 0 are x and (i - 2) % 3 == 0 are z, while y values
                        // are skipped. Example "1 0 2 -1 0 -3": x spans -1..1 and z spans -3..2,
                        // giving dimensions 2, 3, 5.
                        for (int i = 0; i < strings.length; i++) {
                            points[i] = Float.parseFloat(strings[i]);
                            // The first x and first z seed both min and max, so the extents are
                            // measured between real points rather than from the initial 0.
                            if (i == 0)
                            {
                                tmp_x_min = points[i];
                                tmp_x_max = points[i];
                            }
                            else if (i == 2)
                            {
                                tmp_z_min = points[i];
                                tmp_z_max = points[i];
                            }

                            if (i % 3 == 0)
                            {
                                if (points[i] > tmp_x_max)
                                {
                                    tmp_x_max = points[i];

                                }
                                else if (points[i] < tmp_x_min)
                                {
                                    tmp_x_min = points[i];
                                }
                            }
                            else if ((i - 2) % 3 == 0)
                            {
                                if (points[i] > tmp_z_max)
                                {
                                    tmp_z_max = points[i];

                                }
                                else if (points[i] < tmp_z_min)
                                {
                                    tmp_z_min = points[i];
                                }
                            }
                        }
                        _data.dimensions[0] = tmp_x_max - tmp_x_min;
                        _data.dimensions[1] = 3.0f;
                        _data.dimensions[2] = tmp_z_max - tmp_z_min;
                        Log.i(TAG, "readData dimensions xMax:" + tmp_x_max + " xMin:" + tmp_x_min + " zMax:" + tmp_z_max + " zMin:" + tmp_z_min);
                    }
                    else {

                        value = cursor.getString(cursor.getColumnIndexOrThrow("defaultData"));
                        String[] strings = value.split(" ");
                        // Read as x, y, z and radius; the second token is not used, and the circle
                        // is placed at floorLevel instead.
                        if (strings.length == 4)
                        {
                            float x = Float.parseFloat(strings[0]);
                            float y = _data.floorLevel;
                            float z = Float.parseFloat(strings[2]);
                            float r = Float.parseFloat(strings[3]);

                            points = produceCylinderBoundaryVertex(x, y, z, r);

                            _data.dimensions[0] = r * 2.0f;
                            _data.dimensions[1] = 3.0f;
                            _data.dimensions[2] = r * 2.0f;
                            Log.i(TAG, "readData dimensions r:" + r);
                        }
                    }
                }

                // Reached only when the query returned a row; if anything above throws, native
                // code keeps its previous points.
                AndroidPlugin.updateBoundaryPoints(points);
                Log.i(TAG, "readData points:" + points.length);
            }
        } catch (Exception e) {
            Log.e(TAG, "readData error", e);
        }
    }

    
    private float[] produceCylinderBoundaryVertex(float positionX, float positionY, float positionZ, float radius) {
        
        // 200 points of three floats each give a 600-element x y z array, the same flat layout as
        // the polygon data.
        int pointNum = 200;
        float pi = (float) Math.PI; // 180 degrees
        float[] positions = new float[pointNum * 3];
        
        for (int i = 0; i < pointNum; i++) {
            /*
              Format:x y z...; right-hand coordinate system
            */
            positions[i * 3    ] = (float) Math.cos(i * 2 * pi / pointNum) * radius + positionX;
            positions[i * 3 + 1] = positionY;
            // z is negated so the circle winds counterclockwise in a right-hand system seen from
            // above. Example: r=1 at origin, point 50 is about (0, y, -1).
            positions[i * 3 + 2] = -(float) Math.sin(i * 2 * pi / pointNum) * radius + positionZ;
        }
        
        return positions;
    }

    private Context context;
    /**
     * Single instance for the helper's lifetime; readSetting and readData overwrite its fields in
     * place.
     */
    private BoundaryData _data = new BoundaryData();
}
