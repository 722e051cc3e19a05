/*
 * Checks the content provider for authority hd.dt.weather only through ContentResolver calls. For
 * each of the cities, weather and appwidgets tables, it inserts two rows, reads them back, updates
 * by row and by table, and deletes. It records every change notification in order and compares the
 * whole sequence at the end. A second test sends paths the provider does not accept and expects
 * each operation to throw.
 */
package hd.dt.weather.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's provider behind authority hd.dt.weather, used through ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private String read(Uri uri, String column) {
		Cursor c = resolver.query(uri, new String[] { column }, null, null, null);
		// Returns the first row's value, or null when the cursor is empty; the cursor is closed in
		// both cases.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private int count(Uri uri) {
		Cursor c = resolver.query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void tablesAndRowsAnswerQueryInsertUpdateDeleteAndNotify() {
		// Notifications are kept in arrival order so the full sequence can be compared as one
		// string at the end.
		final List<Uri> changes = new ArrayList<Uri>();
		ContentObserver observer = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				changes.add(uri);
			}
		};
		String[][] tables = { { "cities", "location" }, { "weather", "station" }, { "appwidgets", "location" } };
		for (String[] t : tables) {
			Uri table = Uri.parse("content://hd.dt.weather/" + t[0]);
			String column = t[1];
			// Passing true for descendants lets row URIs under the table reach the observer as
			// well.
			resolver.registerContentObserver(table, true, observer);
			changes.clear();
			ContentValues values = new ContentValues();
			values.put(column, "Oslo");
			Uri first = resolver.insert(table, values);
			values.put(column, "Bergen");
			Uri row = resolver.insert(table, values);
			// Row ids are consecutive, so the second URI is the table plus the first id plus one:
			// if the first were /cities/1, the second is /cities/2.
			assertEquals(table + "/" + (Long.parseLong(first.getLastPathSegment()) + 1), row.toString());
			assertEquals("Bergen", read(row, column));
			assertEquals(2, count(table));

			values.put(column, "Bern");
			// A row URI with a matching selection changes only that row; the first row keeps Oslo.
			assertEquals(1, resolver.update(row, values, column + " = ?", new String[] { "Bergen" }));
			assertEquals("Bern", read(row, column));
			assertEquals("Oslo", read(first, column));
			values.put(column, "Paris");
			// A table update with no selection changes both rows, so both now read Paris.
			assertEquals(2, resolver.update(table, values, null, null));

			assertEquals(1, resolver.delete(row, null, null));
			// Deleting a row that is already gone returns 0, yet the expected list shows it still
			// sends a change for that row URI.
			assertEquals(0, resolver.delete(row, null, null));
			assertEquals(1, resolver.delete(table, column + " = ?", new String[] { "Paris" }));
			assertEquals(0, count(table));
			// The table name is the failure message, so a mismatch shows which table broke.
			assertEquals(t[0], "[" + first + ", " + row + ", " + row + ", " + table + ", " + row + ", "
					+ row + ", " + table + "]", changes.toString());
			resolver.unregisterContentObserver(observer);
		}
	}

	@Test
	public void unknownUriIsRefused() {
		Uri unknown = Uri.parse("content://hd.dt.weather/forecasts");
		ContentValues values = new ContentValues();
		values.put("location", "Oslo");
		assertThrows(UnsupportedOperationException.class, () -> resolver.insert(unknown, values));
		assertThrows(UnsupportedOperationException.class, () -> resolver.update(unknown, values, null, null));
		assertThrows(UnsupportedOperationException.class, () -> resolver.delete(unknown, null, null));
		// getType fails with IllegalStateException for an unknown path, unlike insert, update and
		// delete.
		assertThrows(IllegalStateException.class, () -> resolver.getType(unknown));
		// query has no branch for it: the query builder is left without a table
		assertThrows(IllegalStateException.class, () -> resolver.query(unknown, null, null, null, null));
		// rows are inserted through their table only
		assertThrows(UnsupportedOperationException.class,
				() -> resolver.insert(Uri.parse("content://hd.dt.weather/cities/1"), values));
	}
}
