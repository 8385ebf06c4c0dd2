/*
 * A paged note editor: every record of notebook 0 in TechoLiteDatabase is shown as an editable
 * page of a ViewPager, followed by one blank page that becomes a new record when selected.
 * updateTecho loads a page's record and takes a snapshot of its text and cursor. saveTechoS writes
 * the page back, and moves the update date only when the text, the cursor or isEditTextChanged
 * differs from that snapshot. The position and the toolbar state are written to the "CURRENT"
 * preferences in onPause and read back in onResume; the settings are read from the app preferences
 * in onCreate. Backup, restore, import, export, share and mail are reached from a menu dialog, and
 * the backups copy the database file into two external-storage folders.
 */
package org.fenrinix.techolite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.fenrinix.util.ui.DialogHelper;
import org.fenrinix.util.ui.NotificationHelper;

/**
 * One onClick and one onLongClick, each switching on the view id, serve the toolbar buttons, the
 * page counter and the panel switcher.
 */
public class TechoLite extends Activity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Set to this in onCreate; the pager adapter inflates its page layouts from it.
	 */
	private Context cxt;
	/**
	 * Settings read from the app preferences in onCreate only, so a change made in the preference
	 * screen applies after the activity is created again.
	 */
	private boolean isAutoClosePanel;
	private boolean isAutoBackup;
	private boolean isDeleteWithoutClear;
	private boolean isEditTextFullScreenInLandscape;
	private boolean isDeleteConfirmation;
	private boolean isClearConfirmation;
	/**
	 * The dialog most recently built by the helper methods or the menu; onPause dismisses it so it
	 * does not outlive the pause.
	 */
	private AlertDialog ad;

	/**
	 * Shared builder that every dialog helper overwrites before creating its dialog.
	 */
	private AlertDialog.Builder adb;
	private Button techoReadonly;
	/**
	 * The record's attr5 as loaded by updateTecho; "1" marks a page whose text was cleared and can
	 * be restored by Undo, and saveTechoS writes this field instead of the record's own value.
	 */
	private String tempattr5;
	/**
	 * Text removed by the last clear; saveTechoS stores it as content2 and the Undo menu item puts
	 * it back into the page.
	 */
	private String tempcontent2;
	/**
	 * The record's color index string, loaded by updateTecho and setCurrentArrowColor.
	 */
	private String tempattr3;
	private LinearLayout layout_techotop;
	/**
	 * Year, month and day joined with "-", where the month is Calendar.MONTH, which counts from 0
	 * and is padded to two digits; export and backupDB add 1 to it when they build default names.
	 */
	String updatedatestr;
	private java.util.Calendar c;
	private int cYear;
	private int cMonth;
	private int cDay;
	private LinearLayout tll1;
	private LinearLayout tll2;
	/**
	 * True from onSaveInstanceState until the next onResume, so onPause skips a second save.
	 */
	private boolean isStateSaved;
	private SeekBar techoseekbar;
	/**
	 * Index of the last stored page: the seek bar runs from 0 to this value, the counter shows it
	 * plus one, and the page after it is the blank page that creates a new record.
	 */
	private int techolitesum;
	private ImageButton techooption;
	private ImageButton techodeletecurrent;
	/**
	 * Index of the shown page, used both as pager position and as the record index passed to
	 * readRecord.
	 */
	private int currentnumber;
	/**
	 * Keys of the shown record, copied from tlr and written to the "CURRENT" preferences in
	 * onPause.
	 */
	private int currentnotebooknumber;
	private int currentpagenumber;
	private int currentline;
	private int currentcolumn;
	private TechoLiteDatabase tldb;
	/**
	 * Color index chosen for the blank trailing page when the pages are built; updateTecho stores
	 * it in the record it creates, so the new note keeps the colors already shown.
	 */
	private String tempRandomcolor;
	/**
	 * True while the toolbar panel is open; onPause saves it and onResume reopens or closes the
	 * panel to match.
	 */
	private boolean optionswitcherstate;
	private Button techoliteoptionswitcher;
	/**
	 * Bottom padding given to the top layout while the panel is open, measured in onClick as the
	 * two toolbar row heights added together.
	 */
	private int panelHeight;
	/**
	 * When true, pages are built with no key listener so the text cannot be edited, and focus is
	 * cleared instead of requested.
	 */
	private boolean isSwipeMode;
	private int savingnumber;
	/**
	 * Set to 1 just before this activity starts another screen of the app, so onPause does not
	 * start the shortcut service; onResume resets it to 0.
	 */
	private int shortcutflag;
	/**
	 * onUserLeaveHint finishes the activity unless this is set; share and mail set it so the
	 * chooser or mail app can open.
	 */
	private boolean isNotFinishWhenLeave;
	private String tempContent;
	/**
	 * Set by share(); onStop then finishes the activity, and onResume clears it.
	 */
	private boolean isSharing;
	private boolean israndomcolor;

	private int defaultcolor;
	private int fontsize;
	private boolean isdisplaypreviewinshortcut;
	private boolean isshortcuton;
	private ImageButton techocreatenew;
	private ImageButton techolitelist;
	private TextView techolitelisttv;

	private int etfontcolor;

	private int fromintent = 0;

	/**
	 * Cursor position loaded by updateTecho from attr6; saveTechoS compares the current cursor
	 * with it to decide whether the page changed.
	 */
	private int tempSelectionStart;

	private String techoAutoBackupFrequency;

	/**
	 * Chooses what the view with id 23 does: 1 deletes, 2 creates, 3 opens the list, and any other
	 * value does nothing.
	 */
	private int shortcutbuttontype;

	/**
	 * Color tables indexed by a page's color index, which is stored as a string in attr3 and
	 * parsed before each lookup.
	 */
	private TypedArray fontcolors;
	private TypedArray linecolors;
	private TypedArray bgcolors;

	private TechoPagerAdapter TechoAdapter;
	private DetailOnPageChangeListener TechoPagerListener;
	private ViewPager TechoPager;

	/**
	 * The last record read; many methods overwrite it, and onPause copies its keys, so it must
	 * have been read before onPause runs.
	 */
	private TechoLiteRecord tlr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Only the page index and the swipe mode are read here; onResume reads the rest of the
		// saved position again.
		SharedPreferences setCurrent = getSharedPreferences("CURRENT", MODE_PRIVATE);
		currentnumber = setCurrent.getInt("CURRENTNUMBER", 0);
		isSwipeMode = setCurrent.getBoolean("ISSWIPEMODE", false);
		cxt = this;

		// Opened with the application context and closed in onDestroy before the end backup copies
		// the database file.
		tldb = new TechoLiteDatabase(getApplicationContext());

		// No marker file means the notes still live in the "SET" preferences, so update() copies
		// them into database records before anything counts pages, unless an earlier run whose
		// marker could not be written already did.
		if (!(new File("/data/data/org.fenrinix.techolite/updated.dat").exists())) {
			//initiate DB
			if (tldb.getTechoLiteCount(0) < 0) {
				update();
			}
			// The update notice is shown and the marker written even when update() did not run.
			showDialog(this,
					getResources().getString(R.string.update_info_title),
					getResources().getString(R.string.update_info));

			writeStringToFile("/data/data/org.fenrinix.techolite/updated.dat", "240a");
		} else {
			// getStringFromFile adds "\n" after every line, so a marker written as "240a" reads
			// back as "240a\n". "240a" is rewritten as "240b", "240b" is left alone, and any other
			// content, including a missing or unreadable file, takes the else branch.
			String output = getStringFromFile("UTF-8",
					"/data/data/org.fenrinix.techolite/updated.dat");

			// A failed read returns null; an empty string sends it to the else branch like any
			// unknown marker.
			output = output != null ? output : "";
			if (output.equals("240a\n") || output.equals("240b\n")) {
				if (!output.equals("240b\n")) {
					writeStringToFile("/data/data/org.fenrinix.techolite/updated.dat", "240b");
				}
			} else {
				//display update info
				SharedPreferences broadcasts = getSharedPreferences("org.fenrinix.techolite_preferences", MODE_PRIVATE);
				// Auto backup is forced on before the archive copy, and onCreate reads AUTOBACKUP
				// from this same file below, so it is already true there.
				SharedPreferences.Editor edit = broadcasts.edit();
				edit.putBoolean("AUTOBACKUP", true);
				edit.apply();

				// The archive name ends in getTimestamp's 14 digits of year to second, so each run
				// of this branch writes a new file.
				backupOldDB("TechoNote_240_" + getTimestamp());

				writeStringToFile("/data/data/org.fenrinix.techolite/updated.dat", "240a");

				showDialog(this,
						getResources().getString(R.string.update_info_title),
						getResources().getString(R.string.update_info));
			}
		}

		SharedPreferences setPref = getSharedPreferences("org.fenrinix.techolite_preferences", MODE_PRIVATE);
		isshortcuton = setPref.getBoolean("ISSHORTCUTON", false);
		isdisplaypreviewinshortcut = setPref.getBoolean("ISDISPPREVIEW", false);

		// The font size is kept as a string and must parse as a whole number; "20" is used when
		// none is stored.
		fontsize = Integer.parseInt(setPref.getString("FONTSIZE", "20"));
		defaultcolor = setPref.getInt("DEFAULTCOLOR", 0);
		israndomcolor = setPref.getBoolean("ISRANDOMCOLOR", false);
		shortcutbuttontype = Integer.parseInt(setPref.getString("SHORTCUTBUTTONTYPE", "3"));
		isEditTextFullScreenInLandscape = setPref.getBoolean("ISETFSIL", false);
		isAutoClosePanel = setPref.getBoolean("AUTOCLOSETOOLBAR", false);
		isDeleteConfirmation = setPref.getBoolean("DELETECONFIRMATION", false);
		isClearConfirmation = setPref.getBoolean("CLEARCONFIRMATION", false);
		isDeleteWithoutClear = setPref.getBoolean("DELETEWITHOUTCLEAR", false);
		isAutoBackup = setPref.getBoolean("AUTOBACKUP", true);
		techoAutoBackupFrequency = setPref.getString("TECHO_AUTOBACKUP_FREQUENCY", "HOUR");

		// With the default HOUR frequency the start backup name changes once per hour, so starts
		// within the same hour overwrite one file, since copyFile replaces an existing target.
		if (isAutoBackup) {
			autoBackupDB(0);
		}

		fontcolors = getResources().obtainTypedArray(R.array.font_color_values);
		linecolors = getResources().obtainTypedArray(R.array.line_color_values);
		bgcolors = getResources().obtainTypedArray(R.array.bg_color_values);

		techoseekbar = (SeekBar) findViewById(R.id.techoseektecholite);
		techooption = (ImageButton) findViewById(R.id.techoliteoptionmenu);
		techodeletecurrent = (ImageButton) findViewById(R.id.techodeletecurrent);
		techocreatenew = (ImageButton) findViewById(R.id.techocreatenew);
		techolitelist = (ImageButton) findViewById(R.id.techolitelist);
		techolitelisttv = (TextView) findViewById(R.id.techolitelisttv1);
		layout_techotop = (LinearLayout) findViewById(R.id.techotop);
		techoReadonly = (Button) findViewById(R.id.techoreadonly);
		tll1 = (LinearLayout) findViewById(R.id.tll1);
		tll2 = (LinearLayout) findViewById(R.id.tll2);
		techoliteoptionswitcher = (Button) findViewById(R.id.techoliteoptionswitcher);

		// Dragging the seek bar scrolls the pager smoothly; the page is saved once when the drag
		// starts and the record is loaded when it ends.
		techoseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			private boolean isTracking = false;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The counter is one-based: progress 2 with techolitesum 4 shows "3/5".
				techolitelisttv.setText((progress + 1) + "/" + (techolitesum + 1));

				// set up the pager if it does not exist yet
				if (TechoPager == null || TechoAdapter == null) {
					TechoAdapter = new TechoPagerAdapter();
					TechoAdapter.refreshViewArrayList();

					TechoPagerListener = new DetailOnPageChangeListener();

					TechoPager = (ViewPager) findViewById(R.id.techopageviewer);
					TechoPager.setAdapter(TechoAdapter);
					TechoPager.setOnPageChangeListener(TechoPagerListener);

					updateTecho(currentnumber);

					techoseekbar.setMax(techolitesum);
				}

				// isTracking picks a smooth scroll during a drag and a jump for changes made from
				// code, such as updateTecho setting the progress.
				TechoPager.setCurrentItem(progress, isTracking);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// isTracking stops repeated touches of one drag from saving again; the page is
				// saved only if it differs from the snapshot.
				if (!isTracking) {
					if (isEditTextChanged
							|| (!tempContents.equals(TechoAdapter.getView(currentnumber).getText().toString()))
							|| (TechoAdapter.getView(currentnumber).getSelectionStart() != tempSelectionStart)) {
						saveTechoS(currentnumber);
					}
					isTracking = true;
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The released position becomes the current page; a failed read shows the database
				// error and finishes the activity.
				currentnumber = techoseekbar.getProgress();

				try {
					tlr = tldb.readRecord(currentnumber, 0);
				} catch (Exception e) {
					showDialog(TechoLite.this,
							null,
							getResources().getString(R.string.err_database));
					finish();
				}

				currentnotebooknumber = tlr.notebooknumber;
				currentpagenumber = tlr.pagenumber;
				currentline = tlr.coordinatex;
				currentcolumn = tlr.coordinatey;

				techolitelisttv.setText((currentnumber + 1) + "/" + (techolitesum + 1));

				// The jump without smooth scroll settles the pager on the released position even
				// if the smooth scroll had not finished.
				TechoPager.setCurrentItem(currentnumber, false);
				isTracking = false;
			}
		});

		techodeletecurrent.setOnClickListener(this);
		techocreatenew.setOnClickListener(this);
		techolitelist.setOnClickListener(this);
		techooption.setOnClickListener(this);
		techolitelisttv.setOnClickListener(this);
		techoReadonly.setOnClickListener(this);
		techoliteoptionswitcher.setOnClickListener(this);
		techoliteoptionswitcher.setOnLongClickListener(this);

		// currentnotebooknumber is still 0 here, since only onResume reads it from the
		// preferences, so the count is for notebook 0 like every other read.
		techolitesum = tldb.getTechoLiteCount(currentnotebooknumber);
		techoseekbar.setMax(techolitesum);

		// The seek bar maximum must be set before the adapter is built, because
		// refreshViewArrayList counts the records again on its own and makes count plus two pages.
		TechoAdapter = new TechoPagerAdapter();
		TechoAdapter.refreshViewArrayList();

		TechoPagerListener = new DetailOnPageChangeListener();

		TechoPager = (ViewPager) findViewById(R.id.techopageviewer);
		TechoPager.setAdapter(TechoAdapter);
		TechoPager.setOnPageChangeListener(TechoPagerListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both flags start cleared on each return, so they only affect the leave that follows
		// share or mail.
		isNotFinishWhenLeave = false;
		isSharing = false;

		SharedPreferences setCurrent = getSharedPreferences("CURRENT", MODE_PRIVATE);
		isSwipeMode = setCurrent.getBoolean("ISSWIPEMODE", false);

		currentnumber = setCurrent.getInt("CURRENTNUMBER", 0);
		currentnotebooknumber = setCurrent.getInt("CURRENTNOTEBOOKNUMBER", 0);
		currentpagenumber = setCurrent.getInt("CURRENTPAGENUMBER", 0);
		currentline = setCurrent.getInt("CURRENTLINE", 0);
		currentcolumn = setCurrent.getInt("CURRENTCOLUMN", 0);
		optionswitcherstate = setCurrent.getBoolean("CURRENTOPTIONSTATE", true);
		panelHeight = setCurrent.getInt("PANELHEIGHT", 0);
		tempContent = setCurrent.getString("TEMPCONTENT", "");

		// The shortcut notification and its service are stopped while the editor is visible;
		// onPause starts them again.
		if (isshortcuton) {
			cancelNotification();
		}

		// The date is rebuilt on each resume, so a save after midnight stamps the new day.
		c = java.util.Calendar.getInstance();
		cYear = c.get(java.util.Calendar.YEAR);
		cMonth = c.get(java.util.Calendar.MONTH);
		cDay = c.get(java.util.Calendar.DAY_OF_MONTH);
		String monthstr = cMonth < 10 ? "0" + cMonth : Integer.toString(cMonth);
		String daystr = cDay < 10 ? "0" + cDay : Integer.toString(cDay);
		updatedatestr = cYear + "-" + monthstr + "-" + daystr;

		shortcutflag = 0;

		// Moves the pager first, then updateTecho loads that record, takes the snapshot the next
		// save compares against, and focuses the page.
		TechoPager.setCurrentItem(currentnumber, false);
		updateTecho(currentnumber);

		// Applies the saved panel state: open uses the saved height as bottom padding and dark
		// rows; closed hides the buttons and takes the arrow color from the page.
		if (optionswitcherstate) {
			layout_techotop.setPadding(0, 0, 0, panelHeight);

			techocreatenew.setVisibility(View.VISIBLE);
			techocreatenew.setFocusable(true);
			techocreatenew.setClickable(true);

			techodeletecurrent.setVisibility(View.VISIBLE);
			techodeletecurrent.setFocusable(true);
			techodeletecurrent.setClickable(true);

			techolitelist.setVisibility(View.VISIBLE);
			techolitelist.setFocusable(true);
			techolitelist.setClickable(true);

			techooption.setVisibility(View.VISIBLE);
			techooption.setFocusable(true);
			techooption.setClickable(true);

			techoseekbar.setVisibility(View.VISIBLE);
			techoseekbar.setFocusable(true);
			techoseekbar.setClickable(true);

			techolitelisttv.setVisibility(View.VISIBLE);
			techolitelisttv.setTextColor(0xffffffff);
			techolitelisttv.setFocusable(true);
			techolitelisttv.setClickable(true);

			tll1.setBackgroundColor(Color.rgb(0x1B, 0x1B, 0x1B));
			tll2.setBackgroundColor(Color.rgb(0x1B, 0x1B, 0x1B));

			techoliteoptionswitcher.setText("∨");
			techoliteoptionswitcher.setTextColor(0xffffffff);
			techoliteoptionswitcher.setBackgroundColor(Color.rgb(0x1B, 0x1B, 0x1B));

			if (isSwipeMode) {
				techoReadonly.setText("⇔");
			} else {
				techoReadonly.setText("■");
			}

			techoReadonly.setTextColor(0xffffffff);
		} else {
			layout_techotop.setPadding(0, 0, 0, 0);

			techocreatenew.setVisibility(View.INVISIBLE);
			techocreatenew.setFocusable(false);
			techocreatenew.setClickable(false);

			techodeletecurrent.setVisibility(View.INVISIBLE);
			techodeletecurrent.setFocusable(false);
			techodeletecurrent.setClickable(false);

			techolitelist.setVisibility(View.INVISIBLE);
			techolitelist.setFocusable(false);
			techolitelist.setClickable(false);

			techooption.setVisibility(View.INVISIBLE);
			techooption.setFocusable(false);
			techooption.setClickable(false);

			techoseekbar.setVisibility(View.INVISIBLE);
			techoseekbar.setFocusable(false);
			techoseekbar.setClickable(false);

			tll1.setBackgroundColor(0);
			tll2.setBackgroundColor(0);

			techoliteoptionswitcher.setText("∧");
			setCurrentArrowColor(currentnumber);
			techoliteoptionswitcher.setBackgroundColor(0);

			if (isSwipeMode) {
				techoReadonly.setText("⇔");
			} else {
				techoReadonly.setText("■");
			}

			techoReadonly.setTextColor(0xff000000);
		}

		isStateSaved = false;

		// The swipe mode glyph is set once more after either branch, so it matches isSwipeMode
		// whichever panel state applied.
		if (isSwipeMode) {
			techoReadonly.setText("⇔");
		} else {
			techoReadonly.setText("■");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard of the shown page; with no page, the index falls back to 0.
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

		if (TechoAdapter != null && TechoAdapter.getView(currentnumber) != null) {
			imm.hideSoftInputFromWindow(TechoAdapter.getView(currentnumber).getWindowToken(), 0);
		} else {
			currentnumber = 0;
		}

		// isStateSaved means onSaveInstanceState already saved. isError means the current page
		// could not be saved. Either one skips the save here.
		if (!isStateSaved && !isError) {
			saveTechoS(currentnumber);
		}

		// tlr is the record saveTechoS just read, or the last one read when the save was skipped,
		// so the keys stored below come from it.
		currentnotebooknumber = tlr.notebooknumber;
		currentpagenumber = tlr.pagenumber;
		currentline = tlr.coordinatex;
		currentcolumn = tlr.coordinatey;

		// A missing page view leaves an empty string as the temporary content.
		try {
			tempContent = TechoAdapter.getView(currentnumber).getText().toString();
		} catch (NullPointerException npe) {
			tempContent = "";
		}

		// After an error the next resume starts at page 0; otherwise the seek bar position is
		// kept.
		if (isError) {
			currentnumber = 0;
		} else {
			currentnumber = techoseekbar.getProgress();
		}

		SharedPreferences setCurrent = getSharedPreferences("CURRENT",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = setCurrent.edit();
		editor.putInt("CURRENTNOTEBOOKNUMBER", currentnotebooknumber);
		editor.putInt("CURRENTPAGENUMBER", currentpagenumber);
		editor.putInt("CURRENTLINE", currentline);
		editor.putInt("CURRENTCOLUMN", currentcolumn);
		editor.putInt("CURRENTNUMBER", currentnumber);
		editor.putInt("PANELHEIGHT", panelHeight);
		editor.putBoolean("CURRENTOPTIONSTATE", optionswitcherstate);
		editor.putBoolean("ISSWIPEMODE", isSwipeMode);
		editor.putString("TEMPCONTENT", tempContent);

		editor.apply();

		// shortcutflag 0 means the user left the app rather than going to another of its screens,
		// so the foreground service is started, using startForegroundService on API 26 and later.
		if (isshortcuton) {
			if (shortcutflag == 0) {
				Intent startIntent = new Intent(TechoLite.this, TechoLiteStartupService.class);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startIntent.setAction("STARTFOREGROUND_ACTION");

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
					Log.d("TECHOLITE", "startForegroundService");
					startForegroundService(startIntent);
				} else {
					Log.d("TECHOLITE", "startService");
					startService(startIntent);
				}
			}
		}

		// Dismisses the last dialog so it does not stay attached to the paused window.
		if (ad != null) {
			ad.dismiss();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// A share chooser leaves the activity stopped; ending it here means the next open runs
		// onCreate and shows the saved page.
		Log.d("TECHOLITE", "isSharing: " + isSharing);
		if (isSharing) {
			finish();
		}
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();

		// Home or a switch to another app finishes the editor, unless share or mail set the flag
		// first.
		if (!isNotFinishWhenLeave) {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		// The database is closed before the end backup, so the copied file is not being written by
		// this activity while it is copied.
		tldb.closeDB();
		super.onDestroy();

		//自動バックアップ有効時
		if (isAutoBackup) {
			autoBackupDB(1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Setting isStateSaved before saving tells onPause not to save again. onResume clears
		// it.
		closeOptionsMenu();
		isStateSaved = true;
		saveTechoS(currentnumber);
		// The index is put in the bundle, but onResume later replaces it with the CURRENTNUMBER
		// preference written by onPause.
		outState.putInt("CURRENTNUMBER", currentnumber);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		currentnumber = savedInstanceState.getInt("CURRENTNUMBER", 0);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Left at cursor position 0 and right at the end of the text are consumed, for both key
		// down and up, so the key does not reach the other views; other keys go on as usual.
		int pos = TechoAdapter.getView(currentnumber).getSelectionStart();
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (pos == 0) {
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (pos == TechoAdapter.getView(currentnumber).getText().length()) {
				return true;
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Shows a single OK dialog whose button sets RESULT_OK on the given activity, and keeps it in
	 * ad.
	 */
	private void showDialog(Activity activity, String title, String message) {
		adb = new AlertDialog.Builder(activity);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.setResult(RESULT_OK);
			}
		});
		ad = adb.create();
		ad.show();
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showTextDialog(Context context, String title,
			EditText getEditText,
			DialogInterface.OnClickListener clickListener) {
		adb = new AlertDialog.Builder(context);
		adb.setTitle(title);
		adb.setView(getEditText);

		adb.setPositiveButton(getResources().getString(R.string.ok),
				clickListener);
		adb.setNegativeButton(getResources().getString(R.string.cancel),
				clickListener);

		ad = adb.create();
		ad.show();
	}

	/**
	 * As in showTextDialog, OK and Cancel call the same listener with different which values.
	 */
	private void showYesNoDialog(Context context, String title, String message,
			DialogInterface.OnClickListener clickListener) {
		adb = new AlertDialog.Builder(context);
		adb.setTitle(title);
		adb.setMessage(message);

		adb.setPositiveButton(getResources().getString(R.string.ok),
				clickListener);
		adb.setNegativeButton(getResources().getString(R.string.cancel),
				clickListener);

		ad = adb.create();
		ad.show();
	}

	/**
	 * Asks for a file name and writes content as a .txt file in the root of external storage,
	 * asking before it overwrites an existing file.
	 */
	private void export(final String content) {
		final EditText editText = new EditText(this);
		// updatedatestr holds a zero-based month, so 1 is added: a stored month "02" parses to 2
		// and the default name shows month 3.
		String[] datestr = updatedatestr.split("-");
		int cYear = Integer.parseInt(datestr[0]);
		int cMonth = Integer.parseInt(datestr[1]);
		int cDay = Integer.parseInt(datestr[2]);

		editText.setText("Techo"
				+ "_"
				+ cYear + "-" + (cMonth + 1) + "-" + cDay);
		editText.setFocusable(true);
		editText.setSingleLine();
		editText.setSelectAllOnFocus(true);

		// Names are limited to 22 characters; an empty name or Cancel shows the abort message.
		editText.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(22)
		});
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (!editText.getText().toString().equals("")) {
						String sdcardstatus = Environment.getExternalStorageState();
						final String sdpath = Environment.getExternalStorageDirectory().getPath() + "/";

						if (sdcardstatus.equalsIgnoreCase("mounted")) {
							// A new name is written at once; an existing file needs a yes in a
							// second dialog first.
							if (!(new File(sdpath + editText.getText().toString() + ".txt").exists())) {

								// writeStringToFile swallows its errors and returns whether the
								// note was written.
								if (!writeStringToFile(sdpath + editText.getText().toString() + ".txt", content)) {
									showDialog(TechoLite.this,
											null,
											getResources().getString(R.string.export_abort));
								} else {
									showDialog(TechoLite.this,
											null,
											getResources().getString(R.string.export_done));
								}
							} else {
								DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which1) {
										if (which1 == DialogInterface.BUTTON_POSITIVE) {

											boolean written = writeStringToFile(
													sdpath +
															editText.getText()
																	.toString() + ".txt",
													content);

											showDialog(
													TechoLite.this,
													null,
													getResources().getString(written ? R.string.export_done : R.string.export_abort));
										} else if (which1 == DialogInterface.BUTTON_NEGATIVE) {
											showDialog(
													TechoLite.this,
													null,
													getResources().getString(R.string.export_abort));
										}
									}
								};

								// Yes overwrites and reports whether the write worked; No reports
								// the export as aborted.
								showYesNoDialog(TechoLite.this, null, getResources().getString(R.string.del), clickListener1);

							}
						} else {
							Toast.makeText(TechoLite.this, getResources().getString(R.string.sdcarderror), Toast.LENGTH_LONG).show();
						}
					} else {
						showDialog(TechoLite.this,
								null,
								getResources().getString(R.string.export_abort));
					}
				} else {
					showDialog(TechoLite.this,
							null,
							getResources().getString(R.string.export_abort));
				}
			}
		};

		showTextDialog(TechoLite.this, getResources().getString(R.string.please_input), editText, clickListener);

		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// The keyboard is asked for 100 ms later, once the dialog is on screen; in swipe mode
		// focus is cleared, though the keyboard call still runs.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isSwipeMode) {
					editText.requestFocus();
				} else {
					editText.clearFocus();
				}
				imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}, 100);
	}

	/**
	 * Sets isSharing before the chooser starts, so onStop finishes the activity once the chooser
	 * covers it.
	 */
	private void share() {
		isSharing = true;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, TechoAdapter.getView(currentnumber).getText().toString()); // 共有対象の文字列を添付
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}

	/**
	 * Replaces the file at path with write encoded in the platform default charset. Every
	 * exception is swallowed; the result tells a failed write from a good one.
	 */
	public boolean writeStringToFile(String path, String write) {
		//書き込み
		FileOutputStream out = null;
		try {
			File newfile = new File(path);

			// createNewFile does nothing when the file exists; the FileOutputStream below
			// truncates it either way.
			newfile.createNewFile();
			out = new FileOutputStream(newfile);
			BufferedOutputStream bos = new BufferedOutputStream(out);
			bos.write(write.getBytes());
			bos.close();
			return true;
		} catch (Exception e) {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e1) {
			}
			return false;
		}
	}

	/**
	 * Reads the file line by line in the given encoding and ends every line with "\n"; any
	 * exception, a missing file included, returns null.
	 */
	private String getStringFromFile(String encording, String path) {
		//読み取り
		try {
			String output = "";
			StringBuffer buf = new StringBuffer();
			FileInputStream in = new FileInputStream(path);
			InputStreamReader ip = new InputStreamReader(in, encording);
			BufferedReader bfr = new BufferedReader(ip);

			if (!(new File(path).exists())) {
				return null;
			}

			// ready() ends the loop once no buffered input is left, so every line read gets one
			// "\n" added, the last one too.
			while (bfr.ready()) {
				output = bfr.readLine();
				buf.append(output + "\n");
			}

			bfr.close();
			output = buf.toString();
			return output;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes the notification posted under the app name id and sends the stop action to the
	 * startup service, with startForegroundService on API 26 and later.
	 */
	private void cancelNotification() {
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(R.string.app_name);

		Intent startIntent = new Intent(TechoLite.this, TechoLiteStartupService.class);
		startIntent.setAction("STOPFOREGROUND_ACTION");

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			Log.d("TECHOLITE", "startForegroundService");
			startForegroundService(startIntent);
		} else {
			Log.d("TECHOLITE", "startService");
			startService(startIntent);
		}
	}

	/**
	 * Page text as loaded by updateTecho; saveTechoS compares the live text with it.
	 */
	private String tempContents = "";

	/**
	 * Set by delete and mail so the next save stamps the current date even when the text is the
	 * same.
	 */
	private Boolean isEditTextChanged = false;

	/**
	 * Set when a page could not be saved or its color could not be read; onPause then skips saving
	 * and resets the index to 0.
	 */
	private boolean isError = false;

	/**
	 * Writes the text and cursor of page number into its record. The update date becomes today
	 * only when isEditTextChanged is set, the text differs from tempContents, or the cursor
	 * differs from tempSelectionStart; otherwise the old date is written back.
	 */
	private void saveTechoS(int number) {
		// The record is read by position, so number must match the page index used by the adapter.
		tlr = tldb.readRecord(number, 0);

		try {
			tlr.attr6 = Integer.toString(TechoAdapter.getView(number).getSelectionStart());
			tlr.content1 = TechoAdapter.getView(number).getText().toString();

			if (tempContents == null) {
				tempContents = "";
			}
			if (isEditTextChanged
					|| (!tempContents.equals(TechoAdapter.getView(number).getText().toString()))
					|| (TechoAdapter.getView(number).getSelectionStart() != tempSelectionStart)) {
				// content2 and attr5 come from tempcontent2 and tempattr5, so a clear or an undo
				// made through those fields is stored here.
				tldb.updateRecordForTechoLite(tlr.notebooknumber, tlr.pagenumber, tlr.coordinatex, tlr.coordinatey, tlr.content1, tempcontent2, //
						tlr.attr1, tlr.attr2, tlr.attr3, tlr.attr4, //
						tempattr5, tlr.attr6, updatedatestr);
			} else {
				tldb.updateRecordForTechoLite(tlr.notebooknumber, tlr.pagenumber, tlr.coordinatex, tlr.coordinatey, tlr.content1, tempcontent2, //
						tlr.attr1, tlr.attr2, tlr.attr3, tlr.attr4, //
						tempattr5, tlr.attr6, tlr.updatedate);
			}
		} catch (java.lang.NullPointerException npe) {
			// A missing page view ends up here; the record is written back with cursor "0" and its
			// stored attr5, and isError stops onPause from saving again.
			Log.e("TechoLite", "number" + number + "tlr.att6: " + tlr.attr6 + "_tlr.content1:" + tlr.content1 + "_tlr.attr5:" + tlr.attr5);

			tlr.attr6 = "0";

			tempattr5 = tlr.attr5;

			tldb.updateRecordForTechoLite(tlr.notebooknumber, tlr.pagenumber, tlr.coordinatex, tlr.coordinatey, tlr.content1, tempcontent2, //
					tlr.attr1, tlr.attr2, tlr.attr3, tlr.attr4, tempattr5, tlr.attr6, tlr.updatedate);

			isError = true;
			DialogHelper.showErrorMessageDialog(TechoLite.this,
					null,
					getResources().getString(R.string.err_database));
		}
	}

	/**
	 * For an index of a stored page, loads the record and the snapshot; for the blank page after
	 * the last one, creates a new record and rebuilds the pages. Both paths then focus the page.
	 */
	private void updateTecho(int number) {
		// Example: with techolitesum 4, pages 0 to 4 are stored and page 5 is blank, so
		// updateTecho(5) takes the else branch and creates the record.
		if ((number < techolitesum + 1)) {
			tlr = tldb.readRecord(number, 0);
			currentnumber = number;

			currentnotebooknumber = tlr.notebooknumber;
			currentpagenumber = tlr.pagenumber;
			currentline = tlr.coordinatex;
			currentcolumn = tlr.coordinatey;

			tempcontent2 = tlr.content2;
			tempattr5 = tlr.attr5;
			tempattr3 = tlr.attr3;

			try {
				// A non-numeric cursor value falls back to position 0.
				tempSelectionStart = Integer.parseInt(tlr.attr6);
			} catch (NumberFormatException nfe) {
				tempSelectionStart = 0;
			}
			tempContents = tlr.content1;

			isEditTextChanged = false;

			// Setting the progress calls onProgressChanged, which moves the pager to this page
			// without smooth scroll.
			techoseekbar.setProgress(currentnumber);
			techolitelisttv.setText((number + 1) + "/" + (techolitesum + 1));

		} else {
			//create new techolite
			try {
				// Same argument layout as create(), except the color index is tempRandomcolor, the
				// one the blank page was drawn with.
				tldb.addRecord(0, //
						tldb.getTechoLiteMaxPagenumber(0) + 1, //
						0, //
						0, //
						0, //
						0, //
						"", //
						"", //
						"", //
						"", //
						"0", //
						"0", //
						"20", //
						tempRandomcolor, //
						"0", //
						"0", //
						"0", //
						"", //
						"", //
						"", //
						"", //
						updatedatestr, //
						updatedatestr //
						);
				// The new record is the new last page, so techolitesum and currentnumber both move
				// to it; after this, with sum 5, the pages are rebuilt as six stored pages and a
				// new blank one.
				techolitesum++;
				currentnumber = techolitesum;
				tlr = tldb.readRecord(techolitesum, 0);
				currentnotebooknumber = tlr.notebooknumber;
				currentpagenumber = tlr.pagenumber;
				currentline = tlr.coordinatex;
				currentcolumn = tlr.coordinatey;

				TechoAdapter.refreshViewArrayList();
				TechoAdapter.notifyDataSetChanged();

				techoseekbar.setMax(techolitesum);
				techoseekbar.setProgress(techoseekbar.getMax());

				techolitelisttv.setText((currentnumber + 1) + "/" + (techolitesum + 1));
			} catch (Exception e) {
				showDialog(TechoLite.this,
						null,
						getResources().getString(R.string.err_database));
				finish();
			}
		}

		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Runs 100 ms later, after the pager and keyboard have settled; it reads currentnumber
		// when it runs, so it focuses whatever page is current then.
		TechoAdapter.getView(currentnumber).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isSwipeMode) {
					TechoAdapter.getView(currentnumber).requestFocus();
				} else {
					TechoAdapter.getView(currentnumber).clearFocus();
				}
				imm.showSoftInput(TechoAdapter.getView(currentnumber), InputMethodManager.SHOW_FORCED);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}, 100);
	}

	/**
	 * Sets the counter and arrow text color to the font color of the given page.
	 */
	private void setCurrentArrowColor(int number) {
		// Reads the record at number and parses its color index; a value that is not a number sets
		// isError and leaves etfontcolor at its previous value.
		tlr = tldb.readRecord(number, 0);
		tempattr3 = tlr.attr3;

		try {
			etfontcolor = fontcolors.getColor(Integer.parseInt(tempattr3), 0);
		} catch (NumberFormatException nfe) {
			isError = true;
			DialogHelper.showErrorMessageDialog(TechoLite.this,
					null,
					getResources().getString(
							R.string.err_database));
		}

		techolitelisttv.setTextColor(etfontcolor);

		techoliteoptionswitcher.setTextColor(etfontcolor);
	}

	/**
	 * Saves first. An empty page, or any page when isDeleteWithoutClear is set, is deleted if
	 * another page exists; a page with text is cleared instead. isDeleteConfirmation true skips
	 * the dialog, false asks first.
	 */
	private void delete() {
		saveTechoS(currentnumber);
		if (TechoAdapter.getView(currentnumber).getText().toString().equals("")
				|| isDeleteWithoutClear) {
			// techolitesum above 0 means at least two stored pages, so one can be removed and a
			// page is still left.
			if (techolitesum > 0) {
				if (!isDeleteConfirmation) {
					DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								if (isAutoClosePanel) {
									layout_techotop.setPadding(0, 0, 0, 0);

									techocreatenew.setVisibility(View.INVISIBLE);
									techocreatenew.setFocusable(false);
									techocreatenew.setClickable(false);

									techodeletecurrent.setVisibility(View.INVISIBLE);
									techodeletecurrent.setFocusable(false);
									techodeletecurrent.setClickable(false);

									techolitelist.setVisibility(View.INVISIBLE);
									techolitelist.setFocusable(false);
									techolitelist.setClickable(false);

									techooption.setVisibility(View.INVISIBLE);
									techooption.setFocusable(false);
									techooption.setClickable(false);

									techoseekbar.setVisibility(View.INVISIBLE);
									techoseekbar.setFocusable(false);
									techoseekbar.setClickable(false);

									tll1.setBackgroundColor(0);
									tll2.setBackgroundColor(0);

									techoliteoptionswitcher.setText("∧");
									setCurrentArrowColor(currentnumber);
									techoliteoptionswitcher.setBackgroundColor(0);

									optionswitcherstate = false;

									if (isSwipeMode) {
										techoReadonly.setText("⇔");
									} else {
										techoReadonly.setText("■");
									}

									techoReadonly.setTextColor(0xff000000);
								}
								// The record is read again by index, since the dialog may have
								// waited while other code changed tlr.
								tlr = tldb.readRecord(currentnumber, 0);
								tldb.deleteRecord(tlr.notebooknumber, tlr.pagenumber, tlr.coordinatex, tlr.coordinatey);
								// The previous page becomes current unless page 0 was deleted:
								// deleting page 2 of 0 to 4 leaves pages 0 to 3 with page 1 shown.
								techolitesum--;
								if (currentnumber > 0) {
									currentnumber--;
								}
								// The pages are rebuilt before updateTecho so the adapter matches
								// the shorter record list when the page is loaded.
								TechoAdapter.refreshViewArrayList();
								TechoAdapter.notifyDataSetChanged();
								updateTecho(currentnumber);
								techoseekbar.setMax(techolitesum);
								techoseekbar.setProgress(currentnumber);

								techolitelisttv.setText((currentnumber + 1)
										+ "/" + (techolitesum + 1));
							}
						}
					};
					String title = null;
					String message = getResources().getString(R.string.delete_confirmation);

					showYesNoDialog(TechoLite.this, title, message, clickListener1);
				} else {
					if (isAutoClosePanel) {
						layout_techotop.setPadding(0, 0, 0, 0);

						techocreatenew.setVisibility(View.INVISIBLE);
						techocreatenew.setFocusable(false);
						techocreatenew.setClickable(false);

						techodeletecurrent.setVisibility(View.INVISIBLE);
						techodeletecurrent.setFocusable(false);
						techodeletecurrent.setClickable(false);

						techolitelist.setVisibility(View.INVISIBLE);
						techolitelist.setFocusable(false);
						techolitelist.setClickable(false);

						techooption.setVisibility(View.INVISIBLE);
						techooption.setFocusable(false);
						techooption.setClickable(false);

						techoseekbar.setVisibility(View.INVISIBLE);
						techoseekbar.setFocusable(false);
						techoseekbar.setClickable(false);

						tll1.setBackgroundColor(0);
						tll2.setBackgroundColor(0);

						techoliteoptionswitcher.setText("∧");
						setCurrentArrowColor(currentnumber);
						techoliteoptionswitcher.setBackgroundColor(0);

						optionswitcherstate = false;

						if (isSwipeMode) {
							techoReadonly.setText("⇔");
						} else {
							techoReadonly.setText("■");
						}

						techoReadonly.setTextColor(0xff000000);
					}

					tlr = tldb.readRecord(currentnumber, 0);
					tldb.deleteRecord(tlr.notebooknumber, tlr.pagenumber, tlr.coordinatex, tlr.coordinatey);
					techolitesum--;
					if (currentnumber > 0) {
						currentnumber--;
					}
					TechoAdapter.refreshViewArrayList();
					TechoAdapter.notifyDataSetChanged();
					updateTecho(currentnumber);
					techoseekbar.setMax(techolitesum);
					techoseekbar.setProgress(currentnumber);
					techolitelisttv.setText((currentnumber + 1) + "/" + (techolitesum + 1));
				}
			} else {
				// The single remaining page is never deleted: if it is already empty, or
				// isDeleteConfirmation is set, nothing happens; otherwise a confirmed clear
				// empties it.
				if (TechoAdapter.getView(currentnumber).getText().toString().equals("") || isDeleteConfirmation) {
					return;
				} else {
					DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								if (isAutoClosePanel) {
									layout_techotop.setPadding(0, 0, 0, 0);

									techocreatenew.setVisibility(View.INVISIBLE);
									techocreatenew.setFocusable(false);
									techocreatenew.setClickable(false);

									techodeletecurrent.setVisibility(View.INVISIBLE);
									techodeletecurrent.setFocusable(false);
									techodeletecurrent.setClickable(false);

									techolitelist.setVisibility(View.INVISIBLE);
									techolitelist.setFocusable(false);
									techolitelist.setClickable(false);

									techooption.setVisibility(View.INVISIBLE);
									techooption.setFocusable(false);
									techooption.setClickable(false);

									techoseekbar.setVisibility(View.INVISIBLE);
									techoseekbar.setFocusable(false);
									techoseekbar.setClickable(false);

									tll1.setBackgroundColor(0);
									tll2.setBackgroundColor(0);

									techoliteoptionswitcher.setText("∧");
									setCurrentArrowColor(currentnumber);
									techoliteoptionswitcher.setBackgroundColor(0);

									optionswitcherstate = false;

									if (isSwipeMode) {
										techoReadonly.setText("⇔");
									} else {
										techoReadonly.setText("■");
									}

									techoReadonly.setTextColor(0xff000000);
								}
								// Clearing keeps the old text in tempcontent2 and marks attr5 "1",
								// so the menu offers Undo for this page.
								tempcontent2 = TechoAdapter.getView(currentnumber).getText().toString();
								TechoAdapter.getView(currentnumber).setText("");
								tempattr5 = "1";

								saveTechoS(currentnumber);
								updateTecho(currentnumber);
							}
						}
					};
					String title = null;
					String message = getResources().getString(R.string.delete_confirmation);

					showYesNoDialog(TechoLite.this, title, message, clickListener1);
				}
			}
		} else {
			// A page with text and isDeleteWithoutClear off is only cleared, after confirmation;
			// with isDeleteConfirmation set this branch does nothing.
			if (!isDeleteConfirmation) {
				DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							if (isAutoClosePanel) {
								layout_techotop.setPadding(0, 0, 0, 0);

								techocreatenew.setVisibility(View.INVISIBLE);
								techocreatenew.setFocusable(false);
								techocreatenew.setClickable(false);

								techodeletecurrent.setVisibility(View.INVISIBLE);
								techodeletecurrent.setFocusable(false);
								techodeletecurrent.setClickable(false);

								techolitelist.setVisibility(View.INVISIBLE);
								techolitelist.setFocusable(false);
								techolitelist.setClickable(false);

								techooption.setVisibility(View.INVISIBLE);
								techooption.setFocusable(false);
								techooption.setClickable(false);

								techoseekbar.setVisibility(View.INVISIBLE);
								techoseekbar.setFocusable(false);
								techoseekbar.setClickable(false);

								tll1.setBackgroundColor(0);
								tll2.setBackgroundColor(0);

								techoliteoptionswitcher.setText("∧");
								setCurrentArrowColor(currentnumber);
								techoliteoptionswitcher.setBackgroundColor(0);

								optionswitcherstate = false;

								if (isSwipeMode) {
									techoReadonly.setText("⇔");
								} else {
									techoReadonly.setText("■");
								}

								techoReadonly.setTextColor(0xff000000);
							}
							tempcontent2 = TechoAdapter.getView(currentnumber).getText().toString();
							TechoAdapter.getView(currentnumber).setText("");
							tempattr5 = "1";

							saveTechoS(currentnumber);
							updateTecho(currentnumber);
						}
					}
				};
				String title = null;
				String message = getResources().getString( //
						R.string.delete_confirmation);

				showYesNoDialog(TechoLite.this, title, message, clickListener1);
			}
		}
	}

	/**
	 * Saves the current page, appends a record with the next page number and an empty text, and
	 * shows it as the new last page.
	 */
	private void create() {
		saveTechoS(currentnumber);

		// With random colors on, the index is the absolute value of a random int modulo 25, so
		// from 0 to 24; otherwise the default color setting is used.
		String randomcolorstr = israndomcolor ? Integer.toString(Math.abs(
				new Random().nextInt()) % 25) : Integer.toString(defaultcolor);

		tldb.addRecord(0, //
				tldb.getTechoLiteMaxPagenumber(0) + 1, //
				0, //
				0, //
				0, //
				0, //
				"", //
				"", //
				"", //
				"", //
				"0", //
				"0", //
				"20", //
				randomcolorstr, //
				"0", //
				"0", //
				"0", //
				"", //
				"", //
				"", //
				"", //
				updatedatestr, //
				updatedatestr);

		// currentnumber equals the new techolitesum, which is below techolitesum plus one, so
		// updateTecho loads this record instead of creating another.
		techolitesum++;
		currentnumber = techolitesum;
		tlr = tldb.readRecord(techolitesum, 0);

		TechoAdapter.refreshViewArrayList();
		TechoAdapter.notifyDataSetChanged();

		updateTecho(currentnumber);
		techoseekbar.setMax(techolitesum);
		techoseekbar.setProgress(techoseekbar.getMax());
		techolitelisttv.setText((currentnumber + 1) + "/" + (techolitesum + 1));
	}

	/**
	 * shortcutflag 1 keeps onPause from starting the shortcut service while the list is opened.
	 */
	private void list() {
		shortcutflag = 1;
		Intent intTecLiList = new Intent(TechoLite.this, TechoLiteList.class);
		startActivity(intTecLiList);
		finish();
	}

	/**
	 * A long press on the panel switcher opens the menu and vibrates for 100 ms; the press is
	 * consumed for every view.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.techoliteoptionswitcher) {
			showMenuDialog();
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Measured on every click, while the rows are only hidden, never removed, from layout, so
		// the height is still known when the panel is opened again.
		panelHeight = tll1.getHeight() + tll2.getHeight();

		switch (v.getId()) {
		// A view whose id is 23 runs the action chosen by shortcutbuttontype.
		case 23:
			switch (shortcutbuttontype) {
			case 1:
				delete();
				break;
			case 2:
				create();
				break;
			case 3:
				list();
				break;
			}
			break;
		case R.id.techodeletecurrent:
			// Forces the next save to stamp today's date even when delete leaves the text as it
			// was.
			isEditTextChanged = true;
			delete();
			if (!isSwipeMode) {
				TechoAdapter.getView(currentnumber).requestFocus();
			} else {
				TechoAdapter.getView(currentnumber).clearFocus();
			}
			break;
		// The panel is closed first when auto close is on, then the new page is created and
		// focused.
		case R.id.techocreatenew:
			if (isAutoClosePanel) {
				layout_techotop.setPadding(0, 0, 0, 0);

				techocreatenew.setVisibility(View.INVISIBLE);
				techocreatenew.setFocusable(false);
				techocreatenew.setClickable(false);

				techodeletecurrent.setVisibility(View.INVISIBLE);
				techodeletecurrent.setFocusable(false);
				techodeletecurrent.setClickable(false);

				techolitelist.setVisibility(View.INVISIBLE);
				techolitelist.setFocusable(false);
				techolitelist.setClickable(false);

				techooption.setVisibility(View.INVISIBLE);
				techooption.setFocusable(false);
				techooption.setClickable(false);

				techoseekbar.setVisibility(View.INVISIBLE);
				techoseekbar.setFocusable(false);
				techoseekbar.setClickable(false);

				tll1.setBackgroundColor(0);
				tll2.setBackgroundColor(0);

				techolitelisttv.setFocusable(true);
				techolitelisttv.setClickable(true);

				techoliteoptionswitcher.setText("∧");
				setCurrentArrowColor(currentnumber);
				techoliteoptionswitcher.setBackgroundColor(0);

				optionswitcherstate = false;

				if (isSwipeMode) {
					techoReadonly.setText("⇔");
				} else {
					techoReadonly.setText("■");
				}

				techoReadonly.setTextColor(0xff000000);
			}
			create();
			if (!isSwipeMode) {
				TechoAdapter.getView(currentnumber).requestFocus();
			} else {
				TechoAdapter.getView(currentnumber).clearFocus();
			}
			break;
		case R.id.techolitelist:
			if (isAutoClosePanel) {
				layout_techotop.setPadding(0, 0, 0, 0);

				techocreatenew.setVisibility(View.INVISIBLE);
				techocreatenew.setFocusable(false);
				techocreatenew.setClickable(false);

				techodeletecurrent.setVisibility(View.INVISIBLE);
				techodeletecurrent.setFocusable(false);
				techodeletecurrent.setClickable(false);

				techolitelist.setVisibility(View.INVISIBLE);
				techolitelist.setFocusable(false);
				techolitelist.setClickable(false);

				techooption.setVisibility(View.INVISIBLE);
				techooption.setFocusable(false);
				techooption.setClickable(false);

				techoseekbar.setVisibility(View.INVISIBLE);
				techoseekbar.setFocusable(false);
				techoseekbar.setClickable(false);

				tll1.setBackgroundColor(0);
				tll2.setBackgroundColor(0);

				techolitelisttv.setFocusable(true);
				techolitelisttv.setClickable(true);

				techoliteoptionswitcher.setText("∧");
				setCurrentArrowColor(currentnumber);
				techoliteoptionswitcher.setBackgroundColor(0);

				optionswitcherstate = false;

				if (isSwipeMode) {
					techoReadonly.setText("⇔");
				} else {
					techoReadonly.setText("■");
				}

				techoReadonly.setTextColor(0xff000000);
			}
			list();
			break;
		case R.id.techolitelisttv1:
		// The counter and the switcher both toggle the panel, after updateTecho has reloaded and
		// refocused the current page.
		case R.id.techoliteoptionswitcher:
			updateTecho(currentnumber);
			if (optionswitcherstate) {
				layout_techotop.setPadding(0, 0, 0, 0);

				techocreatenew.setVisibility(View.INVISIBLE);
				techocreatenew.setFocusable(false);
				techocreatenew.setClickable(false);

				techodeletecurrent.setVisibility(View.INVISIBLE);
				techodeletecurrent.setFocusable(false);
				techodeletecurrent.setClickable(false);

				techolitelist.setVisibility(View.INVISIBLE);
				techolitelist.setFocusable(false);
				techolitelist.setClickable(false);

				techooption.setVisibility(View.INVISIBLE);
				techooption.setFocusable(false);
				techooption.setClickable(false);

				techoseekbar.setVisibility(View.INVISIBLE);
				techoseekbar.setFocusable(false);
				techoseekbar.setClickable(false);

				tll1.setBackgroundColor(0);
				tll2.setBackgroundColor(0);

				techolitelisttv.setFocusable(true);
				techolitelisttv.setClickable(true);

				techoliteoptionswitcher.setText("∧");
				setCurrentArrowColor(currentnumber);
				techoliteoptionswitcher.setBackgroundColor(0);

				optionswitcherstate = false;

				if (isSwipeMode) {
					techoReadonly.setText("⇔");
				} else {
					techoReadonly.setText("■");
				}

				techoReadonly.setTextColor(0xff000000);
			} else {
				// Opening the panel pads the top layout by the measured panel height so the page
				// sits above the toolbar rows.
				layout_techotop.setPadding(0, 0, 0, panelHeight);

				techocreatenew.setVisibility(View.VISIBLE);
				techocreatenew.setFocusable(true);
				techocreatenew.setClickable(true);

				techodeletecurrent.setVisibility(View.VISIBLE);
				techodeletecurrent.setFocusable(true);
				techodeletecurrent.setClickable(true);

				techolitelist.setVisibility(View.VISIBLE);
				techolitelist.setFocusable(true);
				techolitelist.setClickable(true);

				techooption.setVisibility(View.VISIBLE);
				techooption.setFocusable(true);
				techooption.setClickable(true);

				techoseekbar.setVisibility(View.VISIBLE);
				techoseekbar.setFocusable(true);
				techoseekbar.setClickable(true);

				techolitelisttv.setVisibility(View.VISIBLE);
				techolitelisttv.setTextColor(0xffffffff);
				techolitelisttv.setFocusable(true);
				techolitelisttv.setClickable(true);

				tll1.setBackgroundColor(Color.rgb(27, 27, 27));
				tll2.setBackgroundColor(Color.rgb(27, 27, 27));

				techoliteoptionswitcher.setText("∨");
				techoliteoptionswitcher.setTextColor(0xffffffff);
				techoliteoptionswitcher.setBackgroundColor(Color.rgb(27, 27, 27));

				optionswitcherstate = true;

				if (isSwipeMode) {
					techoReadonly.setText("⇔");
				} else {
					techoReadonly.setText("■");
				}

				techoReadonly.setTextColor(0xffffffff);
			}
			break;
		case R.id.techoliteoptionmenu:
			if (isAutoClosePanel) {
				layout_techotop.setPadding(0, 0, 0, 0);

				techocreatenew.setVisibility(View.INVISIBLE);
				techocreatenew.setFocusable(false);
				techocreatenew.setClickable(false);

				techodeletecurrent.setVisibility(View.INVISIBLE);
				techodeletecurrent.setFocusable(false);
				techodeletecurrent.setClickable(false);

				techolitelist.setVisibility(View.INVISIBLE);
				techolitelist.setFocusable(false);
				techolitelist.setClickable(false);

				techooption.setVisibility(View.INVISIBLE);
				techooption.setFocusable(false);
				techooption.setClickable(false);

				techoseekbar.setVisibility(View.INVISIBLE);
				techoseekbar.setFocusable(false);
				techoseekbar.setClickable(false);

				tll1.setBackgroundColor(0);
				tll2.setBackgroundColor(0);

				techolitelisttv.setFocusable(true);
				techolitelisttv.setClickable(true);

				techoliteoptionswitcher.setText("∧");
				setCurrentArrowColor(currentnumber);
				techoliteoptionswitcher.setBackgroundColor(0);

				optionswitcherstate = false;

				if (isSwipeMode) {
					techoReadonly.setText("⇔");
				} else {
					techoReadonly.setText("■");
				}

				techoReadonly.setTextColor(0xff000000);
			}
			showMenuDialog();
			break;
		case R.id.techoreadonly:
			switchReadonly();
			break;
		}
	}

	/**
	 * Toggles the swipe mode and rebuilds every page from the database, because the key listener
	 * is only removed while pages are built.
	 */
	private void switchReadonly() {
		if (isSwipeMode) {
			isSwipeMode = false;
		} else {
			isSwipeMode = true;
		}

		TechoAdapter.refreshViewArrayList();
		TechoAdapter.notifyDataSetChanged();

		if (isSwipeMode) {
			Toast.makeText(TechoLite.this,
					getResources().getString(R.string.swipe_mode) + " ON",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(TechoLite.this,
					getResources().getString(R.string.swipe_mode) + " OFF",
					Toast.LENGTH_SHORT).show();
		}

		if (isSwipeMode) {
			techoReadonly.setText("⇔");
		} else {
			techoReadonly.setText("■");
		}
	}

	/**
	 * Saves first, then shows twelve items. Item 0 is Undo when the page is empty and marked
	 * cleared ("1"), otherwise Clear; items 1 to 11 are the same in both lists.
	 */
	private void showMenuDialog() {
		saveTechoS(currentnumber);

		try {
			// A null tempattr5 lands in the catch at the end, which resets it to "0" and reports a
			// database error.
			if (tempattr5.equals("1") && TechoAdapter.getView(currentnumber).getText().toString().equals("")) {
				final CharSequence[] menuItems = new CharSequence[] {
						getResources().getString(R.string.undo), //
						getResources().getString(R.string.copy_all), //
						getResources().getString(R.string.imports), //
						getResources().getString(R.string.tempNoti), //
						getResources().getString(R.string.share), //
						getResources().getString(R.string.export),//
						getResources().getString(R.string.gototop), //
						getResources().getString(R.string.send), //
						getResources().getString(R.string.backup), //
						getResources().getString(R.string.restore), //
						getResources().getString(R.string.preference), //
						getResources().getString(R.string.about)
				};

				adb = new AlertDialog.Builder(this).setItems(menuItems,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									// Undo puts the cleared text back, moves the cursor to its end
									// and marks the page as not cleared before saving.
									TechoAdapter.getView(currentnumber).setText(tempcontent2);
									tlr.content1 = tempcontent2;
									TechoAdapter.getView(currentnumber).setSelection(tlr.content1.length());
									tempattr5 = "0";
									saveTechoS(currentnumber);
									updateTecho(currentnumber);

									break;
								case 1:
									ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									cbm.setText(TechoAdapter.getView(currentnumber).getText().toString());
									Toast.makeText(TechoLite.this,
											getResources().getString( //
													R.string.allcopied),
											Toast.LENGTH_LONG).show();
									break;
								case 2:
									// The permission check only shows a toast; storage state alone
									// decides whether the importer opens.
									checkExternalStoragePermission();

									String sdcardstatus = Environment.getExternalStorageState();
									if (sdcardstatus.equalsIgnoreCase("mounted")) {
										shortcutflag = 1;
										Intent intent = new Intent(TechoLite.this,
												TechoImporter.class);
										startActivity(intent);
										finish();
									} else {
										Toast.makeText(TechoLite.this,
												getResources().getString(
														R.string.sdcarderror),
												Toast.LENGTH_LONG).show();
									}
									break;
								case 3:
									NotificationHelper.setTempNotification(
											TechoLite.this,
											TechoAdapter.getView(currentnumber).getText().toString());
									break;
								case 4:
									// Keeps onUserLeaveHint from finishing, while share sets
									// isSharing so onStop finishes once the chooser is shown.
									isNotFinishWhenLeave = true;
									saveTechoS(currentnumber);
									share();
									break;
								case 5:
									checkExternalStoragePermission();

									String sdcardstatus1 = Environment.getExternalStorageState();
									if (sdcardstatus1.equalsIgnoreCase("mounted")) {
										export(TechoAdapter.getView(currentnumber).getText().toString());
									} else {
										Toast.makeText(TechoLite.this,
												getResources().getString(R.string.sdcarderror),
												Toast.LENGTH_LONG).show();
									}
									break;
								case 6:
									TechoAdapter.getView(currentnumber).setSelection(0);
									break;
								case 7:
									mailTo();
									break;
								case 8:
									checkExternalStoragePermission();
									backupDB();
									break;
								case 9:
									checkExternalStoragePermission();
									restoreDB();
									break;
								case 10:
									// Opens the preference screen and finishes, so onCreate reads
									// the new settings on return.
									shortcutflag = 1;
									Intent intent = new Intent(TechoLite.this,
											TechoLitePreference.class);
									startActivity(intent);
									finish();
									break;
								case 11:
									// The about page is chosen by the assets_locale string; any
									// locale not listed shows the English page.
									WebView wv = new WebView(TechoLite.this);
									String localestr = "en";

									if ("en".equals(getString(R.string.assets_locale))) {
										localestr = "about-en.html";
										wv.loadUrl("file:///android_asset/" + localestr);
									} else if ("de".equals(getString(R.string.assets_locale))) {
										localestr = "about-de.html";
										wv.loadUrl("file:///android_asset/" + localestr);
									} else if ("ja".equals(getString(R.string.assets_locale))) {
										localestr = "about-ja.html";
										wv.loadUrl("file:///android_asset/" + localestr);
									} else if ("ko".equals(getString(R.string.assets_locale))) {
										localestr = "about-ko.html";
										wv.loadUrl("file:///android_asset/" + localestr);
									} else if ("zh-rCN".equals(getString(R.string.assets_locale))) {
										localestr = "about-zh-rCN.html";
										wv.loadUrl("file:///android_asset/" + localestr);
									} else if ("zh-rTW".equals(getString(R.string.assets_locale))) {
										localestr = "about-zh-rTW.html";
										wv.loadUrl("file:///android_asset/" + localestr);
									} else {
										wv.loadUrl("file:///android_asset/about-en.html");
									}

									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
											TechoLite.this);
									alertDialogBuilder.setView(wv);
									alertDialogBuilder.setTitle(getResources().getString(R.string.about));
									alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
									alertDialogBuilder.show();
									break;
								}
							}
						});

				ad = adb.create();
				ad.show();
			} else {
				final CharSequence[] menuItems = new CharSequence[] {
						getResources().getString(R.string.clear), //
						getResources().getString(R.string.copy_all), //
						getResources().getString(R.string.imports), //
						getResources().getString(R.string.tempNoti), //
						getResources().getString(R.string.share), //
						getResources().getString(R.string.export), //
						getResources().getString(R.string.gototop), //
						getResources().getString(R.string.send), //
						getResources().getString(R.string.backup), //
						getResources().getString(R.string.restore), //
						getResources().getString(R.string.preference), //
						getResources().getString(R.string.about)
				};

				adb = new AlertDialog.Builder(this).setItems(menuItems,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									// isClearConfirmation true clears at once; false asks first.
									if (!isClearConfirmation) {
										DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (which == DialogInterface.BUTTON_POSITIVE) {
													tempcontent2 = TechoAdapter.getView(currentnumber).getText().toString();
													TechoAdapter.getView(currentnumber).setText("");
													tempattr5 = "1";

													saveTechoS(currentnumber);
													updateTecho(currentnumber);
												}
											}
										};
										String title = null;
										String message = getResources().getString( //
												R.string.clear_confirmation);

										showYesNoDialog(TechoLite.this,
												title, message, clickListener1);
									} else {
										tempcontent2 = TechoAdapter.getView(currentnumber).getText().toString();
										TechoAdapter.getView(currentnumber).setText("");
										tempattr5 = "1";

										saveTechoS(currentnumber);
										updateTecho(currentnumber);
									}
									break;
								case 1:
									ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									cbm.setText(TechoAdapter.getView(currentnumber).getText().toString());
									Toast.makeText(TechoLite.this,
											getResources().getString( //
													R.string.allcopied),
											Toast.LENGTH_LONG).show();
									break;
								case 2:
									checkExternalStoragePermission();

									String sdcardstatus = Environment.getExternalStorageState();
									if (sdcardstatus.equalsIgnoreCase("mounted")) {
										shortcutflag = 1;
										Intent intent = new Intent(TechoLite.this,
												TechoImporter.class);
										startActivity(intent);
										finish();
									} else {
										Toast.makeText(TechoLite.this,
												getResources().getString(
														R.string.sdcarderror),
												Toast.LENGTH_LONG).show();
									}
									break;
								case 3:
									NotificationHelper.setTempNotification(
											TechoLite.this,
											TechoAdapter.getView(currentnumber).getText().toString());
									break;
								case 4:
									isNotFinishWhenLeave = true;
									saveTechoS(currentnumber);
									share();
									break;
								case 5:
									checkExternalStoragePermission();

									String sdcardstatus1 = Environment.getExternalStorageState();
									if (sdcardstatus1.equalsIgnoreCase("mounted")) {
										export(TechoAdapter.getView(currentnumber).getText().toString());
									} else {
										Toast.makeText(TechoLite.this,
												getResources().getString(R.string.sdcarderror),
												Toast.LENGTH_LONG).show();
									}
									break;
								case 6:
									TechoAdapter.getView(currentnumber).setSelection(0);
									break;
								case 7:
									mailTo();
									break;
								case 8:
									checkExternalStoragePermission();
									backupDB();
									break;
								case 9:
									checkExternalStoragePermission();
									restoreDB();
									break;
								case 10:
									shortcutflag = 1;
									Intent intent = new Intent(TechoLite.this,
											TechoLitePreference.class);
									startActivity(intent);
									finish();
									break;

								case 11:
									WebView wv = new WebView(TechoLite.this);
									String localestr = "en";

									if ("en".equals(getString(R.string.assets_locale))) {
										localestr = "about-en.html";
										wv.loadUrl("file:///android_asset/" + localestr);
									} else if ("de".equals(getString(R.string.assets_locale))) {
										localestr = "about-de.html";
										wv.loadUrl("file:///android_asset/" + localestr);
									} else if ("ja".equals(getString(R.string.assets_locale))) {
										localestr = "about-ja.html";
										wv.loadUrl("file:///android_asset/" + localestr);
									} else if ("ko".equals(getString(R.string.assets_locale))) {
										localestr = "about-ko.html";
										wv.loadUrl("file:///android_asset/" + localestr);
									} else if ("zh-rCN".equals(getString(R.string.assets_locale))) {
										localestr = "about-zh-rCN.html";
										wv.loadUrl("file:///android_asset/" + localestr);
									} else if ("zh-rTW".equals(getString(R.string.assets_locale))) {
										localestr = "about-zh-rTW.html";
										wv.loadUrl("file:///android_asset/" + localestr);
									} else {
										wv.loadUrl("file:///android_asset/about-en.html");
									}

									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
											TechoLite.this);
									alertDialogBuilder.setView(wv);
									alertDialogBuilder.setTitle(getResources().getString(R.string.about));
									alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
									alertDialogBuilder.show();
									break;
								}
							}

						});
				ad = adb.create();
				ad.show();
			}
		} catch (NullPointerException npe) {
			tempattr5 = "0";
			isError = true;
			DialogHelper.showErrorMessageDialog(TechoLite.this,
					null,
					getResources().getString(R.string.err_database));
		}
	}

	/**
	 * Moves notes kept in the "SET" preferences into two database records, pages 0 and 1, and
	 * migrates settings from before version 182 into the app preferences.
	 */
	private void update() {
		c = java.util.Calendar.getInstance();
		cYear = c.get(java.util.Calendar.YEAR);
		cMonth = c.get(java.util.Calendar.MONTH);
		cDay = c.get(java.util.Calendar.DAY_OF_MONTH);
		// Builds updatedatestr as onResume does, since update() runs from onCreate before the
		// first onResume.
		String monthstr = cMonth < 10 ? "0" + cMonth : Integer.toString(cMonth);
		String daystr = cDay < 10 ? "0" + cDay : Integer.toString(cDay);
		updatedatestr = cYear + "-" + monthstr + "-" + daystr;

		SharedPreferences setDefault = getSharedPreferences("SET",
				MODE_PRIVATE);

		int versionint = setDefault.getInt("VERSION", 0);

		String content = setDefault.getString("CONTENT", "");
		String content2 = setDefault.getString("CONTENT2", "");

		String clearedcontent = setDefault.getString("CLEAREDCONTENT", "");
		String clearedcontent2 = setDefault.getString("CLEAREDCONTENT2", "");

		int colorint1 = setDefault.getInt("COLOR", 0);
		int colorint2 = setDefault.getInt("COLOR2", 0);
		int clearint1 = setDefault.getInt("CLEAR", 0);
		int clearint2 = setDefault.getInt("CLEAR2", 0);

		SharedPreferences setPref = getSharedPreferences(
				"org.fenrinix.techolite_preferences", MODE_PRIVATE);

		// Settings stored before version 182 are copied once; VERSION is then set to 182, so this
		// block does not run again.
		if (versionint < 182) {
			if (setDefault.getInt("ISSHORTCUTON", 0) == 1) {
				isshortcuton = true;
			}

			SharedPreferences.Editor editor = setPref.edit();
			//カラーテーマ設定
			editor.putInt("COLORTHEME1", colorint1);
			editor.putInt("COLORTHEME2", colorint2);
			//フォントサイズ設定
			editor.putString("FONTSIZE", "20");
			//ショートカット表示設定
			editor.putBoolean("ISSHORTCUTON", isshortcuton);
			//ショートカット詳細表示設定
			editor.putBoolean("ISDISPPREVIEW", isdisplaypreviewinshortcut);
			//自動バックアップ設定
			editor.putBoolean("AUTOBACKUP", true);

			editor.apply();

			editor = setDefault.edit();

			editor.putInt("VERSION", 182);

			editor.apply();
		}

		isshortcuton = setPref.getBoolean("ISSHORTCUTON", false);
		isdisplaypreviewinshortcut = setPref.getBoolean("ISDISPPREVIEW", false);

		// The first record gets CONTENT with its cleared text, the first color theme and the first
		// clear flag.
		tldb.addRecord(0, //
				0, //
				0, //
				0, //
				0, //
				0, //
				content, //
				clearedcontent, //
				"", //
				"", //
				"0", //
				"0", //
				setPref.getString("FONTSIZE", "20"), //
				Integer.toString(setPref.getInt("COLORTHEME1", 0)), //
				"0", //
				Integer.toString(clearint1), //
				"0", //
				"", //
				"", //
				"", //
				"", //
				updatedatestr, //
				updatedatestr //
				);

		// The second record gets CONTENT2 with its cleared text, the second color theme,
		// defaulting to 1, and the second clear flag.
		tldb.addRecord(0, //
				1, //
				0, //
				0, //
				0, //
				0, //
				content2, //
				clearedcontent2, //
				"", //
				"", //
				"0", //
				"0", //
				setPref.getString("FONTSIZE", "20"), //
				Integer.toString(setPref.getInt("COLORTHEME2", 1)), //
				"0", //
				Integer.toString(clearint2), //
				"0", //
				"", //
				"", //
				"", //
				"", //
				updatedatestr, //
				updatedatestr //
				);

		writeStringToFile("/data/data/org.fenrinix.techolite/updated.dat", "240a");
	}

	/**
	 * Asks for a name of up to 50 characters and copies the database to
	 * Android/data/org.fenrinix.techolite and backups/TechoNote. An empty name or cancel shows
	 * the abort message.
	 */
	private void backupDB() {
		final EditText editText = new EditText(this);
		String[] datestr = updatedatestr.split("-");
		int cYear = Integer.parseInt(datestr[0]);
		int cMonth = Integer.parseInt(datestr[1]);
		int cDay = Integer.parseInt(datestr[2]);

		// The default name uses the month plus 1, day and year, unpadded.
		editText.setText("Techo"
				+ "_backup_"
				+ (cMonth + 1) + "-" + cDay + "-" + cYear);

		editText.setFocusable(true);
		editText.setSingleLine();

		editText.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(50)
		});

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!editText.getText().toString().equals("") && which == DialogInterface.BUTTON_POSITIVE) {
					String sdcardstatus = Environment.getExternalStorageState();
					final String sdpath = Environment.getExternalStorageDirectory().getPath();

					if (sdcardstatus.equalsIgnoreCase("mounted")) {
						File file = new File(sdpath + "/backups/TechoNote");
						if (!file.exists()) {
							file.mkdirs();
						}

						File file2 = new File(sdpath + "/Android/data/org.fenrinix.techolite");
						if (!file2.exists()) {
							file2.mkdirs();
						}

						// Only the backups/TechoNote copy is checked for an existing name; an
						// existing one needs confirmation to overwrite.
						if (!(new File(sdpath + "/backups/TechoNote/" +
								editText
										.getText()
										.toString() + ".bak")
						.exists()))
						{
							copyFile("/data/data/org.fenrinix.techolite/databases/techolite.db", sdpath
									+ "/Android/data/org.fenrinix.techolite/"
									+ editText.getText()
											.toString() + ".bak");

							// copyFile reports no errors, so success is judged by its result.
							if (!copyFile("/data/data/org.fenrinix.techolite/databases/techolite.db", sdpath
									+ "/backups/TechoNote/"
									+ editText.getText()
											.toString() + ".bak"))
							{
								showDialog(TechoLite.this,
										getResources().getString(R.string.backup),
										getResources().getString(R.string.b_abort));
							} else {
								showDialog(TechoLite.this,
										getResources().getString(R.string.backup),
										getResources().getString(R.string.b_done));
							}
						} else {
							DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which1) {
									if (which1 == DialogInterface.BUTTON_POSITIVE) {
										copyFile("/data/data/org.fenrinix.techolite/databases/techolite.db", sdpath
												+ "/Android/data/org.fenrinix.techolite/"
												+ editText.getText().toString()
												+ ".bak");

										boolean copied = copyFile("/data/data/org.fenrinix.techolite/databases/techolite.db", sdpath
												+ "/backups/TechoNote/"
												+ editText.getText().toString()
												+ ".bak");

										showDialog(
												TechoLite.this,
												getResources().getString(R.string.backup),
												getResources().getString(copied ? R.string.b_done : R.string.b_abort));
									} else if (which1 == DialogInterface.BUTTON_NEGATIVE) {
										showDialog(
												TechoLite.this,
												getResources().getString(R.string.backup),
												getResources().getString(R.string.b_abort));
									}
								}
							};

							showYesNoDialog(TechoLite.this,
									getResources().getString(R.string.backup),
									getResources().getString(R.string.backup_confirm), clickListener1);

						}
					} else {
						Toast.makeText(TechoLite.this,
								getResources().getString(R.string.sdcarderror),
								Toast.LENGTH_LONG).show();
					}
				} else {
					showDialog(TechoLite.this,
							null,
							getResources().getString(R.string.export_abort));
				}
			}
		};

		showTextDialog(TechoLite.this,
				getResources().getString(R.string.please_input), editText, clickListener);
	}

	/**
	 * Copies the database to both backup folders as techo_archive_before plus the timestamp;
	 * without mounted storage nothing is copied, and copy results are not reported.
	 */
	private void backupOldDB(String timestamp) {
		String sdcardstatus = Environment.getExternalStorageState();
		final String sdpath = Environment.getExternalStorageDirectory().getPath();
		if (sdcardstatus.equalsIgnoreCase("mounted")) {
			File file = new File(sdpath + "/backups/TechoNote");
			if (!file.exists()) {
				file.mkdirs();
			}

			File file2 = new File(sdpath + "/Android/data/org.fenrinix.techolite");
			if (!file2.exists()) {
				file2.mkdirs();
			}

			copyFile("/data/data/org.fenrinix.techolite/databases/techolite.db",
					sdpath + "/Android/data/org.fenrinix.techolite/"
							+ "techo_archive_before" + "_" + timestamp + ".bak");

			copyFile("/data/data/org.fenrinix.techolite/databases/techolite.db",
					sdpath + "/backups/TechoNote/"
							+ "techo_archive_before" + "_" + timestamp + ".bak");
		}
	}
	
	/**
	 * Copies the database into both backup folders; btype 0 names it as a start backup, any other
	 * value as an end backup. Without mounted storage it only shows a toast.
	 */
	public void autoBackupDB(int btype)
	{
		String sdcardstatus = Environment.getExternalStorageState();
		final String sdpath = Environment.getExternalStorageDirectory().getPath();
		String timestamp = getCurrentTimeSuffix(techoAutoBackupFrequency);
		if (sdcardstatus.equalsIgnoreCase(
				"mounted")) {
			File file = new File(sdpath
					+ "/backups/TechoNote");
			if (!file.exists()) {
				file.mkdirs();
			}

			File file2 = new File(sdpath
					+ "/Android/data/org.fenrinix.techolite");
			if (!file2.exists()) {
				file2.mkdirs();
			}

			String filename;
			if (btype == 0) {
				filename = "techo_autobackup_start" + "_"
						+ timestamp + ".bak";
			} else {
				filename = "techo_autobackup_end" + "_"
						+ timestamp + ".bak";
			}

			copyFile("/data/data/org.fenrinix.techolite/databases/techolite.db",
					Environment.getExternalStorageDirectory().getPath()
							+ "/Android/data/org.fenrinix.techolite/"
							+ filename);

			copyFile("/data/data/org.fenrinix.techolite/databases/techolite.db",
					Environment.getExternalStorageDirectory().getPath()
							+ "/backups/TechoNote/"
							+ filename);
		} else {
			Toast.makeText(TechoLite.this,
					getResources().getString(R.string.sdcarderror),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the frequency setting to a date suffix: MINUTE yyyyMMddHHmm, HOUR yyyyMMddHH, DAY
	 * yyyyMMdd, MONTH yyyyMM. WEEK gives the week's year plus "W" and an unpadded week number,
	 * such as W7. Any other value returns an empty suffix, giving techo_autobackup_start_.bak.
	 */
	private String getCurrentTimeSuffix(String autoBackupFrequency)
	{
		Calendar ca;
		String timestamp = "";
		switch (autoBackupFrequency) {
			case "MINUTE":
				timestamp = new SimpleDateFormat("yyyyMMddHHmm").format(Calendar.getInstance().getTime());
				break;
			case "HOUR":
				timestamp = new SimpleDateFormat("yyyyMMddHH").format(Calendar.getInstance().getTime());
				break;
			case "DAY":
				timestamp = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
				break;
			case "WEEK":
				ca = Calendar.getInstance();
				ca.setTime(Calendar.getInstance().getTime());
				int weekOfYear = ca.get(Calendar.WEEK_OF_YEAR);
				// YYYY is the week-based year, matching WEEK_OF_YEAR, so a late December day that
				// falls in week 1 carries the following year.
				timestamp = new SimpleDateFormat("YYYY").format(Calendar.getInstance().getTime())
						+ "W" + weekOfYear;
				break;
			case "MONTH":
				timestamp = new SimpleDateFormat("yyyyMM").format(Calendar.getInstance().getTime());
				break;
		}

		return timestamp;
	}

	/**
	 * The editor finishes before the restore screen starts, so it is built again when reopened.
	 */
	public void restoreDB() {
		String sdcardstatus = Environment.getExternalStorageState();

		if (sdcardstatus.equalsIgnoreCase("mounted")) {
			Intent intent = new Intent(TechoLite.this, TechoLiteRestore.class);
			finish();
			startActivity(intent);
		} else {
			Toast.makeText(TechoLite.this,
					getResources().getString(R.string.sdcarderror),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Overwrites dst with the bytes of src and does nothing when src is absent. Errors are
	 * printed, not thrown; the result tells whether the copy went through. The running byte
	 * count goes to standard output for each chunk.
	 */
	public boolean copyFile(String src, String dst) {
		InputStream input = null;
		FileOutputStream output = null;
		try {
			if (new File(src).exists()) {
				input = new FileInputStream(src);
				output = new FileOutputStream(dst);

				// The copy moves 1444 bytes at a time: a 3000-byte file is read as 1444, 1444 and
				// 112 bytes, printing 1444, 2888 and 3000.
				byte[] buf = new byte[1444];
				int len;
				int sum = 0;

				while ((len = input.read(buf)) != -1) {
					sum += len;
					System.out.println(sum);
					output.write(buf, 0, len);
				}

				input.close();
				output.close();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (Exception e1) {
			}
		}
		return false;
	}

	/**
	 * Opens a mail app with the page text as body and a subject of "[TECHO]" plus month/day and
	 * time; the month is one-based and the hour and minute are padded, so 9:05 shows as "09:05".
	 */
	private void mailTo() {
		isNotFinishWhenLeave = true;
		// Marks the page changed so the save that follows stamps today's date.
		isEditTextChanged = true;

		Calendar cal = Calendar.getInstance();

		String month = Integer.toString(cal.get(Calendar.MONTH) + 1);
		String date = Integer.toString(cal.get(Calendar.DATE));
		String hour = cal.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + cal.get(Calendar.HOUR_OF_DAY) : Integer
				.toString(cal.get(Calendar.HOUR_OF_DAY));
		String min = cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : Integer.toString(cal
				.get(Calendar.MINUTE));

		try {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.SENDTO");
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT,
					"[TECHO]" + month + "/" + date + " " + hour + ":" + min);
			intent.putExtra(Intent.EXTRA_TEXT,
					TechoAdapter.getView(currentnumber).getText().toString());
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(TechoLite.this,
					getResources().getString(R.string.err_nomailapp),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Year to second as 14 digits, used to keep archive names apart.
	 */
	private String getTimestamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
	}

	/**
	 * Loads each newly selected page, recolors the arrow while the panel is closed, and saves the
	 * old page once per scroll gesture.
	 */
	public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private boolean isScrolling = false;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			// Selecting the blank trailing page makes updateTecho create its record.
			updateTecho(position);
			if (!optionswitcherstate) {
				setCurrentArrowColor(position);
			}
			isScrolling = false;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Saves the current note once per gesture, on the first drag or settle event. SETTLING
			// also arrives without a drag when the page changes by smooth scroll, for example from
			// the seek bar. onPageSelected, or IDLE when the page stays, clears isScrolling for the
			// next gesture.
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				if (!isScrolling) {
					if (isEditTextChanged
							|| (!tempContents.equals(TechoAdapter.getView(currentnumber).getText().toString()))
							|| (TechoAdapter.getView(currentnumber).getSelectionStart() != tempSelectionStart)) {
						saveTechoS(currentnumber);
					}
					isScrolling = true;
				}
			} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
				if (!isScrolling) {
					if (isEditTextChanged
							|| (!tempContents.equals(TechoAdapter.getView(currentnumber).getText().toString()))
							|| (TechoAdapter.getView(currentnumber).getSelectionStart() != tempSelectionStart)) {
						Log.d("TECHOLITE", "saveTechoS in onPageScrollStateChanged");
						saveTechoS(currentnumber);
					}
					isScrolling = true;
				}
			} else if (state == ViewPager.SCROLL_STATE_IDLE) {
				isScrolling = false;
			}
		}
	}

	/**
	 * Holds one ScrollView, wrapping a TechoEditText, per page; refreshViewArrayList rebuilds the
	 * whole list from the database.
	 */
	private class TechoPagerAdapter extends PagerAdapter {
		private ArrayList<ScrollView> views = new ArrayList<ScrollView>();

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages, so the
			// views from the rebuilt list are shown.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = views.get(position);

			// A view can have only one parent, so it is detached from a previous container before
			// it is added.
			ViewGroup viewGroup = (ViewGroup) v.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(views.get(position));
			}
			container.addView(v);

			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// refreshViewArrayList has already replaced the list, so the page to remove is the one
			// the pager hands in, not views.get(position).
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return views.size();
		}

		public int addView(ScrollView item) {
			return addView(item, views.size());
		}

		public int addView(ScrollView item, int position) {
			views.add(position, item);
			return position;
		}

		public int removeView(ViewPager pager, TechoEditText item) {
			return removeView(pager, views.indexOf(item));
		}

		/**
		 * Detaches the adapter while the list shrinks and attaches it again, so the pager
		 * recreates its pages from the new list.
		 */
		public int removeView(ViewPager pager, int position) {
			pager.setAdapter(null);
			views.remove(position);
			pager.setAdapter(this);

			return position;
		}

		/**
		 * Child 0 of each page's ScrollView is its TechoEditText; a position outside the list
		 * throws.
		 */
		public TechoEditText getView(int position) {
			return (TechoEditText) views.get(position).getChildAt(0);
		}

		/**
		 * Pages 0 to count come from the database and page count plus one is blank, so count plus
		 * two pages are built.
		 */
		public void refreshViewArrayList() {
			View pageview;
			ScrollView et_sr;
			TechoEditText et;

			views.clear();

			int count = tldb.getTechoLiteCount(0);
			for (int i = 0; i < count + 2; i++) {
				// 各ページに表示するビューを生成
				LayoutInflater layInf = LayoutInflater.from(cxt);
				pageview = layInf.inflate(R.layout.theedittext, null);

				// take the scroll view and the edit text out of the page view
				et_sr = (ScrollView) pageview.findViewById(R.id.etScrollView);
				et_sr.setSmoothScrollingEnabled(true);

				et = (TechoEditText) pageview.findViewById(R.id.et);

				// The blank page takes a fresh color index for each rebuild, held in
				// tempRandomcolor for updateTecho.
				if (i == count + 1) {
					if (israndomcolor) {
						Random random = new Random();
						tempRandomcolor = Integer.toString(Math.abs(random.nextInt()) % 25);
					} else {
						tempRandomcolor = Integer.toString(defaultcolor);
					}

					int bgcolor = bgcolors.getColor(Integer.parseInt(tempRandomcolor), 0);
					int linecolor = linecolors.getColor(Integer.parseInt(tempRandomcolor), 0);
					int fontcolor = fontcolors.getColor(Integer.parseInt(tempRandomcolor), 0);

					et.setText("");
					et.setTextSize(fontsize);
					et.setTextColor(fontcolor);
					et.setPaintColor(linecolor);
					et.setBackgroundColor(bgcolor);
					et.setHintTextColor(linecolor);
					et.setAutoLinkMask(Linkify.ALL);
					if (!isEditTextFullScreenInLandscape) {
						et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					}
					et.setSelection(0);
				} else {
					tlr = tldb.readRecord(i, 0);

					// A missing field shows the warning, but the parses below still throw on a
					// null value.
					if (tlr.attr3 == null || tlr.attr6 == null || tlr.content1 == null) {
						Toast.makeText(TechoLite.this, "Critical error occurred. Please contact us via email. If it is possible, please attach the auto-backup file in the email.", Toast.LENGTH_LONG).show();
					}

					int bgcolor = bgcolors.getColor(Integer.parseInt(tlr.attr3), 0);
					int linecolor = linecolors.getColor(Integer.parseInt(tlr.attr3), 0);
					int fontcolor = fontcolors.getColor(Integer.parseInt(tlr.attr3), 0);

					et.setText(tlr.content1);
					et.setTextSize(fontsize);
					et.setTextColor(fontcolor);
					et.setPaintColor(linecolor);
					et.setBackgroundColor(bgcolor);
					et.setHintTextColor(linecolor);
					et.setAutoLinkMask(Linkify.ALL);
					if (!isEditTextFullScreenInLandscape) {
						et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					}

					// Swipe mode removes the key listener, so these pages cannot be edited; the
					// blank page keeps its listener.
					if (isSwipeMode) {
						et.setKeyListener(null);
					}

					// The stored cursor is kept in range: a negative value gives 0, and 50 with a
					// 12-character text gives 12.
					if (Integer.parseInt(tlr.attr6) < 0) {
						et.setSelection(0);
					} else if (Integer.parseInt(tlr.attr6) > tlr.content1.length()) {
						et.setSelection(tlr.content1.length());
					} else {
						et.setSelection(Integer.parseInt(tlr.attr6));
					}
				}
				addView(et_sr);
			}
		}
	}

	/**
	 * Shows a toast when write access to external storage is not granted; it requests nothing, and
	 * callers go on either way.
	 */
	private void checkExternalStoragePermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(this, getResources().getString(R.string.permission_external_denied), Toast.LENGTH_SHORT).show();
		}
	}
}
