/*
 * Takes plain text shared by another app and lets the user put it into a note of notebook 0:
 * replace a chosen note's content, append to it, or create a new page from it. A seek bar picks
 * the target record by number, and each move previews that record's content and colors in the text
 * view. onResume loads settings and the saved position from two SharedPreferences files, may first
 * run a one-time migration of legacy settings and notes, and wires the views; onPause writes the
 * position and settings back. Each action writes through TechoLiteDatabase, starts the TechoLite
 * activity and finishes this one.
 */
package org.fenrinix.techolite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Random;

public class TechoLiteIntentReceiver extends Activity 
implements View.OnClickListener
{
	/**
	 * Stays 0 until the replace or add path sets it to 1; it is handed to updateRecordForTechoLite
	 * as the string "1".
	 */
	private int fromintent=0;
	private TechoLiteDatabase tldb;
	private boolean isshortcuton;
	private boolean isdisplaypreviewinshortcut;
	private boolean dontshowagain;
	private boolean israndomcolor;
	private int defaultcolor;
	/**
	 * Loaded from the "CURRENT" preferences in onResume and written back there in onPause;
	 * currentnumber is the record number that the seek bar starts on.
	 */
	private int currentnotebooknumber,
	 	currentpagenumber,
		currentline,
		currentcolumn,
		techolitesum,
		currentnumber;
	/**
	 * Both arrays are indexed by a record's attr3 parsed as an int, so one value chooses both the
	 * background color and the font color.
	 */
	private TypedArray fontcolors;
	private TypedArray bgcolors;
	private TechoLiteRecord tlr;
	/**
	 * Built in onResume as year-month-day with the month and day zero-padded, e.g. day 5 becomes
	 * "05"; passed as the date on every insert and update.
	 */
	String updatedatestr;
	int tvbgcolor,tvfontcolor;
	private Calendar calendar;
	private int cYear, cMonth, cDay;
	private TextView irtv;
	private EditText iret;
	private Button replacebutton, addbutton, createbutton;
	private SeekBar irsb;
	private LayoutInflater inflater;
	private View layout;
	private CheckBox ircb;
	private Button ircok, irccancel;
	private int fontsize;
	private AlertDialog ad;
    private AlertDialog.Builder adb;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.techoliteintentreceiver);
		
        // Opened here and closed in onDestroy, so every lifecycle method in between can use it.
        tldb=new TechoLiteDatabase(getApplicationContext());
		
    	fontcolors=getResources().obtainTypedArray(R.array.font_color_values);
    	bgcolors=getResources().obtainTypedArray(R.array.bg_color_values);
    }
    
	@Override
	public void onResume(){
		super.onResume();
		
		calendar=Calendar.getInstance();
		cYear=calendar.get(Calendar.YEAR);
		cMonth=calendar.get(Calendar.MONTH);
		cDay=calendar.get(Calendar.DAY_OF_MONTH);
		// Values below 10 get a leading zero so the date string keeps a fixed width.
		String tmpcmonth=cMonth<10? "0"+cMonth : Integer.toString(cMonth);
		String tmpcday=cDay<10? "0"+cDay : Integer.toString(cDay);
		updatedatestr=cYear+"-"+tmpcmonth+"-"+tmpcday;	//used for inserting records in databases
		// The migration runs only while this marker file is missing and the notebook is empty;
		// update() creates the marker as its last step, so a finished migration never repeats.
		if(!new File("/data/data/org.fenrinix.techolite/updated.dat").exists() && tldb.getTechoLiteCount(0)<0)
			update();
		
	  //retrieve data from anywhere!!
        Intent intent=getIntent();
        String action=intent.getAction();
        String type=intent.getType();

//===Retrieve techo preferences===
		SharedPreferences techolitesettings=getSharedPreferences("org.fenrinix.techolite_preferences",MODE_PRIVATE);
		isshortcuton=techolitesettings.getBoolean("ISSHORTCUTON",false);
		isdisplaypreviewinshortcut=techolitesettings.getBoolean("ISDISPPREVIEW",false);
		fontsize=Integer.parseInt(techolitesettings.getString("FONTSIZE","20"));
		dontshowagain=techolitesettings.getBoolean("DONTSHOWAGAIN", false);
		israndomcolor=techolitesettings.getBoolean("ISRANDOMCOLOR", false);
		defaultcolor=techolitesettings.getInt("DEFAULTCOLOR",0);
	
//===Retrieve current position===
        SharedPreferences position=getSharedPreferences("CURRENT", MODE_PRIVATE);
        currentnotebooknumber=position.getInt("CURRENTNOTEBOOKNUMBER",0);
        currentpagenumber=position.getInt("CURRENTPAGENUMBER",0);
        currentline=position.getInt("CURRENTLINE",0);
        currentcolumn=position.getInt("CURRENTCOLUMN",0);
        currentnumber=position.getInt("CURRENTNUMBER",0);

        // Reads from notebook 0 only; attr3 of this record must be a numeric string or parseInt
        // below throws.
        tlr=tldb.readRecord(currentnumber, 0);
        techolitesum=tldb.getTechoLiteCount(currentnotebooknumber);
        tvbgcolor=bgcolors.getColor(Integer.parseInt(tlr.attr3),0);
    	tvfontcolor=fontcolors.getColor(Integer.parseInt(tlr.attr3),0);

        irsb=(SeekBar)findViewById(R.id.ir_sb1);
	    // The seek bar ranges from 0 to the record count of the current notebook, and its progress
	    // is used directly as a record number.
	    irsb.setMax(techolitesum);
	    irsb.setProgress(currentnumber);
	    irsb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Fires for programmatic changes too, so setProgress above already previews
					// the starting record.
					updateTecho(progress);
					
				}
			});
	    
	    // iret must be found before handleSendText runs, because that method writes the shared
	    // text into it.
	    iret=(EditText)findViewById(R.id.ir_et1);
                // Figure out what to do based on the intent type
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            } 
        }
	    
	    irtv=(TextView)findViewById(R.id.ir_tv1);
        irtv.setText(tlr.content1);
        irtv.setBackgroundColor(tvbgcolor);
        irtv.setTextColor(tvfontcolor);
        
        replacebutton=(Button)findViewById(R.id.ir_replace);
        replacebutton.setOnClickListener(this);
        replacebutton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Replace path: the record at the seek bar's position gets the edit box text as
				// its content, with its old content1 passed in the following argument.
				fromintent=1;
				currentnumber=irsb.getProgress();
				// Once the user has ticked the box in the confirmation dialog, later replaces
				// write straight away without showing it.
				if(dontshowagain){
					tlr=tldb.readRecord(irsb.getProgress(), 0);
					tldb.updateRecordForTechoLite(0, 
							tlr.pagenumber, 
							0, 
							0, 
							iret.getText().toString(), 
							tlr.content1, 
							tlr.attr1, 
							tlr.attr2, 
							tlr.attr3, 
							tlr.attr4, 
							Integer.toString(fromintent), 
							tlr.attr6, 
							updatedatestr);
					Intent irintent=new Intent();
					irintent.setClass(TechoLiteIntentReceiver.this, TechoLite.class);
					startActivity(irintent);
					finish();
				}
				else{
					inflater = LayoutInflater.from(TechoLiteIntentReceiver.this);
					layout = inflater.inflate(R.layout.techoliteintentreceiverconfirm, (ViewGroup)findViewById(R.id.ircll1));
					ircb=(CheckBox)layout.findViewById(R.id.irccb1);
					ircb.setOnClickListener(TechoLiteIntentReceiver.this);
					ircok=(Button)layout.findViewById(R.id.ircbtn1);
					ircok.setOnClickListener(TechoLiteIntentReceiver.this);
					ircok.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// The checkbox choice is kept in dontshowagain and saved to
							// preferences in onPause, so it survives restarts.
							dontshowagain=ircb.isChecked();
							tlr=tldb.readRecord(irsb.getProgress(), 0);
							tldb.updateRecordForTechoLite(0, 
									tlr.pagenumber, 
									0, 
									0, 
									iret.getText().toString(), 
									tlr.content1, 
									tlr.attr1, 
									tlr.attr2, 
									tlr.attr3, 
									tlr.attr4, 
									Integer.toString(fromintent), 
									tlr.attr6, 
									updatedatestr);
							Intent irintent=new Intent();
							irintent.setClass(TechoLiteIntentReceiver.this, TechoLite.class);
							startActivity(irintent);
							finish();
							// finish() has already been called, so the dialog is dismissed while
							// the activity is closing.
							ad.dismiss();
						}
						
					});
		    		irccancel=(Button)layout.findViewById(R.id.ircbtn2);
		    		irccancel.setOnClickListener(TechoLiteIntentReceiver.this);
		    		irccancel.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// Cancel only closes the dialog; nothing is written and the user stays
							// on this screen.
							ad.dismiss();
						}
			    			
			    	});
		    		adb=new AlertDialog.Builder(TechoLiteIntentReceiver.this);
			    	adb.setView(layout);
			    	ad=adb.create();	
			    	ad.show();
			    }
			}
        	
        });
        
        addbutton=(Button)findViewById(R.id.ir_add);
        addbutton.setOnClickListener(this);
        
        createbutton=(Button)findViewById(R.id.ir_createnew);
        createbutton.setOnClickListener(this);
        
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// The position is rebuilt from the record at currentnumber, so whichever record the last
		// action set is the one restored next time.
		tlr=tldb.readRecord(currentnumber,0);	

        currentnotebooknumber=tlr.notebooknumber;
        currentpagenumber=tlr.pagenumber;
        currentline=tlr.coordinatex;
        currentcolumn=tlr.coordinatey;
		//===Save current position===========
        SharedPreferences position=getSharedPreferences("CURRENT",MODE_PRIVATE);
        SharedPreferences.Editor currpos=position.edit();
        currpos.putInt("CURRENTNOTEBOOKNUMBER",currentnotebooknumber);
        currpos.putInt("CURRENTPAGENUMBER",currentpagenumber);
        currpos.putInt("CURRENTLINE",currentline);
        currpos.putInt("CURRENTCOLUMN",currentcolumn);
        currpos.putInt("CURRENTNUMBER",currentnumber);
        // commit() writes synchronously, so the values are on disk before the activity goes away.
        currpos.commit();
        
     // save setting changes
		SharedPreferences techolitesettings=getSharedPreferences("org.fenrinix.techolite_preferences",MODE_PRIVATE);
        SharedPreferences.Editor techolitesetting=techolitesettings.edit(); //set and get settings
        techolitesetting.putBoolean("ISSHORTCUTON",isshortcuton);
        techolitesetting.putBoolean("ISDISPPREVIEW",isdisplaypreviewinshortcut);
        techolitesetting.putString("FONTSIZE",Integer.toString(fontsize));
        // israndomcolor and defaultcolor are only read in onResume, so they are not written back
        // here.
        techolitesetting.putBoolean("DONTSHOWAGAIN", dontshowagain);
        techolitesetting.commit();
	}
    
    @Override
    public void onDestroy(){
    	super.onDestroy();

    	tldb.closeDB();
    }
	
	@Override
	public void onUserLeaveHint(){
		super.onUserLeaveHint();
		// Leaving through Home or a similar user action ends this activity instead of leaving it
		// in the background.
		this.finish();
	}
    
    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        // A missing EXTRA_TEXT leaves the edit box as it was.
        if (sharedText != null) {
            iret.setText(sharedText);
        }
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Append path: the shared text follows the old content after a newline, e.g. "milk" plus
		// "eggs" gives "milk\neggs".
		case R.id.ir_add:
			fromintent=1;
			tlr=tldb.readRecord(irsb.getProgress(), 0);
			tldb.updateRecordForTechoLite(0, 
					tlr.pagenumber, 
					0, 
					0, 
					tlr.content1+"\n"+iret.getText().toString(), 
					tlr.content1, 
					tlr.attr1, 
					tlr.attr2, 
					tlr.attr3, 
					tlr.attr4, 
					Integer.toString(fromintent), 
					tlr.attr6, 
					updatedatestr);
			// Setting currentnumber makes onPause save the chosen record as the current position.
			currentnumber=irsb.getProgress();
			Intent irintent=new Intent();
			irintent.setClass(TechoLiteIntentReceiver.this, TechoLite.class);
			startActivity(irintent);
			finish();
			break;
		case R.id.ir_createnew:
			String crnbgcolor;
		    // A random color index is the absolute value of nextInt modulo 25, e.g. 1234 gives 9;
		    // otherwise the saved default is used.
		    if(israndomcolor){
		    	Random rand=new Random();
		    	int tmpcolor=(Math.abs(rand.nextInt()))%25;
		    	crnbgcolor=Integer.toString(tmpcolor);
		    }
			else
			    crnbgcolor=Integer.toString(defaultcolor);
		    
		    // The new note goes into notebook 0 on the page after the highest existing one, e.g.
		    // max page 4 gives page 5, with font size "20" and the chosen color index.
		    tldb.addRecord(0, 
		    		tldb.getTechoLiteMaxPagenumber(0)+1, 
		    		0, 
		    		0, 
		    		0, 
		    		0, 
		    		iret.getText().toString(), 
		    		"", 
		    		"", 
		    		"", 
		    		"0", 
		    		"0", 
		    		"20", 
		    		crnbgcolor, 
		    		"0", 
		    		"0", 
		    		"0", 
		    		"", 
		    		"", 
		    		"", 
		    		"", 
		    		updatedatestr, 
		    		updatedatestr);
			// currentnumber becomes the count returned after the insert and is saved by onPause as
			// the position.
			currentnumber=tldb.getTechoLiteCount(currentnotebooknumber);
			Intent nextintent=new Intent();
			nextintent.setClass(this, TechoLite.class);
			startActivity(nextintent);			
			finish();			
			break;
		}
	}	
	/////////////// Update once for all ///////////////////
	private void update(){
		// Legacy values come from the old "SET" preferences; absent keys fall back to empty
		// strings and zeros.
		SharedPreferences oldsettings=getSharedPreferences("SET",MODE_PRIVATE);
		
    	int version=oldsettings.getInt("VERSION", 0);	
    	String tmpcont1=oldsettings.getString("CONTENT", "");	
    	String tmpcont2=oldsettings.getString("CONTENT2", "");	
    	String tmpcont3=oldsettings.getString("CLEAREDCONTENT", "");	
    	String tmpcont4=oldsettings.getString("CLEAREDCONTENT2", "");	
    	int tmpcolor1=oldsettings.getInt("COLOR", 0);	
    	int tmpcolor2=oldsettings.getInt("COLOR2", 0);	
    	int tmpfinish1=oldsettings.getInt("CLEAR", 0);	
    	int tmpfinish2=oldsettings.getInt("CLEAR2", 0);	
    	
		SharedPreferences techolitesettings=getSharedPreferences("org.fenrinix.techolite_preferences",MODE_PRIVATE);
		// Settings below version 182 are copied into the new preferences, and "VERSION" is then
		// set to 182, so this block does not run twice even if the rest of the migration does.
		if(version<182){
            int tsc=oldsettings.getInt("ISSHORTCUTON", 0);
            // The old file stores the shortcut flag as an int; only the value 1 turns it on.
            if(tsc==1)
		       isshortcuton=true;
            SharedPreferences.Editor techolitesetting=techolitesettings.edit();
            techolitesetting.putInt("COLORTHEME1",tmpcolor1);
            techolitesetting.putInt("COLORTHEME2",tmpcolor2);
            techolitesetting.putString("FONTSIZE","20"); //default
            techolitesetting.putBoolean("ISSHORTCUTON",isshortcuton);
            techolitesetting.putBoolean("ISDISPPREVIEW",isdisplaypreviewinshortcut);
            techolitesetting.commit();
				
			SharedPreferences.Editor newversion=oldsettings.edit();
			//store version for later updates
			newversion.putInt("VERSION", 182);
			newversion.commit();
		}

		
		// Re-read after the copy so the fields match what the preferences now hold.
		isshortcuton=techolitesettings.getBoolean("ISSHORTCUTON",false);
		isdisplaypreviewinshortcut=techolitesettings.getBoolean("ISDISPPREVIEW",false);
    	
		// The two legacy notes become pages 0 and 1 of notebook 0, each with its current and
		// cleared content, the saved font size, its color theme and its finish flag.
		tldb.addRecord(0,
				0,
				0,
				0,
				0,
				0,
				tmpcont1, 
				tmpcont3, 
				"", 
				"", 
				"0", 
				"0", 
				techolitesettings.getString("FONTSIZE", "20"), 
				Integer.toString(techolitesettings.getInt("COLORTHEME1", 0)), 
				"0", 
				Integer.toString(tmpfinish1), 
				"0", 
				"", 
				"", 
				"",
				"", 
				updatedatestr, 
				updatedatestr);
		// COLORTHEME2 falls back to 1 while COLORTHEME1 falls back to 0, so the two pages get
		// different colors when no theme was stored.
		tldb.addRecord(0,
				1,
				0,
				0,
				0,
				0,
				tmpcont2, 
				tmpcont4, 
				"", 
				"", 
				"0", 
				"0", 
				techolitesettings.getString("FONTSIZE", "20"), 
				Integer.toString(techolitesettings.getInt("COLORTHEME2", 1)), 
				"0", 
				Integer.toString(tmpfinish2), 
				"0", 
				"", 
				"", 
				"",
				"", 
				updatedatestr, 
				updatedatestr);
		
		// Only the existence of this file is checked in onResume, not its content.
		writeStringToFile("/data/data/org.fenrinix.techolite/updated.dat","240a");
		
	}
	
	/**
	 * Any exception is swallowed; if the marker file cannot be written, the notes already added
	 * keep the migration from running again on the next start.
	 */
	public void writeStringToFile(String filename,String content){
    	try{
    		File file = new File(filename);
			// createNewFile leaves an existing file in place; the FileOutputStream below truncates
			// it and rewrites it either way.
			file.createNewFile();
			//get the file to a BufferedOutputStream.
			BufferedOutputStream buffer = new BufferedOutputStream(new FileOutputStream(file));
			//write the file contents using the  BufferedOutputStream and the write method    		
			buffer.write(content.getBytes());
			//close the opened file
			buffer.close();
    		
    	}
    	catch(Exception e){
    		
    	}
    }
	/**
	 * Called on every seek bar change; records with the same attr3, e.g. "3", get element 3 of
	 * both color arrays, and getColor falls back to 0 when that entry is not a color.
	 */
	private void updateTecho(int recordno){
		tlr=tldb.readRecord(recordno, 0);
        int bgcolor=bgcolors.getColor(Integer.parseInt(tlr.attr3),0);
    	int fontcolor=fontcolors.getColor(Integer.parseInt(tlr.attr3),0);
        irtv.setText(tlr.content1);
        irtv.setTextColor(fontcolor);
        irtv.setBackgroundColor(bgcolor);
	}
	
}
