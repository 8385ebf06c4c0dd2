/*
 * Dialog preference that lets the user pick a color index for one stored record with a seek bar,
 * previewing the matching background and text colors on a sample label. The constructor loads the
 * record and two color arrays. onCreateDialogView builds the preview from the record's attr3 index
 * and wires up the bar. Each bar move updates the index, the in-memory record and the preview.
 * onDialogClosed either saves the index to preferences and the database, or reloads the record.
 */
package org.fenrinix.techolite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class PreferenceColor extends DialogPreference {

    private SeekBar pref_color_dialog_sb;
    private TextView pref_color_dialog_tv;
    /**
     * Color index chosen in the dialog, written under DEFAULTCOLOR on a positive close.
     */
    private int defaultcolor;
   int tvbgcolor;
    int tvfontcolor;
    /**
     * fontcolors and bgcolors are read with the same index, so entry n of each forms one
     * text-on-background pair.
     */
    private TypedArray fontcolors;
    private TypedArray bgcolors;
    Context ctx;
    /**
     * Record being edited, identified by notebook, page and coordinates; its attr3 holds the color
     * index as decimal text.
     */
    private TechoLiteRecord tlr ;
    private TechoLiteDatabase tldb;
    /**
     * Read from the CURRENT preferences in the constructor; in this class only currentnumber is
     * used, to select the record.
     */
    private int currentnotebooknumber;
    private int currentpagenumber;
    private int currentline;
    private int currentcolumn;
    private int currentnumber;

    public PreferenceColor(final Context context, AttributeSet attrs) {
        super(context, attrs);

        ctx = context;
        // Opens a writable database that stays open until onActivityDestroy closes it.
        tldb = new TechoLiteDatabase(ctx);


        SharedPreferences prefs = ctx.getSharedPreferences("CURRENT", Context.MODE_PRIVATE);

        currentnotebooknumber = prefs.getInt("CURRENTNOTEBOOKNUMBER", 0);
        currentpagenumber = prefs.getInt("CURRENTPAGENUMBER", 0);
        currentline = prefs.getInt("CURRENTLINE", 0);
        currentcolumn = prefs.getInt("CURRENTCOLUMN", 0);
        currentnumber = prefs.getInt("CURRENTNUMBER", 0);
        // Loads the row at position currentnumber, counting from 0 in notebook, page, x, y order,
        // of notebook 0.
        tlr = tldb.readRecord(currentnumber, 0);
        fontcolors = context.getResources().obtainTypedArray(R.array.font_color_values);
        bgcolors = context.getResources().obtainTypedArray(R.array.bg_color_values);
    }

    @Override
    protected void onBindView(View view) {
        getSharedPreferences();
        updateInputValue();
        super.onBindView(view);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog = inflater.inflate(R.layout.preference_color_dialog, null);

        pref_color_dialog_tv = (TextView) dialog.findViewById(R.id.pref_color_dialog_tv1);
        pref_color_dialog_sb = (SeekBar) dialog.findViewById(R.id.pref_color_dialog_sb1);

        // attr3 must be decimal text or parseInt throws; an index whose array entry is not a color
        // value falls back to transparent 0x00000000.
        tvbgcolor = bgcolors.getColor(Integer.parseInt(tlr.attr3) , 0x00000000);
        tvfontcolor = fontcolors.getColor(Integer.parseInt(tlr.attr3), 0x00000000);


        // This is set before the listener is attached, so it does not pass through
        // onProgressChanged; defaultcolor takes the record's index here.
        defaultcolor = Integer.parseInt(tlr.attr3);
        pref_color_dialog_sb.setProgress(defaultcolor);
        pref_color_dialog_tv.setText(ctx.getResources().getString(R.string.app_name));
        pref_color_dialog_tv.setBackgroundColor(tvbgcolor);

        pref_color_dialog_tv.setTextColor(tvfontcolor);



        // Caps progress at 26, so the bar offers indices 0 to 26, and any larger progress set
        // above is pulled down to 26.
        pref_color_dialog_sb.setMax(26);

        pref_color_dialog_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {


                defaultcolor = progressValue;
                // tlr changes in memory on every move. Only a positive close writes it, and
                // cancelling reloads the stored record.
                tlr.attr3 =  Integer.toString(progressValue) ;
                tvbgcolor = bgcolors.getColor(progressValue, 0x00000000);
                tvfontcolor = fontcolors.getColor(progressValue, 0x00000000);

                pref_color_dialog_tv.setBackgroundColor(tvbgcolor);
                pref_color_dialog_tv.setTextColor(tvfontcolor);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return dialog;
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Stores the index in this preference's shared preferences; commit writes
            // synchronously before the record update.
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor
                    .putInt("DEFAULTCOLOR", defaultcolor)
                    ;
            editor.commit();

            // The record is written with an empty update date; updateRecordForTechoLite finds the
            // row by the record's notebook, page and coordinates and keeps its other columns.
            tlr.updatedate = "";
            tldb.updateRecordForTechoLite(tlr.notebooknumber, tlr.pagenumber, tlr.coordinatex, tlr.coordinatey, tlr.content1, tlr.content2, tlr.attr1, tlr.attr2, tlr.attr3,tlr.attr4, tlr.attr5,  tlr.attr6,tlr.updatedate);
            updateInputValue();
        } else {
            tlr = tldb.readRecord(currentnumber, 0);
        }
    }



    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Releases the connection opened in the constructor; tldb must not be used after this.
        tldb.closeDB();
    }

    private void updateInputValue() {





    }



}
