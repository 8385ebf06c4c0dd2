package org.fenrinix.techolite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stands in for the device's part of a run: links the app's fixed data folder to Robolectric's
 * data folder and mounts external storage, then undoes the link.
 */
public class Device extends ExternalResource {
	static final Path DATA = Paths.get("/data/data/org.fenrinix.techolite");

	@Override
	protected void before() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Files.createDirectories(DATA.getParent());
		Files.deleteIfExists(DATA);
		Files.createSymbolicLink(DATA, app.getDataDir().toPath());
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

	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}
}
