/*
 * Lets the user browse external storage, pick a text file and import its whole text as one new
 * database record. A directory tap goes through browseTo and fill, which rebuild the list and keep
 * the stack of visited folders. A file tap copies the file's first bytes to a private temp file,
 * guesses their encoding and opens a dialog that previews the decoded text, with a spinner to pick
 * another charset. OK then decodes the whole original file with the chosen charset on a worker
 * thread, stores it and returns to TechoLite. The database is opened on each onResume and closed
 * on each onPause.
 */
package org.fenrinix.techolite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Objects;
import java.util.Random;
import java.util.Stack;

/**
 * 【テクスト取り込み画面 - メイン】
 */
public class TechoImporter extends Activity implements View.OnClickListener {
	// カレンダー類
	private Calendar c;
	/**
	 * Set from the current date in onResume and used only to build updatedatestr.
	 */
	private int cYear;		// 年
	private int cMonth;		// 月
	private int cDay;		// 日
	
	/**
	 * Read from the app's default preference file; when true, each import picks a random colour
	 * instead of defaultColor.
	 */
	private boolean isRandomColor;
	private boolean optionswitcherstate;
	/**
	 * Restored from the CURRENT preferences in onResume and written back after an import; of
	 * these, only currentnumber is changed in between.
	 */
	private int currentnumber,currentnotebooknumber,currentpagenumber,currentline,currentcolumn,defaultColor;
	/**
	 * Passed as the last two addRecord arguments of every import.
	 */
	String updatedatestr;

	// 処理中ダイアログ
	private ProgressDialog progressDialog;
			
	/**
	 * Computed once when the class loads; fill compares the current folder against it to decide
	 * whether to offer a parent entry.
	 */
	private static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static final TXTFilter TXT_FILTER = new TXTFilter();
	
	private FileItemAdapter fia;
	private TextView currentDirView;
	/**
	 * Backing list of fia; fill clears and refills this same list so the adapter keeps seeing it.
	 */
	private ArrayList<FileItem> files;
	private FileItem selectedItem;
	private FileItem currentDir;
	private ListView fileListView;
	/**
	 * Folders visited, with the one on screen at the top; browseTo pushes and onBackPressed pops.
	 */
	private Stack<FileItem> viewHistory;
	
	//文字コード陣
	private TextView preview,title;
	/**
	 * Shared between the file-tap handler, the spinner listener and the OK thread: temp is the
	 * preview text, curencode the charset used for the final import, autoencode and autotemp the
	 * detected charset and its full decoded text.
	 */
	private String temp,curencode,autoencode,autotemp;
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	private Button OkButton;
	private AlertDialog.Builder adb;
	private AlertDialog ad;
	private LayoutInflater inflater;
	private View layout;

	// TechoLite-DB
	private TechoLiteDatabase tldb;
	private TechoLiteRecord tlr;

