/*
 * Keeps pictures on the device in a one-table SQLite database so they can be shown again without
 * fetching. insertImage turns a Drawable into PNG bytes and writes them under a name. getImage
 * reads those bytes back into an ImageHelper. The name is the primary key, so each name holds at
 * most one picture.
 */
package tw.com.ralvavel.its.android.eventlite.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

import tw.com.ralvavel.its.android.eventlite.domain.ImageHelper;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;

/**
 * A table of named pictures, each kept as PNG bytes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "images.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "images";
    private static final String NAME = "name";
    private static final String IMAGE = "image";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + NAME + " TEXT PRIMARY KEY, " + IMAGE + " BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and every stored picture with it, then recreates the
        // table empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /** Stores the picture's PNG bytes under name, replacing what was stored under it. */
    public void insertImage(Drawable drawable, String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so compress ignores the quality value 100.
        ShareUtils.drawableToBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, out);
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(IMAGE, out.toByteArray());
        // CONFLICT_REPLACE removes the row with the same name before inserting, so saving "a"
        // twice leaves one row holding the newer bytes.
        getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The picture stored under name; its bytes are null when nothing is stored. */
    public ImageHelper getImage(String name) {
        ImageHelper imageHelper = new ImageHelper();
        // The name goes in as a selection argument, so quotes in it need no escaping.
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[]{IMAGE}, NAME + "=?",
                new String[]{name}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                imageHelper.setImageByteArray(cursor.getBlob(0));
            }
        } finally {
            // Closed in finally, so the cursor is released even when getBlob throws.
            cursor.close();
        }
        return imageHelper;
    }
}
