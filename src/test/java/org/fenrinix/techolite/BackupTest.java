/*
 * Drives export, backup, auto-backup and restore through the real TechoLite and TechoLiteRestore
 * activities under Robolectric. It checks the files written to external storage and the notes read
 * back from the database. Each test starts from the Device rule's empty storage and relinked data
 * folder, and start seeds the two old-version notes that the editor's first start moves into the
 * database. Dialogs are answered through Device.press, which clicks a button of the newest
 * AlertDialog and then runs the main looper, so every assertion after a press sees the work that
 * button scheduled.
 */
package org.fenrinix.techolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * The rule has to be a public field for JUnit to apply it; before each test it relinks the
	 * data folder and empties storage.
	 */
	@Rule
	public Device device = new Device();

	private ActivityController<TechoLite> controller;
	private TechoLite main;

	private void start(String first, String second) {
		// The old notes must be in place before the editor is built, since its first start reads
		// them.
		Device.oldNotes(first, second);
		controller = Device.editor();
		main = controller.get();
	}

	/** Picks a menu item that asks for a name, types the name and presses OK. */
	private void named(int item, String name) {
		Device.menu(main, item);
		((EditText) shadowOf(Device.dialog()).getView()).setText(name);
		Device.press(DialogInterface.BUTTON_POSITIVE);
	}

	private static String text(File file) throws Exception {
		// Decodes with the platform default charset, which is enough because this file exports
		// only plain ASCII text.
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** The note texts a copy of the database holds, opened as SQLite. */
	private static List<String> notesIn(File copy) {
		List<String> notes = new ArrayList<>();
		// Opening the copy itself, read-only, checks what the backup file holds rather than the
		// live database.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Ordering by pagenumber lists the notes as the pages run, first page first.
		Cursor c = db.rawQuery("SELECT content1 FROM techolite ORDER BY pagenumber", null);
		while (c.moveToNext()) {
			notes.add(c.getString(0));
		}
		c.close();
		db.close();
		return notes;
	}

	@Test
	public void exportWritesTheNoteAndAsksBeforeOverwriting() throws Exception {
		// The first old note becomes the page the editor shows, so exporting writes its text.
		start("exported text", "");
		named(R.string.export, "mynote");
		File txt = new File(Device.storage(), "mynote.txt");
		assertEquals("exported text", text(txt));
		assertEquals(main.getString(R.string.export_done), shadowOf(Device.dialog()).getMessage());

		// The page is changed on screen without a pause, so the overwrite at the end shows that
		// export takes the text being edited.
		Device.page(main).setText("changed");
		named(R.string.export, "mynote");
		// Exporting to a name that exists asks first with the del message; pressing No leaves the
		// file as it was.
		assertEquals(main.getString(R.string.del), shadowOf(Device.dialog()).getMessage());
		Device.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("exported text", text(txt));
		named(R.string.export, "mynote");
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("changed", text(txt));
	}

	@Test
	public void exportWithAnEmptyNameOrUnmountedStorageWritesNothing() {
		start("text", "");
		// An empty name aborts with export_abort and no .txt file appears.
		named(R.string.export, "");
		assertEquals(main.getString(R.string.export_abort), shadowOf(Device.dialog()).getMessage());
		assertEquals(0, Device.storage().list((dir, name) -> name.endsWith(".txt")).length);

		// With storage unmounted, picking Export only toasts sdcarderror, so the item is picked
		// with Device.menu rather than named.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Device.menu(main, R.string.export);
		assertEquals(main.getString(R.string.sdcarderror), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupCopiesTheDatabaseWithTheNotesJustWritten() throws Exception {
		start("first", "second");
		// No pause runs before the backup, so the copy can hold this edit only if backup stores
		// the page first.
		Device.page(main).setText("first, just written");
		named(R.string.backup, "mybackup");
		assertEquals(main.getString(R.string.b_done), shadowOf(Device.dialog()).getMessage());
		// Each backup goes to both folders, and both copies are checked.
		for (String folder : new String[] { "backups/TechoNote", "Android/data/org.fenrinix.techolite" }) {
			assertEquals(List.of("first, just written", "second"), notesIn(new File(Device.storage(), folder + "/mybackup.bak")));
		}

		Device.page(main).setText("first, later");
		// A second backup under the same name asks backup_confirm; Yes replaces the copy with the
		// newer text.
		named(R.string.backup, "mybackup");
		assertEquals(main.getString(R.string.backup_confirm), shadowOf(Device.dialog()).getMessage());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("first, later", "second"), notesIn(new File(Device.storage(), "backups/TechoNote/mybackup.bak")));
	}

	@Test
	public void autoBackupNamesItsCopiesByTheFrequency() {
		// Each pair is a frequency setting and the date pattern naming its copies; MINUTE, for
		// one, gives a suffix of year, month, day, hour and minute digits.
		String[][] frequencies = { { "MINUTE", "yyyyMMddHHmm" }, { "HOUR", "yyyyMMddHH" }, { "DAY", "yyyyMMdd" }, { "MONTH", "yyyyMM" } };
		for (String[] frequency : frequencies) {
			Device.settings().putString("TECHO_AUTOBACKUP_FREQUENCY", frequency[0]).commit();
			String suffix = new SimpleDateFormat(frequency[1]).format(new Date());
			// The whole lifecycle runs so that both the start copy and the end copy get written.
			Robolectric.buildActivity(TechoLite.class).setup().pause().stop().destroy();
			for (String folder : new String[] { "backups/TechoNote", "Android/data/org.fenrinix.techolite" }) {
				assertTrue(frequency[0], new File(Device.storage(), folder + "/techo_autobackup_start_" + suffix + ".bak").exists());
				assertTrue(frequency[0], new File(Device.storage(), folder + "/techo_autobackup_end_" + suffix + ".bak").exists());
			}
		}
		// WEEK is checked on start only and by pattern, because YYYY is the week-based year and
		// the week number may have one or two digits; exactly one such copy must exist.
		Device.settings().putString("TECHO_AUTOBACKUP_FREQUENCY", "WEEK").commit();
		Robolectric.buildActivity(TechoLite.class).setup();
		String year = new SimpleDateFormat("YYYY").format(new Date());
		assertEquals(1, new File(Device.storage(), "backups/TechoNote").list((dir, name) -> name.matches("techo_autobackup_start_" + year + "W\\d{1,2}\\.bak")).length);
	}

	@Test
	public void autoBackupOffWritesNone() throws Exception {
		// With the migration marked done the start takes its normal path, so the missing folder
		// shows only that AUTOBACKUP false stops the copies.
		Device.migrated();
		Device.settings().putBoolean("AUTOBACKUP", false).commit();
		Robolectric.buildActivity(TechoLite.class).setup().pause().stop().destroy();
		assertFalse(new File(Device.storage(), "backups/TechoNote").exists());
	}

	@Test
	public void restoreReplacesTheNotesWithAPickedBackup() {
		start("written first", "");
		named(R.string.backup, "before");
		Device.page(main).setText("changed later");
		// Pausing saves the edit, so the database now differs from the backup about to be
		// restored.
		controller.pause();
		assertEquals("changed later", Device.record(0).content1);

		// Restore finishes the editor and starts TechoLiteRestore, which the test builds from the
		// intent the editor started.
		Device.menu(main, R.string.restore);
		assertTrue(main.isFinishing());
		controller.stop().destroy();
		TechoLiteRestore restore = Robolectric.buildActivity(TechoLiteRestore.class, Device.nextStarted()).setup().get();
		ListView files = (ListView) restore.findViewById(R.id.fileListViewRestore);
		int picked = -1;
		// Apart from the .. row, every row must be a .bak file; the loop also finds the row for
		// before.bak.
		for (int i = 0; i < files.getCount(); i++) {
			if (((FileItem) files.getItemAtPosition(i)).getDisplayName().equals("before.bak")) {
				picked = i;
			}
			assertTrue(((FileItem) files.getItemAtPosition(i)).getDisplayName().matches("\\.\\.|.*\\.bak"));
		}
		shadowOf(files).performItemClick(picked);
		assertEquals(restore.getString(R.string.restore_confirm), shadowOf(Device.dialog()).getMessage());
		// After restore_confirm a second dialog needs OK before the restore screen finishes.
		Device.press(DialogInterface.BUTTON_POSITIVE);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(restore.isFinishing());

		Intent back = Device.nextStarted();
		assertEquals(TechoLite.class.getName(), back.getComponent().getClassName());
		// The editor that restore starts again runs its delayed work before the page is read, and
		// then shows the backed-up text.
		main = Robolectric.buildActivity(TechoLite.class, back).setup().get();
		Device.idle();
		assertEquals("written first", Device.page(main).getText().toString());
	}

	@Test
	public void restoreOfABackupGoneSinceItWasListedSaysSoAndKeepsTheNotes() throws Exception {
		start("kept", "");
		// The editor is gone before the restore screen opens, so only the restore screen touches
		// the database.
		controller.pause().stop().destroy();
		File gone = new File(Device.storage(), "backups/TechoNote/gone.bak");
		gone.getParentFile().mkdirs();
		// A one-byte file that is not a database; it only has to be listed.
		Files.write(gone.toPath(), "x".getBytes());
		TechoLiteRestore restore = Robolectric.buildActivity(TechoLiteRestore.class).setup().get();
		ListView files = (ListView) restore.findViewById(R.id.fileListViewRestore);
		int picked = 0;
		while (!((FileItem) files.getItemAtPosition(picked)).getDisplayName().equals("gone.bak")) {
			picked++;
		}
		// It is deleted after the list is built, so the row still names it when clicked.
		gone.delete();
		shadowOf(files).performItemClick(picked);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		// A file gone since it was listed gives export_abort with two leading spaces, and the
		// stored note stays unchanged.
		assertEquals("  " + restore.getString(R.string.export_abort), shadowOf(Device.dialog()).getMessage());
		assertEquals("kept", Device.record(0).content1);
	}

	@Test
	public void restoreBackWalksUpToTheStorageRootThenLeaves() {
		// Restore opens in backups/TechoNote when it exists; Back moves to the storage root, and
		// Back there leaves for the editor.
		new File(Device.storage(), "backups/TechoNote").mkdirs();
		TechoLiteRestore restore = Robolectric.buildActivity(TechoLiteRestore.class).setup().get();
		android.widget.TextView dir = (android.widget.TextView) restore.findViewById(R.id.currentDirRestore);
		assertEquals(new File(Device.storage(), "backups/TechoNote").getPath(), dir.getText().toString());
		restore.onBackPressed();
		assertEquals(Device.storage().getPath(), dir.getText().toString());
		restore.onBackPressed();
		assertTrue(restore.isFinishing());
		assertEquals(TechoLite.class.getName(), Device.nextStarted().getComponent().getClassName());
	}
}
