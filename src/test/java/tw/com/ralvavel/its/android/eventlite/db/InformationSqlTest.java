/*
 * Exercises _InformationSql on the Robolectric database: append returns 1 and then 2 for the first
 * two rows, update and delete report whether a row matched, and a row written before close() can
 * still be read after open() is called again.
 */
package tw.com.ralvavel.its.android.eventlite.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tw.com.ralvavel.its.android.eventlite.AppTest;

public class InformationSqlTest extends AppTest {

	@Test
	public void keepsAppendsUpdatesAndDeletesRows() {
		_InformationSql sql = new _InformationSql(RuntimeEnvironment.getApplication());
		sql.open();
		assertEquals(1, sql.append(1, "text", "name", "Alice"));
		assertEquals(2, sql.append(2, "text", "company", "Northwind"));
		assertTrue(sql.update(1, "text", "name", "Alice Chen"));
		Cursor row = sql.get(1);
		assertEquals("Alice Chen", row.getString(row.getColumnIndex("FieldCont")));
		assertTrue(sql.delete(2));
		// The row went with the first delete, so a second delete matches nothing and must return
		// false.
		assertFalse(sql.delete(2));
		sql.close();
		sql.open();
		Cursor all = sql.getAll();
		assertEquals(1, all.getCount());
		all.moveToFirst();
		assertEquals("name", all.getString(all.getColumnIndex("FieldName")));
		sql.close();
	}
}
