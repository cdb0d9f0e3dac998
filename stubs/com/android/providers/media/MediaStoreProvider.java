package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for the device's media store under Robolectric, whose own media provider knows only the
 * rows inserted into it, not the files on storage. It answers queries on
 * MediaStore.Video.Media.EXTERNAL_CONTENT_URI from the video files under the external storage
 * directory at the time of the call; a bucket is the file's folder. Tests and the start register
 * it with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "video";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return null;
        }
        // The in-memory table stays open while the cursor reads it.
        return scan().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = scan();
        int count = db.delete(TABLE, selection, selectionArgs);
        db.close();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /** An in-memory table of the video files found now. */
    private SQLiteDatabase scan() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
                + " bucket_display_name TEXT, datetaken INTEGER)");
        addVideos(db, Environment.getExternalStorageDirectory());
        return db;
    }

    private void addVideos(SQLiteDatabase db, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addVideos(db, file);
            } else if (file.getName().toLowerCase().matches(".*\\.(mp4|3gp|mkv|webm|mov|avi)")) {
                ContentValues row = new ContentValues();
                row.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                row.put(MediaStore.Video.Media.BUCKET_ID, dir.getAbsolutePath().toLowerCase().hashCode());
                row.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, dir.getName());
                row.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
                db.insert(TABLE, null, row);
            }
        }
    }
}
