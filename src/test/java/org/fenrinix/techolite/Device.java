package org.fenrinix.techolite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stands in for the device's part of a run: links the app's fixed data folder to Robolectric's
 * data folder and mounts external storage, then undoes the link.
 */
public class Device extends ExternalResource {
	static final Path DATA = Paths.get("/data/data/org.fenrinix.techolite");
	/** External storage keeps one path, as on a device; it starts empty in each test. */
	static final Path STORAGE = Paths.get("target/storage").toAbsolutePath();

	@Override
	protected void before() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Files.createDirectories(DATA.getParent());
		Files.deleteIfExists(DATA);
		Files.createSymbolicLink(DATA, app.getDataDir().toPath());
		if (Files.exists(STORAGE)) {
			Files.walk(STORAGE).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		Files.createDirectories(STORAGE);
		ShadowEnvironment.setExternalStorageDirectory(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Override
	protected void after() {
		try {
			Files.deleteIfExists(DATA);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static File storage() {
		return Environment.getExternalStorageDirectory();
	}

	/** Marks the first-run migration as done, so TechoLite starts on the database as it is. */
	static void migrated() throws Exception {
		Files.write(DATA.resolve("updated.dat"), "240b".getBytes());
	}

	/** Runs what the main looper holds, delayed work included. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the newest dialog. */
	static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** The old version's two notes, which a first start of the app moves into the database. */
	static void oldNotes(String first, String second) {
		app().getSharedPreferences("SET", 0).edit().putString("CONTENT", first).putString("CONTENT2", second).commit();
	}

	static SharedPreferences.Editor settings() {
		return app().getSharedPreferences("org.fenrinix.techolite_preferences", 0).edit();
	}

	/** Starts the editor as Android does and lets its delayed work run. */
	static ActivityController<TechoLite> editor() {
		ActivityController<TechoLite> editor = Robolectric.buildActivity(TechoLite.class).setup();
		idle();
		return editor;
	}

	/** The page the editor shows: the one it gives the focus. */
	static TechoEditText page(Activity main) {
		return (TechoEditText) main.getWindow().getDecorView().findFocus();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Opens the editor's menu and picks the item with this text. */
	static void menu(TechoLite main, int stringId) {
		click(main, R.id.techoliteoptionmenu);
		ShadowAlertDialog menu = shadowOf(dialog());
		CharSequence[] items = menu.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(main.getString(stringId))) {
				menu.clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + main.getString(stringId));
	}

	/** Reads what the app stored, as the app reads it. */
	static TechoLiteRecord record(int position) {
		TechoLiteDatabase db = new TechoLiteDatabase(app());
		TechoLiteRecord r = db.readRecord(position, 0);
		db.closeDB();
		return r;
	}

	static int notes() {
		TechoLiteDatabase db = new TechoLiteDatabase(app());
		int n = db.getTechoLiteCount(0) + 1;
		db.closeDB();
		return n;
	}

	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}
}
