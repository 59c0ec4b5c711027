/*
 * Stores records in a local SQLite table named Information, each with an integer _id chosen by the
 * caller and three text columns for type, name and content. A caller builds the object with a
 * Context and calls open() first, which sets the shared public db field and creates the table on
 * first use. The query, insert, update and delete methods all go through that db field, so calling
 * any of them before open() fails because db starts out null. close() releases the handle.
 */
package tw.com.ralvavel.its.android.eventlite.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class _InformationSql {
	private static final String DATABASE_NAME = "HeadacheDiary.db";
	private static final String TABLE_NAME = "Information";

	private static final String _ID = "_id";
	private static final String FieldType = "FieldType";
	private static final String FieldName = "FieldName";
	private static final String FieldCont = "FieldCont";

	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
			+ _ID + " INTEGER PRIMARY KEY,"
			+ FieldType + " TEXT,"
			+ FieldName + " TEXT,"
			+ FieldCont + " TEXT)";

	public SQLiteDatabase db = null;
	private Context mCtx = null;

	public _InformationSql(Context context) {
		mCtx = context;
	}


	public void open() throws SQLException {
		db = mCtx.openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);

		// The table may already exist; the failure is ignored
		try {
			db.execSQL(CREATE_TABLE);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	public void close() {
		db.close();
	}

	public Cursor getAll() {
		return db.query(TABLE_NAME, new String[] { _ID, FieldType, FieldName, FieldCont }, null, null, null,null, null, null);
	}

	/**
	 * The cursor is moved to its first row before it is returned. If no row has this _id,
	 * moveToFirst returns false and the cursor is empty, so callers must check its count before
	 * reading columns.
	 */
	public Cursor get(long rowId) throws SQLException {
		Cursor mCursor = db.query(TABLE_NAME, new String[] { _ID, FieldType, FieldName, FieldCont }, _ID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * The _id is supplied by the caller and not generated here. SQLiteDatabase.insert returns the
	 * new row id, or -1 on failure, for example when the _id already exists.
	 */
	public long append(long _id, String _fieldType, String _fieldName, String _fieldCont) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(_ID, _id);
		initialValues.put(FieldType, _fieldType);
		initialValues.put(FieldName, _fieldName);
		initialValues.put(FieldCont, _fieldCont);
		return db.insert(TABLE_NAME, null, initialValues);
	}

	/**
	 * Returns true only when at least one row matching rowId was removed.
	 */
	public boolean delete(long rowId) {
		return db.delete(TABLE_NAME, _ID + "=" + rowId, null) > 0;
	}

	/**
	 * Overwrites all three text columns of the row with this _id. Returns false when no row has
	 * that _id.
	 */
	public boolean update(long _id, String _fieldType, String _fieldName, String _fieldCont) {
		ContentValues args = new ContentValues();
		args.put(_ID, _id);
		args.put(FieldType, _fieldType);
		args.put(FieldName, _fieldName);
		args.put(FieldCont, _fieldCont);
		return db.update(TABLE_NAME, args, _ID + "=" + _id, null) > 0;
	}
}
