/*
 * Exercises TechoLiteDatabase directly on Robolectric's SQLite: records are added out of page
 * order, then read, updated and deleted, and content abstracts are read back. A fresh database is
 * opened before each test and closed after it.
 */
package org.fenrinix.techolite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private TechoLiteDatabase db;

	@Before
	public void open() {
		db = new TechoLiteDatabase(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		db.closeDB();
	}

	private void add(int page, String text) {
		// Only the page number and first text vary; the other fields are fixed, with equal create
		// and update dates.
		db.addRecord(0, page, 0, 0, 0, 0, text, "", "", "", "0", "0", "20", "4", "0", "0", "0", "", "", "", "", "2026-11-17", "2026-11-17");
	}

	@Test
	public void recordsAreAddedReadUpdatedAndDeletedInPageOrder() {
		// getTechoLiteCount gives the record count minus one, so an empty table gives -1, while
		// the max page number of an empty table is 1.
		assertEquals(-1, db.getTechoLiteCount(0));
		assertEquals(1, db.getTechoLiteMaxPagenumber(0));
		add(5, "five");
		add(2, "two");
		assertEquals(1, db.getTechoLiteCount(0));
		assertEquals(5, db.getTechoLiteMaxPagenumber(0));
		// readRecord(position, 0) counts in page order: position 0 is page 2 though page 5 was
		// added first, and a position past the end yields an empty note.
		assertEquals("two", db.readRecord(0, 0).content1);
		assertEquals("five", db.readRecord(0, 5, 0, 0).content1);
		assertEquals("", db.readRecord(2, 0).content1);

		// The update changes updatedate but leaves createdate as it was added.
		db.updateRecordForTechoLite(0, 5, 0, 0, "five, edited", "old", "0", "20", "4", "0", "1", "3", "2026-11-18");
		TechoLiteRecord edited = db.readRecord(1, 0);
		assertEquals("five, edited", edited.content1);
		assertEquals("old", edited.content2);
		assertEquals("3", edited.attr6);
		assertEquals("2026-11-17", edited.createdate);
		assertEquals("2026-11-18", edited.updatedate);

		db.deleteRecord(0, 2, 0, 0);
		assertEquals(0, db.getTechoLiteCount(0));
		assertEquals("five, edited", db.readRecord(0, 0).content1);
	}

	@Test
	public void contentAbstractsAreTheFirstThirtyCharactersOfEachNote() {
		add(2, "a note much longer than thirty characters");
		add(1, "short");
		// Abstracts come in page order, cut at 30 characters: the 41-character note keeps "a note
		// much longer than thirty".
		assertArrayEquals(new String[] { "short", "a note much longer than thirty" }, db.readContentAbstract());
	}
}