	/**
	 * Spinner labels; each position must match the same case number in the spinner switch, e.g.
	 * position 12 is UTF-8, so inserting a label means renumbering every later case.
	 */
	final String[] charas = new String[] {
			"Auto",
			"日本語(Shift_JIS)","日本語(EUC-JP)","日本語(ISO-2022-JP)",
			"中文(GBK)","中文(BIG5)","中文(GB18030)","中文(GB2312)","香港中文(BIG5-HKSCS)",
			"한국어(EUC-KR)","한국어(ISO-2022-KR)",
			"ภาษาไทย(TIS-620)",
			"Unicode(UTF-8)","Unicode(UTF-7)","UTF-16LE","UTF-16BE","UTF-32LE","UTF-32BE",
			"East Europe(Windows-1250)","Кирилл(Windows-1251)",
			"West Europe(Windows-1252）","Ελληνικά(Windows-1253)",
			"Türkçe(Windows-1254)","Hebrew‎(Windows-1255)",
			"Arabia(Windows-1256)","Windows-1257",
			"West Europe(ISO-8859-1)","East Europe(ISO-8859-2)",
			"North Europe(ISO-8859-3)","South Europe(ISO-8859-4)","Кирилл(ISO-8859-5)",
			"Arabia(ISO-8859-6)","Ελληνικά(ISO-8859-7)","Hebrew(ISO-8859-8)",
			"Türkçe(ISO-8859-9)",
			"ISO-8859-10","ISO-8859-11","ISO-8859-13","ISO-8859-14","ISO-8859-15","ISO-8859-16",
			"US-ASCII"
		};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.techoimporter);
	}

	public void onResume() {
		super.onResume();

		// A fresh database object on every resume, paired with the close in onPause.
		tldb = new TechoLiteDatabase(getApplicationContext());

		// カレンダーの初期化
		// - 年
		// - 月
		// - 日
		c = Calendar.getInstance();
		cYear = c.get(Calendar.YEAR);
		cMonth = c.get(Calendar.MONTH);
		cDay = c.get(Calendar.DAY_OF_MONTH);
				
		String monthstr = Integer.toString(cMonth),daystr = Integer.toString(cDay);
				
		// Pads single digits to two, so a day of 7 becomes "07" and the string keeps a fixed
		// width.
		if(cMonth<10)
			monthstr = "0" + cMonth;
		if(cDay<10)
			daystr = "0" + cDay;

		updatedatestr = cYear+"-"+monthstr+"-"+daystr;

		// Navigation state saved by other screens; an import writes it back with only the record
		// count updated.
		SharedPreferences prefs = getSharedPreferences("CURRENT" , MODE_PRIVATE);
		currentnotebooknumber = prefs.getInt("CURRENTNOTEBOOKNUMBER" , 0);
		currentpagenumber = prefs.getInt("CURRENTPAGENUMBER" , 0);
		currentline = prefs.getInt("CURRENTLINE" , 0);
		currentcolumn = prefs.getInt("CURRENTCOLUMN" , 0);
		currentnumber = prefs.getInt("CURRENTNUMBER" , 0);
		optionswitcherstate = prefs.getBoolean("CURRENTOPTIONSTATE" , false);
		
		SharedPreferences mPrefs = getSharedPreferences("org.fenrinix.techolite_preferences" , MODE_PRIVATE);
		defaultColor = mPrefs.getInt("DEFAULTCOLOR", 0);
		isRandomColor = mPrefs.getBoolean("ISRANDOMCOLOR", false);

		// This is the same storage check used in browseTo and onBackPressed. It returns after
		// finish(), so the setup below does not run.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, getResources().getString(R.string.sdcarderror) , Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, TechoLite.class));
			finish();
			return;
		}
		currentDirView = (TextView) findViewById(R.id.currentDir);
		fileListView = (ListView) findViewById(R.id.fileListView);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Kept in a field because the OK thread later reads this item's path to import the
				// full file.
				selectedItem = files.get(position);
				if (selectedItem.getFile().isDirectory()) {
					browseTo(selectedItem);
				} else {
					// Only the head of the file is copied; detection and the spinner previews
					// decode this temp copy, not the original.
					copyFile(selectedItem.getFile().getAbsolutePath(),"/data/data/org.fenrinix.techolite/temp.txt");
					
					//自動で文字コードを検出
					curencode = EncodingDetector.getFileCharacterEncoding("/data/data/org.fenrinix.techolite/temp.txt");
					
					// Kept so that choosing "Auto" in the spinner can return to the detected
					// charset.
					autoencode = curencode;
					temp = getStringFromFile(curencode,"/data/data/org.fenrinix.techolite/temp.txt");
					// Holds the untrimmed decode of the head, so "Auto" can restore it even after
					// temp has been cut.
					autotemp = temp;

					// A text of 150 characters loses its last five here and is cut again to its
					// first 99 further down before it is shown.
					if(temp != null && temp.length()>100)
						temp = temp.substring(0,temp.length()-5);
					
					inflater = LayoutInflater.from(TechoImporter.this);
					layout = inflater.inflate(R.layout.charaselect, (ViewGroup)findViewById(R.id.linearLayout1));
					preview = (TextView)layout.findViewById(R.id.textView1);
					title = (TextView)layout.findViewById(R.id.textView);
					title.setText(getResources().getString(R.string.selectencoding));
					spinner = (Spinner) layout.findViewById(R.id.spinner1);
					adapter = new ArrayAdapter<String>(TechoImporter.this,android.R.layout.simple_spinner_item);
					
					// Labels are added in array order, so spinner positions equal charas indexes.
					for (int i = 0; i < charas.length; i++) {
						adapter.add(charas[i]);
					}

					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							Spinner spinner = (Spinner) parent;
							int intItem = spinner.getSelectedItemPosition();

							// Every case re-reads the temp copy with a fixed charset name; an
							// unsupported name makes getStringFromFile return null, so the preview
							// shows nothing.
							switch(intItem) {
								// No re-read: the detected text and charset saved when the file
								// was tapped are reused.
								case 0:
									temp = autotemp;
									curencode = autoencode;
									break;
								case 1:
									temp = getStringFromFile("Shift_JIS","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "Shift_JIS";
									break;
								case 2:
									temp = getStringFromFile("EUC-JP","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "EUC-JP";
									break;
								case 3:
									temp = getStringFromFile("ISO-2022-JP","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-2022-JP";
									break;
								case 4:
									temp = getStringFromFile("GBK","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "GBK";
									break;
								case 5:
									temp = getStringFromFile("BIG5","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "BIG5";
									break;
								case 6:
									temp = getStringFromFile("GB18030","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "GB18030";
									break;
								case 7:
									temp = getStringFromFile("GB2312","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "GB2312";
									break;
								case 8:
									temp = getStringFromFile("BIG5-HKSCS","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "BIG5-HKSCS";
									break;
								case 9:
									temp = getStringFromFile("EUC-KR","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "EUC-KR";
									break;
								case 10:
									temp = getStringFromFile("ISO-2022-KR","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-2022-KR";
									break;
								case 11:
									temp = getStringFromFile("TIS-620","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "TIS-620";
									break;
								case 12:
									temp = getStringFromFile("UTF-8","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "UTF-8";
									break;
								case 13:
									temp = getStringFromFile("UTF-7","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "UTF-7";
									break;
								case 14:
									temp = getStringFromFile("UTF-16LE","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "UTF-16LE";
									break;
								case 15:
									temp = getStringFromFile("UTF-16BE","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "UTF-16BE";
									break;
								case 16:
									temp = getStringFromFile("UTF-32LE","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "UTF-32LE";
									break;
								case 17:
									temp = getStringFromFile("UTF-32BE","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "UTF-32BE";
									break;
								case 18:
									temp = getStringFromFile("Windows-1250","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "Windows-1250";
									break;
								case 19:
									temp = getStringFromFile("Windows-1251","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "Windows-1251";
									break;
								case 20:
									temp = getStringFromFile("Windows-1252","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "Windows-1252";
									break;
								case 21:
									temp = getStringFromFile("Windows-1253","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "Windows-1253";
									break;
								case 22:
									temp = getStringFromFile("Windows-1254","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "Windows-1254";
									break;
								case 23:
									temp = getStringFromFile("Windows-1255","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "Windows-1255";
									break;
								case 24:
									temp = getStringFromFile("Windows-1256","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "Windows-1256";
									break;
								case 25:
									temp = getStringFromFile("Windows-1257","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "Windows-1257";
									break;
								case 26:
									temp = getStringFromFile("ISO-8859-1","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-1";
									break;
								case 27:
									temp = getStringFromFile("ISO-8859-2","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-2";
									break;
								case 28:
									temp = getStringFromFile("ISO-8859-3","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-3";
									break;
								case 29:
									temp = getStringFromFile("ISO-8859-4","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-4";
									break;
								case 30:
									temp = getStringFromFile("ISO-8859-5","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-5";
									break;
								case 31:
									temp = getStringFromFile("ISO-8859-6","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-6";
									break;
								case 32:
									temp = getStringFromFile("ISO-8859-7","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-7";
									break;
								case 33:
									temp = getStringFromFile("ISO-8859-8","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-8";
									break;
								case 34:
									temp = getStringFromFile("ISO-8859-9","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-9";
									break;
								case 35:
									temp = getStringFromFile("ISO-8859-10","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-10";
									break;
								case 36:
									temp = getStringFromFile("ISO-8859-11","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-11";
									break;
								case 37:
									temp = getStringFromFile("ISO-8859-13","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-13";
									break;
								case 38:
									temp = getStringFromFile("ISO-8859-14","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-14";
									break;
								case 39:
									temp = getStringFromFile("ISO-8859-15","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-15";
									break;
								case 40:
									temp = getStringFromFile("ISO-8859-16","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "ISO-8859-16";
									break;
								case 41:
									temp = getStringFromFile("US-ASCII","/data/data/org.fenrinix.techolite/temp.txt");
									curencode = "US-ASCII";
									break;
								default:
									break;
							}

						// Texts over 100 characters are cut to their first 99; shorter ones are
						// shown whole.
						if(temp != null && temp.length()>100)
							temp = temp.substring(0,99);
							// Runs for every selection, whether or not the text was cut.
							preview.setText(temp);
						}

						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
					
					// Same cut as in the spinner listener, applied to the text shown when the
					// dialog first opens.
					if(temp != null && temp.length()>100)
							temp = temp.substring(0,99);
					preview.setText(temp);

					OkButton = (Button)layout.findViewById(R.id.button1);
					OkButton.setOnClickListener(TechoImporter.this);
					// This listener replaces the one set just above, so a tap runs only this
					// import.
					OkButton.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							// The progress dialog is dismissed at the end of the worker thread,
							// after success or failure.
							progressDialog = ProgressDialog.show(TechoImporter.this,
							"" , getResources().getString(R.string.waiting));

							new Thread() {
								public void run() {
									try {
										String colorstr = "";

										// The absolute value of a random int reduced modulo 25 is
										// turned into the colour string.
										if(isRandomColor)
											colorstr = Integer.toString(Math.abs(new Random().nextInt()) % 25);
										else
											colorstr = Integer.toString(defaultColor);

										// The whole original file, not the temp head, is decoded
										// with curencode; a null result makes requireNonNull
										// throw, which lands in the catch and shows the abort
										// toast. The second argument is one past
										// getTechoLiteMaxPagenumber(0), so a maximum of 7 gives 8.
										tldb.addRecord(
											0,tldb.getTechoLiteMaxPagenumber(0)+1,
											0,0,0,0,
											Objects.requireNonNull(getStringFromFile(curencode,selectedItem.getFile().getAbsolutePath())),
											"","","",
											"0","0","20",
											colorstr,
											"0","0","0","","","","",updatedatestr,updatedatestr
										);
									
										// Refreshes the saved count for the current notebook after
										// the insert.
										currentnumber = tldb.getTechoLiteCount(currentnotebooknumber);
						
										SharedPreferences prefs = getSharedPreferences("CURRENT" , MODE_PRIVATE);
										SharedPreferences.Editor editor = prefs.edit();
										editor.putInt("CURRENTNOTEBOOKNUMBER" , currentnotebooknumber);
										editor.putInt("CURRENTPAGENUMBER" , currentpagenumber);
										editor.putInt("CURRENTLINE" , currentline);
										editor.putInt("CURRENTCOLUMN",currentcolumn);
										editor.putInt("CURRENTNUMBER" , currentnumber);
										editor.putBoolean("CURRENTOPTIONSTATE" , optionswitcherstate);
										// commit writes synchronously, so the values are stored
										// before TechoLite starts and reads them.
										editor.commit();

										ad.dismiss();
										Intent intent = new Intent(TechoImporter.this, TechoLite.class);
										startActivity(intent);
										finish();
									} catch(Exception e) {
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(TechoImporter.this, getResources().getString(R.string.export_abort), Toast.LENGTH_LONG).show();
											}
										});
									}
									// Runs whether or not the import threw, so the waiting dialog
									// is always closed. A text that cannot be decoded or stored
									// shows the abort message.
									progressDialog.dismiss();
								}
							}.start();
						}
					});
					adb = new AlertDialog.Builder(TechoImporter.this);
					adb.setView(layout);
					ad = adb.create();
					ad.show();
				}
			}
		});
		// The adapter must be bound to files before browseTo, since fill calls
		// notifyDataSetChanged on it.
		files = new ArrayList<FileItem>();
		currentDir = new FileItem(Environment.getExternalStorageDirectory());
		fia = new FileItemAdapter(this, R.layout.file_item, files);
		fileListView.setAdapter(fia);
		viewHistory = new Stack<FileItem>();
		// Starts at the storage root; this first push leaves the history with one entry, which
		// onBackPressed treats as the top level.
		browseTo(currentDir);
	}

	public void onPause() {
		super.onPause();

		// The database opened in onResume is closed on every pause.
		tldb.closeDB();
	}

	/**
	 * Leaving by the home button closes this screen, so returning starts from TechoLite rather
	 * than mid-import.
	 */
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		finish();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onBackPressed() {
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, getResources().getString(R.string.sdcarderror), Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, TechoLite.class));
			finish();
			return;
		}

		// The top is the folder on screen, so it is dropped and the one below is re-opened, and
		// browseTo pushes it again; history root, A, B becomes root, A. With one entry left, back
		// returns to TechoLite.
		if (viewHistory.size() > 1) {
			viewHistory.pop();
			browseTo(viewHistory.pop());
		} else {
			Intent intent = new Intent(this, TechoLite.class);
			startActivity(intent);
			finish();
		}
	}

	private void browseTo(FileItem fileItem) {
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, getResources().getString(R.string.sdcarderror), Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, TechoLite.class));
			finish();
			return;
		}

		if (fileItem.getFile().isDirectory()) {
			currentDir = fileItem;
			currentDirView.setText(fileItem.getFile().getAbsolutePath());
			// Tapping the parent entry goes up, so the current folder is popped instead of pushing
			// its parent; root, A, B becomes root, A while A's contents are listed.
			if (fileItem.getDisplayName().equals(getString(R.string.parentDir))) {
				viewHistory.pop();
			} else {
				viewHistory.push(fileItem);
			}
			// listFiles returns null when the folder cannot be read, and fill then shows an empty
			// list.
			fill(fileItem.getFile().listFiles(TXT_FILTER));
		}
	}

	private void fill(File[] dir) {
		files.clear();
		if (dir != null) {
			// Below the storage root a parent entry is added first, labelled with the parentDir
			// string that browseTo checks.
			if (!currentDir.getFile().getAbsolutePath().equals(EXTERNAL_STORAGE_PATH)) {
				files.add(new FileItem(currentDir.getFile().getParentFile()));
				files.get(0).setDisplayName(getString(R.string.parentDir));
			}
			for (File file : dir) {
				files.add(new FileItem(file));
			}
			// Ordering, including where the parent entry ends up, comes from FileItem's own
			// comparison.
			Collections.sort(files);
		}
		// Called even when dir is null, so the list view is cleared rather than left showing the
		// old folder.
		fia.notifyDataSetChanged();
	}

	/**
	 * Decodes a file with the named charset and returns its text, or null on any failure, such as
	 * a missing file or a charset name the platform does not know.
	 */
	private String getStringFromFile(String code,String filePath) {
		FileInputStream fis = null;
		try {
			StringBuffer strBuffer = new StringBuffer();
			
			fis = new FileInputStream(filePath);
			// An unknown charset name throws here, before any reading, and ends in the null return
			// below.
			InputStreamReader    isr = new InputStreamReader(fis, code);
			BufferedReader       br = new BufferedReader(isr);
			
			File file = new File(filePath);
			if(!file.exists()) {
				return null;
			}
			
			// Lines are joined with "\n" and each one gets a newline, so "a\r\nb" comes back as
			// "a\nb\n".
			while (br.ready ()) {
				String line = br.readLine () + "\n";
				strBuffer.append (line);
			}
			
			br.close();
			
			return strBuffer.toString();
			
		} catch(Exception e) {
			e.printStackTrace();
			try {
				if(fis != null) fis.close();
			} catch(Exception e1) {
			}
			return null;
		}
	}

	/**
	 * Handler for the button_ok view: shows, in a toast, the names of the .txt files in the folder
	 * on screen.
	 */
	public void onClick(View v) {
		// 現在のフォルダ内の.txtファイル名を一覧表示
		if(v.getId() == R.id.button_ok) {
			String str = "",n = "";
			File f = new File( currentDir.getFile().getAbsolutePath() );
			File files[] = f.listFiles();

			// Only regular files whose name ends in lowercase ".txt" are listed, each followed by
			// a newline.
			for(int i = 0;i<files.length;i++){
				if (files[i].isFile()){
					if(files[i].getName().endsWith(".txt")){
						str+=files[i].getName();
						n = "\n";
						str+=n;
					}
				}
			}
			
			Toast.makeText(this,str , Toast.LENGTH_LONG).show();
		}
	}

	// 文字コード判定用に先頭部分だけをコピー
	private void copyFile(String from, String to){
		InputStream is = null;
		FileOutputStream os = null;
		try{
			File file = new File(from);

			if(file.exists()){
				is = new FileInputStream(from);
				os = new FileOutputStream(to);
		        // One buffer of 1020 bytes bounds how much is copied for detection.
		        byte[] buf = new byte[1020];
		        int size = is.read(buf);
		        int i = 0;
		       
		        // i counts bytes written, so the loop stops once two or more bytes have been
		        // copied; a 5000-byte file whose first read returns 1020 bytes leaves just those
		        // 1020 in the temp file, and an empty file leaves an empty temp file.
		        while(size != -1 && i < 2){
		        	i+=size;
		        	os.write(buf,0,size);
		        	size = is.read(buf);
		        }
		        is.close();
		        os.close();
			}
		}catch(Exception e){
			try{
				if(is != null) is.close();
				if(os != null) os.close();
			}catch(Exception e1){
			}
			// No stale head of an earlier file is left for detection.
			new File(to).delete();
		}
	}
}
