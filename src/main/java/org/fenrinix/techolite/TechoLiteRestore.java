/*
 * Lets the user browse external storage for a backup file and copy it over the app's database.
 * onCreate checks that storage is mounted, builds the adapter over the shared files list, and
 * opens the storage root, then the backups/TechoNote folder if it exists. browseTo updates
 * currentDir and the viewHistory stack and hands the directory listing to fill, which rebuilds the
 * list; onBackPressed walks that stack back. Tapping a directory browses into it; tapping a file
 * asks for confirmation, copies it with copyFile and reports the outcome in a dialog whose OK
 * button returns to TechoLite.
 */
package org.fenrinix.techolite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

public class TechoLiteRestore extends Activity {

	/**
	 * Passed to listFiles in browseTo, so only the entries it accepts appear in the list.
	 */
	private static final DBFilter DB_FILTER = new DBFilter();
	/**
	 * Read once when the class loads; fill compares against it to leave out the parent entry at
	 * the storage root, so browsing cannot go above it.
	 */
	private static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	private TextView currentDirView;
	private ListView fileListView;

	private FileItemAdapter fileAdapter;
	/**
	 * Backing list of fileAdapter; fill clears and refills this same instance, so the reference
	 * must not be replaced.
	 */
	private ArrayList<FileItem> files;

	private FileItem currentDir;
	private FileItem selectedItem;
	/**
	 * Directories in the order they were browsed, with the shown one on top; browseTo pushes,
	 * while the parent entry and onBackPressed pop.
	 */
	private Stack<FileItem> viewHistory;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.techorestore);
		// When storage is not mounted, the activity returns to TechoLite before any view or field
		// is set, so nothing below may run.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(TechoLiteRestore.this, this.getResources().getString(R.string.sdcarderror),
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(TechoLiteRestore.this, TechoLite.class);
			startActivity(intent);
			finish();
			return;
		}
		currentDirView = (TextView) findViewById(R.id.currentDirRestore);
		fileListView = (ListView) findViewById(R.id.fileListViewRestore);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// files is in the adapter's order, so the clicked position indexes it directly;
				// the item is kept in a field for the dialog listener.
				selectedItem = files.get(position);
				if (selectedItem.getFile().isDirectory()) {
					browseTo(selectedItem);
				} else {
					showYesNoDialog(TechoLiteRestore.this, null, getResources().getString(R.string.restore_confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										SharedPreferences sharedPreferences = getSharedPreferences("CURRENT", MODE_PRIVATE);
										SharedPreferences.Editor editor = sharedPreferences.edit();
										// CURRENTNUMBER is reset before the copy, whatever the
										// copy's outcome.
										editor.putInt("CURRENTNUMBER", 0);
										editor.commit();
										// This overwrites the app's database file in place. If the
										// source has vanished, the existing database is left
										// unchanged and the abort message is shown.
										boolean copied = copyFile(selectedItem.getFile().getAbsolutePath(),
												"/data/data/org.fenrinix.techolite/databases/techolite.db");
										showDialog(TechoLiteRestore.this, getResources().getString(R.string.restore),
												getResources().getString(copied ? R.string.s_done : R.string.export_abort));
									}
								}
							});
				}
			}
		});
		files = new ArrayList<FileItem>();
		currentDir = new FileItem(Environment.getExternalStorageDirectory());
		fileAdapter = new FileItemAdapter(this, R.layout.file_item, files);
		fileListView.setAdapter(fileAdapter);
		viewHistory = new Stack<FileItem>();
		// The root is browsed first so that it sits under the backup folder on viewHistory. Trace:
		// the stack holds root and backups; back pops both, and browseTo pushes root again,
		// leaving one entry.
		browseTo(currentDir);
		File backupdir = new File(Environment.getExternalStorageDirectory().getPath() + "/backups/TechoNote");
		if (backupdir.exists()) {
			currentDir = new FileItem(backupdir);
			browseTo(currentDir);
		}
	}

	/**
	 * Leaving through Home ends the activity, so coming back starts a fresh browse from onCreate.
	 */
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		finish();
	}

	public void onBackPressed() {
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(TechoLiteRestore.this, this.getResources().getString(R.string.sdcarderror),
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(TechoLiteRestore.this, TechoLite.class);
			startActivity(intent);
			finish();
			return;
		}
		// browseTo pushes the directory it shows, so two pops are needed: the first drops the
		// current directory, and the second takes the previous one, which browseTo pushes back.
		// With one entry left, back returns to TechoLite instead.
		if (viewHistory.size() > 1) {
			viewHistory.pop();
			browseTo(viewHistory.pop());
		} else {
			Intent intent = new Intent(TechoLiteRestore.this, TechoLite.class);
			startActivity(intent);
			finish();
		}
	}

	private void browseTo(FileItem fileItem) {
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(TechoLiteRestore.this, this.getResources().getString(R.string.sdcarderror),
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(TechoLiteRestore.this, TechoLite.class);
			startActivity(intent);
			finish();
			return;
		}
		if (fileItem.getFile().isDirectory()) {
			this.currentDir = fileItem;
			currentDirView.setText(fileItem.getFile().getAbsolutePath());
			// The parent entry pops the current directory rather than pushing its parent, so going
			// up does not grow the history.
			if (fileItem.getDisplayName().equals(getString(R.string.parentDir))) {
				viewHistory.pop();
			} else {
				viewHistory.push(fileItem);
			}
			// listFiles returns null when the directory cannot be listed; fill then shows an empty
			// list.
			fill(fileItem.getFile().listFiles(DB_FILTER));
		}
	}

	private void fill(File[] files) {
		this.files.clear();
		if (files != null) {
			if (!currentDir.getFile().getAbsolutePath().equals(EXTERNAL_STORAGE_PATH)) {
				// Added before sorting, so index 0 is this entry and can be renamed; its final
				// place depends on FileItem's ordering.
				this.files.add(new FileItem(currentDir.getFile().getParentFile()));
				this.files.get(0).setDisplayName(getString(R.string.parentDir));
			}
			for (File file : files) {
				this.files.add(new FileItem(file));
			}
			Collections.sort(this.files);
		}
		fileAdapter.notifyDataSetChanged();
	}

	private void showDialog(final Activity activity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage("  " + message);
		builder.setPositiveButton(this.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					// OK always leaves the restore screen and starts TechoLite, whether or not the
					// copy succeeded.
					public void onClick(DialogInterface arg0, int arg1) {
						activity.setResult(RESULT_OK);
						Intent intent = new Intent(TechoLiteRestore.this, TechoLite.class);
						finish();
						startActivity(intent);
					}
				});
		builder.create();
		builder.show();
	}

	/**
	 * An I/O error is only printed; the result tells callers whether the copy went through.
	 */
	public boolean copyFile(String oldPath, String newPath) {
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			// A missing source skips the copy and falls through to return false, leaving the
			// target untouched.
			if (oldfile.exists()) {
				inStream = new FileInputStream(oldPath);
				fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				// Only the byteread bytes that each read filled are written; bytesum is the
				// running total that gets printed.
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread;
					System.out.println(bytesum);
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Streams opened before the failure are closed here; errors while closing are ignored.
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (fs != null) {
					fs.close();
				}
			} catch (Exception e1) {
			}
		}
		return false;
	}

	private void showYesNoDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onclicklistener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(this.getResources().getString(R.string.ok), onclicklistener);
		// Both buttons share one listener, so it must check which button was pressed, as the
		// restore listener does with BUTTON_POSITIVE.
		builder.setNegativeButton(this.getResources().getString(R.string.cancel), onclicklistener);
		builder.create();
		builder.show();
	}
}
