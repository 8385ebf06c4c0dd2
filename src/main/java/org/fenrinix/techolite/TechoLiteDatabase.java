/*
 * SQLite store for a single table whose rows are placed by notebook, page and x/y coordinate, with
 * text content, attribute, label and date columns. The constructor opens one writable connection
 * that every method uses until closeDB. Updates and deletes find rows by a WHERE clause on those
 * four key columns. The coordinate read loads the whole table in key order and scans it in Java,
 * and the positional read does the same within one notebook. The table has no primary key, so
 * duplicate keys can coexist: updates and deletes then hit all of them, and reads return the
 * first.
 */
package org.fenrinix.techolite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TechoLiteDatabase extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade on existing installs, which drops the table and every stored
	 * row.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "techolite.db";
	private static final String DB_TABLE = "techolite";
  /**
   * Single connection opened in the constructor and shared by all methods.
   */
  private SQLiteDatabase db;

	public TechoLiteDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
    // Opening here runs onCreate on first use, so a failure to open the database surfaces in the
    // constructor.
    db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {

		String sql ="CREATE TABLE  IF NOT EXISTS " + DB_TABLE + " (notebooknumber integer, pagenumber integer, coordinatex integer,  coordinatey integer, width integer, height integer, content1 text, content2 text, content3 text, content4 text, type text, attr1 text, attr2 text, attr3 text, attr4 text, attr5 text, attr6 text,attr7 text, attr8 text, labelname text, labelcolor text, createdate text, updatedate text)";

		sqLiteDatabase.execSQL(sql);

	}

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    // Discards all data instead of migrating it.
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
    onCreate(sqLiteDatabase);
  }

  /**
   * Inserts a full row without checking for an existing row with the same key; returns the new row
   * id, or -1 if the insert fails.
   */
  public long  addRecord(int notebooknumber, int pagenumber, int coordinatex, int coordinatey, int width, int height, String content1, String content2, String content3, String content4, String type, String attr1, String attr2, String attr3, String attr4, String attr5, String attr6, String attr7, String attr8,String labelname,String labelcolor,  String createdate, String updatedate){
    ContentValues values = new ContentValues();
    values.put("notebooknumber", notebooknumber);
    values.put("pagenumber", pagenumber);
    values.put("coordinatex", coordinatex);
    values.put("coordinatey", coordinatey);
    values.put("width", width);
    values.put("height", height);
    values.put("content1", content1);
    values.put("content2", content2);
    values.put("content3", content3);
    values.put("content4", content4);
    values.put("type", type);
    values.put("attr1", attr1);
    values.put("attr2", attr2);
    values.put("attr3", attr3);
    values.put("attr4", attr4);
    values.put("attr5", attr5);
    values.put("attr6", attr6);
    values.put("attr7", attr7);
    values.put("attr8", attr8);
    values.put("labelname", labelname);
    values.put("labelcolor", labelcolor);
    values.put("createdate", createdate);
    values.put("updatedate", updatedate);
    return db.insert(DB_TABLE, null, values);
  }
  /**
   * Overwrites every column of all rows matching the four key values; the key columns are
   * rewritten with the same values, so matched rows keep their position.
   */
  public void updateRecord(int notebooknumber, int pagenumber, int coordinatex, int coordinatey, int width, int height, String content1, String content2, String content3, String content4, String type, String attr1, String attr2, String attr3, String attr4, String attr5, String attr6, String attr7, String attr8, String labelname, String labelcolor, String createdate, String updatedate){
    ContentValues values = new ContentValues();
    values.put("notebooknumber", notebooknumber);
    values.put("pagenumber", pagenumber);
    values.put("coordinatex", coordinatex);
    values.put("coordinatey", coordinatey);
    values.put("width", width);
    values.put("height", height);
    values.put("content1", content1);
    values.put("content2", content2);
    values.put("content3", content3);
    values.put("content4", content4);
    values.put("type", type);
    values.put("attr1", attr1);
    values.put("attr2", attr2);
    values.put("attr3", attr3);
    values.put("attr4", attr4);
    values.put("attr5", attr5);
    values.put("attr6", attr6);
    values.put("attr7", attr7);
    values.put("attr8", attr8);
    values.put("labelname", labelname);
    values.put("labelcolor", labelcolor);
     values.put("createdate", createdate);
    values.put("updatedate", updatedate);
    // Key values are quoted as text, but the columns' integer affinity converts them, so '3' still
    // matches a stored 3.
    String whereClause = "notebooknumber  = '" + notebooknumber + "'"
            + " and pagenumber = '" + pagenumber + "'"
            +  " and coordinatex = '" + coordinatex + "'"
            +  " and coordinatey ='" + coordinatey + "'";
    // If no row matches, nothing changes and no row is inserted.
    db.update(DB_TABLE, values, whereClause, null);


  }


  /**
   * Partial update: only the two contents, attr1 to attr6 and the update date come from the
   * caller.
   */
  public void updateRecordForTechoLite(int notebooknumber, int pagenumber, int coordinatex, int coordinatey, String content1, String content2, String attr1, String attr2, String attr3, String attr4, String attr5, String attr6, String updatedate){
    // Reads the current row first so that width, height, content3, content4, attr7, attr8, the
    // label columns and createdate are written back unchanged, while type is set to "0".
    TechoLiteRecord techorecord =readRecord(notebooknumber, pagenumber,coordinatex, coordinatey);

    ContentValues values = new ContentValues();
    values.put("notebooknumber", notebooknumber);
    values.put("pagenumber", pagenumber);
    values.put("coordinatex", coordinatex);
    values.put("coordinatey", coordinatey);
    values.put("width", techorecord.width);
    values.put("height", techorecord.height);
    values.put("content1", content1);
    values.put("content2", content2);
    values.put("content3", techorecord.content3);
    values.put("content4", techorecord.content4);
    values.put("type", "0");
    values.put("attr1", attr1);
    values.put("attr2", attr2);
    values.put("attr3", attr3);
    values.put("attr4", attr4);
    values.put("attr5", attr5);
    values.put("attr6", attr6);
    values.put("attr7", techorecord.attr7);
    values.put("attr8", techorecord.attr8);
    values.put("labelname", techorecord.labelname);
    values.put("labelcolor", techorecord.labelcolor);
    values.put("createdate", techorecord.createdate);
    values.put("updatedate", updatedate);
    String whereClause = "notebooknumber  = '" + notebooknumber + "'"
            + " and pagenumber = '" + pagenumber + "'"
            +  " and coordinatex = '" + coordinatex + "'"
            +  " and coordinatey ='" + coordinatey + "'";
    // If no row matches, the record read above has no fields set by readRecord and the update
    // affects no rows.
    db.update(DB_TABLE, values, whereClause, null);


  }


  /**
   * Returns the first row in key order whose four key values match; with no match it returns a new
   * record with no fields set by this method.
   */
  public TechoLiteRecord readRecord(int notebooknumber, int pagenumber, int coordinatex, int coordinatey) {
    // No WHERE clause: every row is loaded and compared in the loop below, so the cost grows with
    // the whole table.
    Cursor cursor = db.query(DB_TABLE, new String[] { "notebooknumber", "pagenumber", "coordinatex", "coordinatey", "width", "height", "content1", "content2", "content3", "content4", "type", "attr1", "attr2", "attr3", "attr4", "attr5", "attr6", "attr7", "attr8", "labelname", "labelcolor", "createdate", "updatedate" }, null, null, null, null, "notebooknumber asc, pagenumber asc, coordinatex asc, coordinatey asc");

    TechoLiteRecord tlr = new TechoLiteRecord();

    if (cursor.moveToFirst()) {
      do {
        if (cursor.getInt(0) == notebooknumber && cursor.getInt(1) == pagenumber && cursor.getInt(2) == coordinatex && cursor.getInt(3) == coordinatey) {

          tlr.notebooknumber = cursor.getInt(0);
          tlr.pagenumber = cursor.getInt(1);
          tlr.coordinatex = cursor.getInt(2);
          tlr.coordinatey = cursor.getInt(3);
          tlr.width = cursor.getInt(4);
          tlr.height = cursor.getInt(5);
          tlr.content1 = cursor.getString(6);
          tlr.content2 = cursor.getString(7);
          tlr.content3 = cursor.getString(8);
          tlr.content4 = cursor.getString(9);
          tlr.type = cursor.getString(10);
          tlr.attr1 = cursor.getString(11);
          tlr.attr2 = cursor.getString(12);
          tlr.attr3 = cursor.getString(13);
          tlr.attr4 = cursor.getString(14);
          tlr.attr5 = cursor.getString(15);
          tlr.attr6 = cursor.getString(16);
          tlr.attr7 = cursor.getString(17);
          tlr.attr8 = cursor.getString(18);
          tlr.labelname = cursor.getString(19);
          tlr.labelcolor = cursor.getString(20);
          tlr.createdate = cursor.getString(21);
          tlr.updatedate = cursor.getString(22);
          break;
        }
      } while (cursor.moveToNext());
    }
    cursor.close();
    return tlr;
  }


  /**
   * Positional read: pos counts from 0 over one notebook's rows in page, x, y order. Example: rows
   * at (page 1, 0, 0), (1, 0, 1) and (2, 0, 0) give pos 2 the page 2 row. A negative pos, or one
   * past the last row, returns a record with no fields set.
   */
  public TechoLiteRecord readRecord(int pos, int notebooknumber) {
    Cursor cursor = db.query(DB_TABLE, new String[] { "notebooknumber", "pagenumber", "coordinatex", "coordinatey", "width", "height", "content1", "content2", "content3", "content4", "type", "attr1", "attr2", "attr3", "attr4", "attr5", "attr6", "attr7", "attr8", "labelname", "labelcolor", "createdate", "updatedate" }, "notebooknumber" + " =" + notebooknumber, null, null, null, "notebooknumber asc, pagenumber asc, coordinatex asc, coordinatey asc");
    int pp = 0;
    TechoLiteRecord tlr = new TechoLiteRecord();

    if (cursor.moveToFirst()) {
      do {
        if (pp == pos) {
          tlr.notebooknumber = cursor.getInt(0);
          tlr.pagenumber = cursor.getInt(1);
          tlr.coordinatex = cursor.getInt(2);
          tlr.coordinatey = cursor.getInt(3);
          tlr.width = cursor.getInt(4);
          tlr.height = cursor.getInt(5);
          tlr.content1 = cursor.getString(6);
          tlr.content2 = cursor.getString(7);
          tlr.content3 = cursor.getString(8);
          tlr.content4 = cursor.getString(9);
          tlr.type = cursor.getString(10);
          tlr.attr1 = cursor.getString(11);
          tlr.attr2 = cursor.getString(12);
          tlr.attr3 = cursor.getString(13);
          tlr.attr4 = cursor.getString(14);
          tlr.attr5 = cursor.getString(15);
          tlr.attr6 = cursor.getString(16);
          tlr.attr7 = cursor.getString(17);
          tlr.attr8 = cursor.getString(18);
          tlr.labelname = cursor.getString(19);
          tlr.labelcolor = cursor.getString(20);
          tlr.createdate = cursor.getString(21);
          tlr.updatedate = cursor.getString(22);
          break;
        }
        // Counts only rows before the match, so pp equals pos while the target row is current.
        pp++;
      } while (cursor.moveToNext());
    }
    cursor.close();
    return tlr;
  }

  /**
   * Removes all rows with this key; has no effect if none match.
   */
  public void deleteRecord(int notebooknumber, int pagenumber, int coordinatex, int coordinatey){
    String whereClause = "notebooknumber  = '" + notebooknumber + "'"
            + " and pagenumber = '" + pagenumber + "'"
            +  " and coordinatex = '" + coordinatex + "'"
            +  " and coordinatey ='" + coordinatey + "'";

      db.delete(DB_TABLE, whereClause, null);

  }

  /**
   * Returns content1 of every row in every notebook, in key order, each cut to its first 30
   * characters; an empty table gives an empty array.
   */
  public String[] readContentAbstract() {
    Cursor cursor = db.query(DB_TABLE, new String[] { "content1" }, null, null, null, null, "notebooknumber asc, pagenumber asc, coordinatex asc, coordinatey asc");
    String[] contentarray = new String[cursor.getCount()];
    if (cursor.moveToFirst()) {
      int i = 0;
      do {
        contentarray[i] = cursor.getString(0);
        if (contentarray[i].length() > 30) {
          contentarray[i] = contentarray[i].substring(0, 30);
        }
        i++;
      } while (cursor.moveToNext());
    }
    cursor.close();
    return contentarray;
  }




  /**
   * Counts the notebook's rows by stepping through the cursor and returns the count minus one, the
   * last valid pos for readRecord(pos, notebooknumber): 5 rows give 4, and no rows give -1.
   */
  public int getTechoLiteCount(int notebooknumber) {
    String[] columns = {"notebooknumber", "pagenumber"};
    Cursor cursor = db.query(DB_TABLE, columns, "notebooknumber" + " =" + notebooknumber, null, null, null, "notebooknumber");
    int totalLines = 0;
    if (cursor.moveToFirst()) {
      do {
        totalLines++;
      } while (cursor.moveToNext());
    }
    cursor.close();


    return totalLines-1;
  }

  public int getTechoLiteMaxPagenumber(int notebooknumber) {
    // An aggregate without GROUP BY returns exactly one row; MAX is NULL when no row matches,
    // which the null check below turns into 1, while pages 1 and 3 give 3.
    String sql = "SELECT MAX(pagenumber) FROM " + DB_TABLE +  " WHERE notebooknumber =" + notebooknumber;
    Cursor cursor = db.rawQuery(sql,null);
    String MaxPagetext = "0";
    if (cursor.moveToFirst()) {
      do {
        // getString returns the integer maximum as decimal text, which parseInt reads back.
        MaxPagetext =  cursor.getString(0);
      } while (cursor.moveToNext());
    }
    cursor.close();

    if(MaxPagetext == null) MaxPagetext = "1";

    return Integer.parseInt(MaxPagetext);
  }

  /**
   * Closes the shared connection, which is not reopened, so later calls on this instance fail.
   */
  public void closeDB() {
    db.close();
  }
}
