package com.velreren.qiyivrsdkcore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the headset system's boundary provider (authority com.iqiyi.vr.provider): it keeps one
 * row of string columns per path, answers the projected columns (all when none are asked for) and
 * notifies the observers of each uri that it stores under.
 */
public class BoundaryProvider extends ContentProvider {
    private final Map<String, ContentValues> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.put(uri.getPath(), new ContentValues(values));
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues row = rows.get(uri.getPath());
        if (row == null) {
            return new MatrixCursor(new String[0]);
        }
        String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = row.getAsString(columns[i]);
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(uri.getPath());
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
