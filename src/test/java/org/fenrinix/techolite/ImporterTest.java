/*
 * Checks TechoImporter, which browses external storage for text files and turns a chosen one into
 * a new note. The list shows folders and .txt files; picking a file opens a preview dialog whose
 * spinner decodes it again in another charset. The dialog's button starts the import on its own
 * thread, after which the screen finishes and starts the editor on the new note. Files are written
 * into the storage the Device rule empties before each test.
 */
package org.fenrinix.techolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImporterTest {
	static final String JAPANESE = "吾輩は猫である。名前はまだ無い。どこで生れたかとんと見当がつかぬ。何でも薄暗いじめじめした所でニャーニャー泣いていた事だけは記憶している。";

	@Rule
	public Device device = new Device();

	private ActivityController<TechoImporter> controller;
	private TechoImporter importer;

	private static void write(String path, String text, String charset) throws Exception {
		// Files sit under the storage root the importer starts in; the bytes are encoded in the
		// given charset, so the importer has to detect it.
		File file = new File(Device.storage(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
	}

	private void startImporter() {
		controller = Robolectric.buildActivity(TechoImporter.class).setup();
		importer = controller.get();
	}

	private ListView files() {
		return (ListView) importer.findViewById(R.id.fileListView);
	}

	private void open(String name) {
		// Clicks the row by display name and runs the looper, so the folder change or the preview
		// dialog is in place before returning.
		for (int i = 0; i < files().getCount(); i++) {
			if (((FileItem) files().getItemAtPosition(i)).getDisplayName().equals(name)) {
				shadowOf(files()).performItemClick(i);
				Device.idle();
				return;
			}
		}
		throw new AssertionError("not listed: " + name);
	}

	private String preview() {
		return ((TextView) shadowOf(Device.dialog()).getView().findViewById(R.id.textView1)).getText().toString();
	}

	private void choose(int charset) {
		((Spinner) shadowOf(Device.dialog()).getView().findViewById(R.id.spinner1)).setSelection(charset);
		Device.idle();
	}

	@Test
	public void aShiftJisFileBecomesANoteTheEditorOpensOn() throws Exception {
		// Two old notes come first, so the imported file becomes the third note, at position 2.
		write("novels/neko.txt", JAPANESE, "Shift_JIS");
		Device.oldNotes("a", "b");
		TechoLite main = Device.editor().get();
		Device.menu(main, R.string.imports);
		Intent start = Device.nextStarted();
		assertEquals(TechoImporter.class.getName(), start.getComponent().getClassName());
		controller = Robolectric.buildActivity(TechoImporter.class, start).setup();
		importer = controller.get();
		// The screen goes off and on while the user browses.
		controller.pause().resume();

		open("novels");
		open("neko.txt");
		assertEquals(JAPANESE.substring(0, 67), preview().substring(0, 67));
		// button1 in the preview dialog starts the import.
		shadowOf(Device.dialog()).getView().findViewById(R.id.button1).performClick();
		// The import runs on its own thread, which finishes the screen when it is done.
		for (int i = 0; i < 200 && !importer.isFinishing(); i++) {
			Thread.sleep(50);
		}
		Device.idle();
		// The stored note is the file's text plus a trailing newline.
		assertEquals(JAPANESE + "\n", Device.record(2).content1);

		// When done, the importer starts TechoLite, which then opens on the new note.
		Intent back = Device.nextStarted();
		assertEquals(TechoLite.class.getName(), back.getComponent().getClassName());
		main = Robolectric.buildActivity(TechoLite.class, back).setup().get();
		Device.idle();
		assertEquals(JAPANESE + "\n", Device.page(main).getText().toString());
	}

	@Test
	public void theEncodingIsDetectedAndTheSpinnerDecodesAgain() throws Exception {
		write("utf8.txt", "Grüße aus Köln, déjà vu, naïve café. 日本語も少し。", "UTF-8");
		write("sjis.txt", JAPANESE, "Shift_JIS");
		startImporter();
		open("utf8.txt");
		// UTF-8 text with accents and Japanese is detected and previewed exactly, with a newline
		// at the end.
		assertEquals("Grüße aus Köln, déjà vu, naïve café. 日本語も少し。\n", preview());

		open("sjis.txt");
		assertEquals(JAPANESE.substring(0, 67), preview().substring(0, 67));
		choose(12);
		// Index 12 decodes the Shift_JIS bytes into other text; index 1 gives the written text
		// back.
		assertNotEquals(JAPANESE.substring(0, 67), preview().substring(0, 67));
		choose(1);
		assertEquals(JAPANESE.substring(0, 67), preview().substring(0, 67));

		// A charset this platform lacks decodes nothing, and OK says so instead of storing nothing.
		choose(13);
		assertEquals("", preview());
		shadowOf(Device.dialog()).getView().findViewById(R.id.button1).performClick();
		// Waits up to 200 rounds of 50 ms for a toast, running the looper each round so work
		// posted from the import thread gets done.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			Device.idle();
		}
		assertEquals(importer.getString(R.string.export_abort), ShadowToast.getTextOfLatestToast());
		// No note is stored, so the table stays empty and notes(), which is the count plus one,
		// gives -1 + 1 = 0.
		assertEquals(0, Device.notes());
	}

	@Test
	public void foldersAndTextFilesAreListedAndBackWalksUpThenLeaves() throws Exception {
		write("b.txt", "b", "UTF-8");
		write("A.TXT", "a", "UTF-8");
		write("skip.bak", "x", "UTF-8");
		write("docs/inner.txt", "i", "UTF-8");
		startImporter();
		TextView dir = (TextView) importer.findViewById(R.id.currentDir);
		// Three rows: the docs folder first, then A.TXT and b.txt sorted ignoring case; skip.bak
		// is left out.
		assertEquals(3, files().getCount());
		assertEquals("docs", ((FileItem) files().getItemAtPosition(0)).getDisplayName());
		assertEquals("A.TXT", ((FileItem) files().getItemAtPosition(1)).getDisplayName());
		assertEquals("b.txt", ((FileItem) files().getItemAtPosition(2)).getDisplayName());

		importer.findViewById(R.id.button_ok).performClick();
		// Pressing OK here gives a toast that mentions b.txt.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("b.txt"));

		open("docs");
		// Inside a folder the first row is .., leading back up.
		assertEquals("..", ((FileItem) files().getItemAtPosition(0)).getDisplayName());
		assertEquals(new File(Device.storage(), "docs").getPath(), dir.getText().toString());
		// Back walks up to the storage root, and Back there finishes the importer and starts
		// TechoLite.
		importer.onBackPressed();
		assertEquals(Device.storage().getPath(), dir.getText().toString());
		importer.onBackPressed();
		assertTrue(importer.isFinishing());
		assertEquals(TechoLite.class.getName(), Device.nextStarted().getComponent().getClassName());
	}
}
