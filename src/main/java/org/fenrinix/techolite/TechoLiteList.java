/*
 * Shows the entries of notebook 0 as an animated list and lets the user open, add or delete an
 * entry, copy its text or post it as a notification. onResume inflates the layout again and calls
 * refreshList, which reads each record through TechoLiteDatabase into maps that ItemAdapter
 * renders row by row. Opening or adding an entry writes its notebook, page, line, column and index
 * to the CURRENT preferences, then starts TechoLite and finishes this activity. A list position is
 * also the record index passed to readRecord, so positions and records must stay aligned.
 */
package org.fenrinix.techolite;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.fenrinix.util.ui.NotificationHelper;

public class TechoLiteList extends AppCompatActivity {
	/**
	 * Position of the entry last opened or added; these five values are written together to the
	 * CURRENT preferences before TechoLite starts.
	 */
	private int currentnotebooknumber = 0;
	private int currentpagenumber = 0;
	private int currentline = 0;
	private int currentcolumn = 0;
	private int currentnumber = 0;
	/**
	 * Shared scratch record: item clicks, the context menu, deletion and refreshList all overwrite
	 * it with whatever they read last.
	 */
	private TechoLiteRecord tlr;
	private TechoLiteDatabase tldb;
	private List<Map<String, Object>> itemList;
	private ListView techolitelistview;
	private ItemAdapter itemListAdapter;
	private LayoutAnimationController controller;
	/**
	 * Read from DELETECONFIRMATION; when false a delete asks first through a dialog, when true the
	 * record is deleted at once.
	 */
	private boolean isDeleteConfirmation;
	private Calendar c;
	private int cYear;
	private int cMonth;
	private int cDay;

	/**
	 * Today's date as year-month-day, rebuilt in onResume; it is the create and update date of new
	 * records and the fallback update date in refreshList.
	 */
	String updatedatestr;
	private boolean israndomcolor;
	private int defaultcolor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The database is opened once here and closed in onDestroy.
		tldb = new TechoLiteDatabase(this.getApplicationContext());
		// Preferences are read only at creation, so changes made elsewhere take effect the next
		// time this activity is created.
		SharedPreferences sys_preferences = getSharedPreferences("org.fenrinix.techolite_preferences", Context.MODE_PRIVATE);
		israndomcolor = sys_preferences.getBoolean("ISRANDOMCOLOR", false);
		defaultcolor = sys_preferences.getInt("DEFAULTCOLOR", 0);
		isDeleteConfirmation = sys_preferences.getBoolean("DELETECONFIRMATION", false);
		getSupportActionBar().setTitle(getString(R.string.app_name));
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// New entries always go to notebook 0 on the page after the highest one, with empty
		// content, the label colour chosen below and today's date as both create and update date.
		if (item.getItemId() == R.id.techolitelist_actionbar_menu_add) {
			String labelcolor;
			if (israndomcolor) {
				// A random colour index from 0 to 24, e.g. a draw of 53 gives 53 % 25 = 3.
				labelcolor = Integer.toString(Math.abs(new Random().nextInt()) % 25);
			} else {
				labelcolor =Integer.toString(defaultcolor);
			}
			int pagenumber = tldb.getTechoLiteMaxPagenumber(0) + 1;
			tldb.addRecord(0, pagenumber, 0, 0, 0, 0, "", "", "", "", "0", "0", "20", labelcolor, "0", "0", "0", "", "", "", "",
					updatedatestr, updatedatestr);
			// refreshList reads indices 0 through getTechoLiteCount(0) inclusive, so the count
			// serves as the last index, and this reads the record at that last index.
			currentnumber = tldb.getTechoLiteCount(currentnotebooknumber);
			tlr = tldb.readRecord(currentnumber, 0);
			currentnotebooknumber = tlr.notebooknumber;
			currentpagenumber = tlr.pagenumber;
			currentline = tlr.coordinatex;
			currentcolumn = tlr.coordinatey;
			SharedPreferences current_preferences = getSharedPreferences("CURRENT", MODE_PRIVATE);
			SharedPreferences.Editor editor = current_preferences.edit();
			editor.putInt("CURRENTNOTEBOOKNUMBER", currentnotebooknumber);
			editor.putInt("CURRENTPAGENUMBER", currentpagenumber);
			editor.putInt("CURRENTLINE", currentline);
			editor.putInt("CURRENTCOLUMN", currentcolumn);
			editor.putInt("CURRENTNUMBER", currentnumber);
			// commit writes synchronously, so the stored position is in place before TechoLite
			// starts.
			editor.commit();
			Intent intent = new Intent();
			intent.setClass(this, TechoLite.class);
			startActivity(intent);
			finish();
		}
		// All items, including the add item, fall through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.techolitelist_actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Calendar.MONTH is zero-based and is kept that way here; getView adds one when it
		// displays dates.
		c = Calendar.getInstance();
		cYear = c.get(Calendar.YEAR);
		cMonth = c.get(Calendar.MONTH);
		cDay = c.get(Calendar.DATE);
		
