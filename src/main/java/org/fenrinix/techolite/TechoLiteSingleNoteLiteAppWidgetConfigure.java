/*
 * Configures a single-note widget: the user taps an existing note of notebook 0 or types a new
 * one, and that note's text and colours reach TechoLiteSingleNoteLiteAppWidgetService through the
 * widget's remote adapter intent. onCreate sets a CANCELED result and reads the colour
 * preferences, the widget id and the two colour arrays. onResume re-inflates the layout, rebuilds
 * the note list with refreshList, and wires the list and the add button. Both paths end in
 * finishConfigure, which updates the widget and returns RESULT_OK with the widget id; editor text
 * survives recreation through temp_content and the saved-instance bundle.
 */
package org.fenrinix.techolite;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TechoLiteSingleNoteLiteAppWidgetConfigure extends Activity implements View.OnClickListener {
	private ListView techolitelistview;
	private EditText editText;

	/**
	 * One map per note with ITEMNAME, CREATEDATE and TEXTCOUNT strings, built by refreshList and
	 * read by ItemAdapter.getView.
	 */
	private List<Map<String, Object>> itemList;
	private TechoLiteDatabase database;
	private LayoutAnimationController controller;

	private TechoLiteRecord currentRecord;

	/**
	 * Parallel arrays indexed by the same colour number, taken from the defaultcolor preference or
	 * from a record's attr3; they are recycled in onDestroy.
	 */
	private TypedArray fontcolors;
	private TypedArray bgcolors;

	private int currentnumber;
	private int currentnotebooknumber;
	private int currentpagenumber;
	private int currentline;
	private int currentcolumn;

	private ItemAdapter itemListAdapter;

	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent has no extras, which makes onCreate
	 * finish.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Set only by onClick; until then it is null, and refreshList uses it as the fallback when a
	 * record's updatedate is null.
	 */
	String updatedatestr;
	private int editBackgroundColor;
	private int tvfontcolor;
	private int defaultcolor;
	private boolean israndomcolor;
	private int fontColor;
	private int backgroundColor;
	/**
	 * Editor text kept across pause and recreation; onResume writes it into the freshly inflated
	 * editor.
	 */
	private String temp_content = "";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.techolite_singlenotelite_appwidget_configure);
		database = new TechoLiteDatabase(getApplicationContext());
		// defaultcolor is an index into both colour arrays.
		SharedPreferences sharedPreferences = getSharedPreferences("org.fenrinix.techolite_preferences", MODE_PRIVATE);
		israndomcolor = sharedPreferences.getBoolean("ISRANDOMCOLOR", false);
		defaultcolor = sharedPreferences.getInt("DEFAULTCOLOR", 0);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing extra gives INVALID_APPWIDGET_ID, which finishes the activity below with
			// the CANCELED result already set.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// finish does not stop onCreate, so the colour arrays are still obtained and onDestroy can
		// recycle them.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		fontcolors = getResources().obtainTypedArray(R.array.font_color_values);
		bgcolors = getResources().obtainTypedArray(R.array.bg_color_values);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Row entrance animation: a fade in, a slide down from a fifth of the row's height above,
		// and a scale from 90% width and 40% height, each lasting 100 ms.
		AnimationSet setCreate = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		setCreate.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.2f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		setCreate.addAnimation(animation);
		animation = new ScaleAnimation(0.9f, 1.0f, 0.4f, 1.0f);
		animation.setDuration(100);
		setCreate.addAnimation(animation);
		// The delay is a fraction of the animation length, so each row starts 40 ms after the
		// previous one (0.4 × 100 ms).
		controller = new LayoutAnimationController(setCreate, 0.4f);

		// The layout is re-inflated on every resume, so editText is looked up again. temp_content
		// carries text typed before a pause into the new layout.
		setContentView(R.layout.techolite_singlenotelite_appwidget_configure);
		refreshList();
		techolitelistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The list position is used as the record index, matching the order in which
				// refreshList read records from 0 upward.
				currentRecord = database.readRecord(position, 0);
				// attr3 holds the colour number as text and picks both the font and the background
				// colour; parseInt throws if it is not numeric.
				fontColor = fontcolors.getColor(Integer.parseInt(currentRecord.attr3), 0);
				backgroundColor = bgcolors.getColor(Integer.parseInt(currentRecord.attr3), 0);
				finishConfigure(TechoLiteSingleNoteLiteAppWidgetConfigure.this, currentRecord.content1, fontColor, backgroundColor);
			}
		});
		// Items stay non-focusable so that row taps reach the listener; getView likewise turns off
		// focus on every child.
		techolitelistview.setItemsCanFocus(false);
		this.findViewById(R.id.techolite_singlenote_appwidget_configure_addbutton).setOnClickListener(this);
		this.editBackgroundColor = this.bgcolors.getColor(defaultcolor, 0);
		this.tvfontcolor = this.fontcolors.getColor(defaultcolor, 0);
		editText = (EditText) findViewById(R.id.techolite_singlenote_appwidget_configure_edittext);
		editText.setBackgroundColor(this.editBackgroundColor);
		editText.setTextColor(tvfontcolor);
		editText.setText(temp_content);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("NoteConf", "onSaveInstanceState");
		editText = (EditText) findViewById(R.id.techolite_singlenote_appwidget_configure_edittext);
		// temp_content is set here too, because onResume reads it rather than the bundle.
		temp_content = editText.getText().toString();

		outState.putString("TEMP_CONTENT", editText.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d("NoteConf", "onRestoreInstanceState");
		editText = (EditText) findViewById(R.id.techolite_singlenote_appwidget_configure_edittext);
		temp_content = savedInstanceState.getString("TEMP_CONTENT", "");
		// This runs between onStart and onResume, so onResume re-inflates the layout and restores
		// the text from temp_content.
		editText.setText(savedInstanceState.getString("TEMP_CONTENT", ""));
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		this.database.closeDB();
		fontcolors.recycle();
		bgcolors.recycle();
		super.onDestroy();
	}

	private void refreshList() {
		techolitelistview = (ListView) findViewById(R.id.techolite_singlenotelite_appwidget_configure_listview);
		String substring;
		itemList = new ArrayList<Map<String, Object>>();
		// Reads count + 1 records, indices 0 through getTechoLiteCount(0), all from notebook 0.
		for (int i = 0; i < database.getTechoLiteCount(0) + 1; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			currentRecord = database.readRecord(i, 0);
			if (currentRecord.content1.equals("")) {
				item.put("ITEMNAME", getString(R.string.nocontent));
			} else {
				// Longer contents are cut for the row title: a 45-character note shows characters
				// 0 to 29, while TEXTCOUNT still reports 45.
				if (currentRecord.content1.length() < 30) {
					item.put("ITEMNAME", currentRecord.content1);
				} else {
					substring = currentRecord.content1.substring(0, 30);
					item.put("ITEMNAME", substring);
				}
			}
			// An empty updatedate falls back to the creation date. A null one makes equals throw
			// and falls back to updatedatestr, which is null until a note is added, so the text
			// after the _ reads null and getView shows -.
			try {
				if (currentRecord.updatedate.equals("")) {
					currentRecord.updatedate = currentRecord.createdate;
				}
			} catch (NullPointerException no) {
				currentRecord.updatedate = updatedatestr;
			}
			// The creation and update dates are joined with "_" and split apart again in getView.
			// Each date is in year-month-day form separated by "-", with a zero-based month.
			item.put("CREATEDATE", currentRecord.createdate + "_" + currentRecord.updatedate);
			item.put("TEXTCOUNT", Integer.toString(currentRecord.content1.length()));
			itemList.add(item);
		}
		itemListAdapter = new ItemAdapter(this, itemList);
		techolitelistview.setAdapter(itemListAdapter);
		// controller is built in onResume before refreshList runs, so the animation is in place
		// before the list lays out.
		techolitelistview.setLayoutAnimation(controller);
	}

	private void finishConfigure(Context context, String content, int fontcolor, int backgroundcolor) {

		// It is the responsibility of the configuration activity to update the app widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// Make an intent to set the content service
		Intent intent = new Intent(context, TechoLiteSingleNoteLiteAppWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		intent.putExtra("CONTENT", content);
		intent.putExtra("FONTCOLOR", fontcolor);
		intent.putExtra("BACKGROUNDCOLOR", backgroundcolor);
		// Intent comparison ignores extras, so the intent's own URI is set as its data; this keeps
		// each widget's adapter intent, and thus its service factory, separate.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

		// Build the widget layout
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.techolite_singlenotelite_appwidget);

		// Bind the remote adapter
		remoteViews.setRemoteAdapter(mAppWidgetId, R.id.techolite_singlenotelite_appwidget_listview, intent);

		appWidgetManager.updateAppWidget(mAppWidgetId, remoteViews);

		Log.d("SingleNoteConfigure", Integer.toString(mAppWidgetId));

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// RESULT_OK with the original id tells the host to keep the widget; any earlier exit
		// leaves the CANCELED result from onCreate.
		setResult(RESULT_OK, resultValue);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.techolite_singlenote_appwidget_configure_addbutton) {
			Calendar rightNow = Calendar.getInstance();
			// Calendar.MONTH is zero-based, hence the +1 for the shown date.
			String currentMonth = Integer.toString(rightNow.get(Calendar.MONTH) + 1);
			String currentDay = Integer.toString(rightNow.get(Calendar.DAY_OF_MONTH));

			String hour = "";
			String minute = "";
			String date = "";
			// Hour and minute are padded to two digits, but month and day are not: 9:05 becomes
			// 09:05, while 14:30 stays 14:30.
			if (rightNow.get(Calendar.HOUR_OF_DAY) < 10) {
				hour = "0" + rightNow.get(Calendar.HOUR_OF_DAY);
			} else {
				hour = Integer.toString(rightNow.get(Calendar.HOUR_OF_DAY));
			}
			if (rightNow.get(Calendar.MINUTE) < 10) {
				minute = "0" + rightNow.get(Calendar.MINUTE);
			} else {
				minute = Integer.toString(rightNow.get(Calendar.MINUTE));
			}
			date = currentMonth + "/" + currentDay + " " + hour + ":" + minute;
			// The year-month-day form is unpadded, which matches the split("-") and parseInt in
			// getView. The month is stored zero-based, as the rest of the app stores it.
			updatedatestr = rightNow.get(Calendar.YEAR) + "-" + rightNow.get(Calendar.MONTH) + "-" + currentDay;

			int randomcolor;
			if (israndomcolor) {
				Random random = new Random();
				// With random colours on, a random int is reduced modulo 25 to choose the colour
				// number.
				randomcolor = Math.abs(random.nextInt()) % 25;
			} else {
				randomcolor = defaultcolor;
			}

			editText = (EditText) findViewById(R.id.techolite_singlenote_appwidget_configure_edittext);
			// The new note goes into notebook 0 on the page after the highest one, with the text
			// the editor holds at this moment.
			database.addRecord(0, database.getTechoLiteMaxPagenumber(0) + 1, 0,
					0, 0, 0, editText.getText().toString(), "", date, "", "0", "0", "20", Integer.toString(randomcolor),
					"0", "0", "0", "", "", "", "", updatedatestr, updatedatestr);

			// The count is used as the read index, the same top index that refreshList reads, to
			// load the note just added.
			currentnumber = database.getTechoLiteCount(currentnotebooknumber);

			currentRecord = database.readRecord(currentnumber, 0);

			currentnotebooknumber = currentRecord.notebooknumber;
			currentpagenumber = currentRecord.pagenumber;
			currentline = currentRecord.coordinatex;
			currentcolumn = currentRecord.coordinatey;

			// The new note's position goes into the CURRENT preferences, the same file
			// TechoLiteRestore writes.
			SharedPreferences sharedPreferences = getSharedPreferences("CURRENT", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("CURRENTNOTEBOOKNUMBER", currentnotebooknumber);
			editor.putInt("CURRENTPAGENUMBER", currentpagenumber);
			editor.putInt("CURRENTLINE", currentline);
			editor.putInt("CURRENTCOLUMN", currentcolumn);
			editor.putInt("CURRENTNUMBER", currentnumber);
			editor.commit();
			// Colours come from the reread record's attr3, not from randomcolor directly.
			fontColor = fontcolors.getColor(Integer.parseInt(currentRecord.attr3), 0);
			backgroundColor = bgcolors.getColor(Integer.parseInt(currentRecord.attr3), 0);
			finishConfigure(TechoLiteSingleNoteLiteAppWidgetConfigure.this, currentRecord.content1, fontColor, backgroundColor);
		}
	}

	/**
	 * Shows itemList in techolitelistitemrow rows, reusing each row through a
	 * TechoLiteListViewHolder kept in the view's tag.
	 */
	public class ItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Map<String, Object>> itemList;

		public ItemAdapter(Context context, List<Map<String, Object>> itemList) {
			this.mInflater = LayoutInflater.from(context);
			this.itemList = itemList;
		}

		@Override
		public int getCount() {
			return this.itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TechoLiteListViewHolder techoLiteListViewHolder;
			String createdate;
			String updatedate;
			String textcount;
			if (convertView == null) {
				techoLiteListViewHolder = new TechoLiteListViewHolder();
				convertView = mInflater.inflate(R.layout.techolitelistitemrow, null);
				techoLiteListViewHolder.tagcolor = (ImageView) convertView.findViewById(R.id.tlliv1);
				techoLiteListViewHolder.itemname = (TextView) convertView.findViewById(R.id.tlltv1);
				techoLiteListViewHolder.deletebutton = (ImageButton) convertView.findViewById(R.id.tllib1);
				techoLiteListViewHolder.createdate = (TextView) convertView.findViewById(R.id.tlltv2);
				techoLiteListViewHolder.spliter = (ImageView) convertView.findViewById(R.id.tlliv2);
				convertView.setTag(techoLiteListViewHolder);
			} else {
				techoLiteListViewHolder = (TechoLiteListViewHolder) convertView.getTag();
			}
			techoLiteListViewHolder.tagcolor.setFocusable(false);
			techoLiteListViewHolder.tagcolor.setFocusableInTouchMode(false);
			techoLiteListViewHolder.itemname.setText((String) itemList.get(position).get("ITEMNAME"));
			techoLiteListViewHolder.itemname.setFocusable(false);
			techoLiteListViewHolder.itemname.setFocusableInTouchMode(false);
			if (itemList.get(position) != null) {
				createdate = (String) itemList.get(position).get("CREATEDATE");
				textcount = (String) itemList.get(position).get("TEXTCOUNT");
				// CREATEDATE splits on _ into the creation and update dates; without a second
				// part, the row shows -.
				String[] dateArray = createdate.split("_");
				createdate = dateArray[0];
				if (dateArray.length > 1) {
					updatedate = dateArray[1];
					if (createdate == null || createdate.equals("") || createdate.equals("null") || updatedate == null || updatedate.equals("") || updatedate.equals("null")) {
						techoLiteListViewHolder.createdate.setText("-");
					} else {
						// Each date splits on - into year, month and day, so both must have three
						// numeric parts, or the array reads and parseInt throw.
						String[] createdatearray = createdate.split("-");
						if (!(createdatearray[0].equals("null") || createdatearray[0] == null || createdatearray[0].equals(""))) {
							int createYear = Integer.parseInt(createdatearray[0]);
							int createMonth = Integer.parseInt(createdatearray[1]);
							int createDay = Integer.parseInt(createdatearray[2]);
							String[] updatedatearray = updatedate.split("-");
							int updateYear = Integer.parseInt(updatedatearray[0]);
							int updateMonth = Integer.parseInt(updatedatearray[1]);
							int updateDay = Integer.parseInt(updatedatearray[2]);
							// The dates are displayed as month-day-year for creation and update, the
							// zero-based month plus one, followed by the character count in brackets.
							techoLiteListViewHolder.createdate.setText((createMonth + 1) + "-" + createDay + "-" + createYear + " |  " + (updateMonth + 1) + "-" + updateDay + "-" + updateYear + "  [" + textcount + "]");
						}
					}
				} else {
					techoLiteListViewHolder.createdate.setText("-");
				}
			}
			// The delete button is hidden in this chooser and, like the other children, made
			// non-focusable so that taps go to the row.
			techoLiteListViewHolder.deletebutton.setVisibility(View.INVISIBLE);
			techoLiteListViewHolder.deletebutton.setFocusable(false);
			techoLiteListViewHolder.deletebutton.setFocusableInTouchMode(false);
			techoLiteListViewHolder.createdate.setFocusable(false);
			techoLiteListViewHolder.createdate.setFocusableInTouchMode(false);
			techoLiteListViewHolder.spliter.setFocusable(false);
			techoLiteListViewHolder.spliter.setFocusableInTouchMode(false);
			return convertView;
		}
	}
}
