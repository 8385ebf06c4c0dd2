/*
 * On a start request, runs a one-time migration of older saved settings and notes into the
 * database, then, if the shortcut setting is on, posts a foreground notification. A second setting
 * decides whether that notification previews the current note's first 50 characters. A stop action
 * briefly enters the foreground, then removes the notification and stops the service. The database
 * handle opened on start is closed in onDestroy.
 */
package org.fenrinix.techolite;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.fenrinix.util.ui.NotificationHelper;

public class TechoLiteStartupService extends Service {
	private TechoLiteDatabase tldb;
	private TechoLiteRecord tlr;
	private Calendar c;
	private String previewText,updatedatestr;
	private int cYear,cMonth,cDay,currentnumber;
	private boolean isshortcuton,isdisplaypreviewinshortcut;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A missing intent or action is treated like a start request
		if(intent==null||intent.getAction()==null||intent.getAction().equals("STARTFOREGROUND_ACTION")){
				if(tldb==null) tldb=new TechoLiteDatabase(getApplicationContext());	
				// update() writes this marker file last. Its presence, or a notebook that already
				// holds notes, means the migration already ran, so it runs only once.
				File f=new File("/data/data/org.fenrinix.techolite/updated.dat");
				if(!f.exists() && tldb.getTechoLiteCount(0)<0) update();
				Log.d("TECHOLITE", "TechoLiteStartupService onStartCommand");
				SharedPreferences sp=getSharedPreferences("org.fenrinix.techolite_preferences", MODE_PRIVATE);
				isshortcuton=sp.getBoolean("ISSHORTCUTON", false);
				isdisplaypreviewinshortcut=sp.getBoolean("ISDISPPREVIEW", false);
				if(isshortcuton){
					// The current note number, defaulting to 0, selects which record is read for
					// the preview.
					currentnumber=getSharedPreferences("CURRENT", MODE_PRIVATE).getInt("CURRENTNUMBER", 0);
					if(!isdisplaypreviewinshortcut){
						previewText="";
						setNotificationFromService();
					}else{
						tlr=tldb.readRecord(currentnumber, 0);
						previewText=tlr.content1;
						// A 120-character note, for example, shows only its first 50 characters.
						if(previewText.length()>50) previewText=previewText.substring(0, 50);
						setNotificationFromService();
					}
				}
				
		} else if (intent.getAction().equals("STOPFOREGROUND_ACTION")) {
				// Entering the foreground first and then leaving it with true removes the
				// notification before stopSelf ends the service.
				startForeground(1,NotificationHelper.generateStartupNotification(this,""));
				stopForeground(true);
				stopSelf();
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// until a new start request arrives.
		return START_NOT_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(tldb!=null) tldb.closeDB();
	}
	
	/**
	 * Copies values kept in the older "SET" preferences into the newer preferences and into two
	 * database records. Both records are stamped with a date string joined by dashes, where values
	 * below 10 gain a leading zero, e.g. day 5 becomes "05".
	 */
	private void update(){
		c=Calendar.getInstance();
		cYear=c.get(Calendar.YEAR);
		cMonth=c.get(Calendar.MONTH);
		cDay=c.get(Calendar.DAY_OF_MONTH);
		String monthtmpstr,daytmpstr;
		monthtmpstr=(cMonth<10)?"0"+Integer.toString(cMonth):Integer.toString(cMonth);
		daytmpstr=(cDay<10)?"0"+Integer.toString(cDay):Integer.toString(cDay);
		updatedatestr=Integer.toString(cYear)+"-"+monthtmpstr+"-"+daytmpstr;
		SharedPreferences sp=getSharedPreferences("SET", MODE_PRIVATE);
		int version=sp.getInt("VERSION", 0);
		String content=sp.getString("CONTENT", "");
				String content2=sp.getString("CONTENT2", "");
				String clearedcontent=sp.getString("CLEAREDCONTENT", "");
				String clearedcontent2=sp.getString("CLEAREDCONTENT2", "");
				int color=sp.getInt("COLOR", 0);
				int color2=sp.getInt("COLOR2", 0);
				int clear=sp.getInt("CLEAR", 0);
				int clear2=sp.getInt("CLEAR2", 0);
		SharedPreferences spa=getSharedPreferences("org.fenrinix.techolite_preferences", MODE_PRIVATE);
		// Settings are copied only when the stored version is below 182, after which the version
		// is set to 182 so this block does not repeat. The old shortcut flag was an int, where 1
		// meant on.
		if(version<182){
			if(sp.getInt("ISSHORTCUTON", 0)==1) isshortcuton=true;
			Editor editor=spa.edit();
			editor.putInt("COLORTHEME1", color);
			editor.putInt("COLORTHEME2", color2);
			editor.putString("FONTSIZE", "20");
			editor.putBoolean("ISSHORTCUTON", isshortcuton);
			editor.putBoolean("ISDISPPREVIEW", isdisplaypreviewinshortcut);
			editor.putBoolean("AUTOBACKUP", true);
			editor.apply();
			Editor editorb=sp.edit();
			editorb.putInt("VERSION", 182);
			editorb.apply();
		}
		// Read again so the flags reflect the newer preferences whether or not the block above
		// ran.
		isshortcuton=spa.getBoolean("ISSHORTCUTON", false);
		isdisplaypreviewinshortcut=spa.getBoolean("ISDISPPREVIEW", false);
		// Each old slot becomes one record: this one from CONTENT, CLEAREDCONTENT, COLORTHEME1 and
		// CLEAR, the next (second argument 1) from their second-slot counterparts, with font size
		// defaulting to "20".
		tldb.addRecord(0, 0, 0, 0, 0, 0, content, clearedcontent,"" , "","0", "0",spa.getString("FONTSIZE", "20"), Integer.toString(spa.getInt("COLORTHEME1", 0)), "0", Integer.toString(clear), "0", "", "", "", "",updatedatestr,updatedatestr );
		tldb.addRecord(0, 1, 0, 0, 0, 0, content2, clearedcontent2,"" , "","0", "0",spa.getString("FONTSIZE", "20"), Integer.toString(spa.getInt("COLORTHEME2", 1)), "0", Integer.toString(clear2), "0", "", "", "", "",updatedatestr,updatedatestr );
		writeStringToFile("/data/data/org.fenrinix.techolite/updated.dat","240a");
	}
	public void writeStringToFile(String path,String contents)
	{
		try
		{
			File newobj=new File(path);
			// Exceptions are ignored here, and the method returns normally either way.
			newobj.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newobj));
			bos.write(contents.getBytes());
			bos.close();
		} catch (Exception e) { }
	}
    private void setNotificationFromService() {
        Log.d("TECHOLITE", "TechoLiteStartupService setNotificationFromService");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
			startForeground(1, NotificationHelper.generateStartupNotification(this, previewText));
        else
            startForeground(1, NotificationHelper.generateStartupNotification(this, previewText));
    }
}