		String cMonthstr, cDaystr;
		// Both parts are padded to two digits, e.g. month index 2 and day 5 give -02-05 after the
		// year.
		if (cMonth < 10) {
			cMonthstr = "0" + cMonth;
		} else {
			cMonthstr = Integer.toString(cMonth);
		}
		if (cDay < 10) {
			cDaystr = "0" + cDay;
		} else {
			cDaystr = Integer.toString(cDay);
		}
		
		updatedatestr = cYear + "-" + cMonthstr + "-" + cDaystr;
		// Each row fades in, slides down from a fifth of its height above, and grows from 90%
		// width and 40% height, all over 100 ms; the 0.4 delay staggers successive rows by 40% of
		// that duration.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -0.2f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		animation = new ScaleAnimation(0.9f, 1.0f, 0.4f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		controller = new LayoutAnimationController(set, 0.4f);
		// The layout is inflated again on every resume, so refreshList must run after it to find
		// the new ListView, and the listeners below go on that new view.
		setContentView(R.layout.techolitelist);
		refreshList();
		techolitelistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is used directly as the record index in notebook 0.
				tlr = tldb.readRecord(position, 0);
				currentnotebooknumber = tlr.notebooknumber;
				currentpagenumber = tlr.pagenumber;
				currentline = tlr.coordinatex;
				currentcolumn = tlr.coordinatey;
				currentnumber = position;
				SharedPreferences current_preferences = getSharedPreferences("CURRENT", MODE_PRIVATE);
				SharedPreferences.Editor editor = current_preferences.edit();
				editor.putInt("CURRENTNOTEBOOKNUMBER", currentnotebooknumber);
				editor.putInt("CURRENTPAGENUMBER", currentpagenumber);
				editor.putInt("CURRENTLINE", currentline);
				editor.putInt("CURRENTCOLUMN", currentcolumn);
				editor.putInt("CURRENTNUMBER", currentnumber);
				editor.commit();
				Intent intent = new Intent();
				intent.setClass(TechoLiteList.this, TechoLite.class);
				startActivity(intent);
				finish();
			}

		});
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(techolitelistview);
		// Rows keep focus for themselves; together with the unfocusable child views set in
		// getView, taps reach onItemClick.
		techolitelistview.setItemsCanFocus(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tldb.closeDB();
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving via Home or another app closes the list instead of keeping it in the background.
		this.finish();
	}

	private void refreshList() {
		// The list and adapter are rebuilt on every call.
		techolitelistview = (ListView) this.findViewById(R.id.tlllv1);

		itemList = new ArrayList<Map<String, Object>>();
		// Reads indices 0 through getTechoLiteCount(0), so a count of 2 gives three rows.
		for (int i = 0; i < (tldb.getTechoLiteCount(0) + 1); i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			tlr = tldb.readRecord(i, 0);
			// Titles are cut to the first 30 characters; an empty first content shows the
			// nocontent string instead.
			if (tlr.content1.equals("")) {
				item.put("ITEMNAME", this.getString(R.string.nocontent));
			} else {
				if (tlr.content1.length() < 30) {
					item.put("ITEMNAME", tlr.content1);
				} else {
					item.put("ITEMNAME", (tlr.content1.substring(0, 30)));
				}
			}
			// An empty update date falls back to the create date; a null one throws on equals and
			// falls back to today's date.
			try {
				if (tlr.updatedate.equals("")) {
					tlr.updatedate = tlr.createdate;
				}
			} catch (NullPointerException e) {
				tlr.updatedate = updatedatestr;
			}
			// Both dates go into one string joined by an underscore, which getView splits again.
			item.put("CREATEDATE", tlr.createdate + "_" + tlr.updatedate);
			item.put("TEXTCOUNT", Integer.toString(tlr.content1.length()));
			itemList.add(item);
		}
		itemListAdapter = new ItemAdapter(this, itemList);
		techolitelistview.setAdapter(itemListAdapter);
		// The fresh adapter plus the layout animation make the rows animate in on the next layout.
		techolitelistview.setLayoutAnimation(controller);
	}

	@Override
	public void onBackPressed() {
		// Back always goes to TechoLite and closes this list instead of the default behaviour.
		Intent intent = new Intent();
		intent.setClass(TechoLiteList.this, TechoLite.class);
		startActivity(intent);
		finish();
	}

	private void showYesNoDialog(Context context, String title, String message,
			DialogInterface.OnClickListener yesNoListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// The same listener serves both buttons, so it must check which button was pressed.
		builder.setPositiveButton(getResources().getString(R.string.ok), yesNoListener);
		builder.setNegativeButton(getResources().getString(R.string.cancel), yesNoListener);
		builder.create();
		builder.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 1 and 2 are matched in onContextItemSelected.
		menu.add(0, 1, 0, R.string.copy_all);
		menu.add(0, 2, 0, R.string.tempNoti);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The long-pressed position is the record index in notebook 0.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		tlr = tldb.readRecord(info.position, 0);
		switch (item.getItemId()) {
		case 1:
			ClipboardManager cm = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
			// Copies the full first content, not the 30-character title.
			cm.setText(tlr.content1);
			Toast.makeText(this, getResources().getString(R.string.allcopied), Toast.LENGTH_LONG).show();
			break;
		case 2:
			NotificationHelper.setTempNotification(this, tlr.content1);
			break;
		}
		// Returns true for any item, marking it handled.
		return true;
	}

	/**
	 * Posts a notification showing at most the first 50 characters of str; tapping it opens
	 * TechoLite.
	 */
	private void setTempNotification(String str) {
		NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// 通知する時間（即時の場合はシステム時間に合わせる）
		Notification noti = new Notification(R.drawable.noti, null, System.currentTimeMillis());
		// ここのactivityが押下時の起動先
		Intent intent = new Intent(this, TechoLite.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		// 通知データ（表示するIcon、タイトル、文章、intent）
		Notification n;
		if (str.length() > 50) {
			n = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.noti)
					.setContentTitle(getString(R.string.app_name)).setContentText(str.substring(0, 50))
					.setContentIntent(pendingIntent).build();
		} else {
			n = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.noti)
					.setContentTitle(getString(R.string.app_name)).setContentText(str)
					.setContentIntent(pendingIntent).build();
		}

		// Notificationの実行
		n.defaults |= Notification.DEFAULT_LIGHTS;

		// The id hashes the text plus the current time, so a repeated text normally gets a new id
		// and a separate notification instead of replacing the earlier one.
		manager.notify((str + System.currentTimeMillis()).hashCode(), n);
	}

	/**
	 * Renders the maps built by refreshList; each row shows the title, both dates with the
	 * character count, and a delete button.
	 */
	public class ItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<Map<String, Object>> itemList;

		public ItemAdapter(Context context, List<Map<String, Object>> itemList) {
			mInflater = LayoutInflater.from(context);
			this.itemList = itemList;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the code here goes by position instead.
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int itemposition, View convertview, ViewGroup parent) {

			final TechoLiteListViewHolder holder;
			// A recycled row already carries its holder in the tag, so views are looked up only
			// when a row is first inflated.
			if (convertview == null) {
				holder = new TechoLiteListViewHolder();
				convertview = mInflater.inflate(R.layout.techolitelistitemrow, null);
				holder.tagcolor = (ImageView) convertview.findViewById(R.id.tlliv1);
				holder.itemname = (TextView) convertview.findViewById(R.id.tlltv1);
				holder.deletebutton = (ImageButton) convertview.findViewById(R.id.tllib1);
				holder.createdate = (TextView) convertview.findViewById(R.id.tlltv2);
				holder.spliter = (ImageView) convertview.findViewById(R.id.tlliv2);
				convertview.setTag(holder);
			} else {
				holder = (TechoLiteListViewHolder) convertview.getTag();
			}
			// Child views are made unfocusable so the row itself stays clickable for onItemClick
			// and the context menu.
			holder.tagcolor.setFocusable(false);
			holder.tagcolor.setFocusableInTouchMode(false);
			holder.itemname.setText((String) itemList.get(itemposition).get("ITEMNAME"));
			holder.itemname.setFocusable(false);
			holder.itemname.setFocusableInTouchMode(false);
			String creatdatestr = "";
			String textcountstr = "";
			int createyear = 0;
			int createmonth = 0;
			int createday = 0;
			int updateyear = 0;
			int updatemonth = 0;
			int updateday = 0;
			if (itemList.get(itemposition) != null) {
				creatdatestr = (String) itemList.get(itemposition).get("CREATEDATE");
				textcountstr = (String) itemList.get(itemposition).get("TEXTCOUNT");
				// CREATEDATE holds create_update; split drops trailing empty strings, so an empty
				// update part leaves one element and the row shows -.
				String createdate = creatdatestr.split("_")[0];
				if (creatdatestr.split("_").length > 1) {
					String updatedate = creatdatestr.split("_")[1];
					if (createdate == null || createdate.equals("") || createdate.equals("null") || updatedate == null
							|| updatedate.equals("") || updatedate.equals("null")) {
						holder.createdate.setText("-");
					} else {
						if (createdate.split("-")[0].equals("null") || createdate.split("-")[0] == null
								|| createdate.split("-")[0].equals("")) {
							
						} else {
							// Months are stored zero-based, so stored parts 02 and 05 display as
							// 3-5 followed by the year, in the form month-day-year |
							// month-day-year [character count].
							createyear = Integer.parseInt(createdate.split("-")[0]);
							createmonth = Integer.parseInt(createdate.split("-")[1]);
							createday = Integer.parseInt(createdate.split("-")[2]);
							updateyear = Integer.parseInt(updatedate.split("-")[0]);
							updatemonth = Integer.parseInt(updatedate.split("-")[1]);
							updateday = Integer.parseInt(updatedate.split("-")[2]);
							holder.createdate.setText((createmonth + 1) + "-" + createday + "-" + createyear + " |  "
									+ (updatemonth + 1) + "-" + updateday + "-" + updateyear + "  ["
									+ textcountstr + "]");
						}
					}
				} else {
					holder.createdate.setText("-");
				}
			}
			// A new listener is set on every bind and captures this row's position, so a recycled
			// view deletes the row it now shows.
			holder.deletebutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Deletion runs only when the last index is above 0, that is when the list
					// shows more than one row.
					if (tldb.getTechoLiteCount(0) > 0) {
						DialogInterface.OnClickListener yesNoListener;
						if (!isDeleteConfirmation) {
							yesNoListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										// The record is read again by position at click time and
										// deleted by its notebook, page, x and y.
										tlr = tldb.readRecord(itemposition, 0);
										tldb.deleteRecord(tlr.notebooknumber, tlr.pagenumber, tlr.coordinatex,
												tlr.coordinatey);
										// CURRENTNUMBER is reset to 0, while the other four keys
										// keep this activity's last values.
										currentnumber = 0;
										SharedPreferences current_preferences = getSharedPreferences("CURRENT", MODE_PRIVATE);
										SharedPreferences.Editor editor = current_preferences.edit();
										editor.putInt("CURRENTNOTEBOOKNUMBER", currentnotebooknumber);
										editor.putInt("CURRENTPAGENUMBER", currentpagenumber);
										editor.putInt("CURRENTLINE", currentline);
										editor.putInt("CURRENTCOLUMN", currentcolumn);
										editor.putInt("CURRENTNUMBER", currentnumber);
										editor.commit();
										// Rebuilding the list realigns positions with record
										// indices after the removal.
										refreshList();
									}
								}
							};
							showYesNoDialog(TechoLiteList.this, null, getResources().getString(R.string.delete_confirmation),
									yesNoListener);
						} else {
							tlr = tldb.readRecord(itemposition, 0);
							tldb.deleteRecord(tlr.notebooknumber, tlr.pagenumber, tlr.coordinatex, tlr.coordinatey);
							currentnumber = 0;
							SharedPreferences current_preferences = getSharedPreferences("CURRENT", MODE_PRIVATE);
							SharedPreferences.Editor editor = current_preferences.edit();
							editor.putInt("CURRENTNOTEBOOKNUMBER", currentnotebooknumber);
							editor.putInt("CURRENTPAGENUMBER", currentpagenumber);
							editor.putInt("CURRENTLINE", currentline);
							editor.putInt("CURRENTCOLUMN", currentcolumn);
							editor.putInt("CURRENTNUMBER", currentnumber);
							editor.commit();
							refreshList();
						}
					}
				}
			});
			// With a last index of 0 only one row exists, and its delete button is hidden.
			if (tldb.getTechoLiteCount(0) == 0) {
				holder.deletebutton.setVisibility(ImageButton.INVISIBLE);
			} else {
				holder.deletebutton.setVisibility(ImageButton.VISIBLE);
			}
			holder.deletebutton.setFocusable(false);
			holder.deletebutton.setFocusableInTouchMode(false);
			holder.createdate.setFocusable(false);
			holder.createdate.setFocusableInTouchMode(false);
			holder.spliter.setFocusable(false);
			holder.spliter.setFocusableInTouchMode(false);
			return convertview;
		}
	}
}
