/*
 * One stored entry as returned by TechoLiteDatabase.readRecord; every String field starts empty
 * rather than null.
 */
package org.fenrinix.techolite;

public class TechoLiteRecord {
	public int notebooknumber = 0;
	public int pagenumber = 0;
	/**
	 * TechoLiteList copies coordinatex and coordinatey into its current line and column.
	 */
	public int coordinatex = 0;
	public int coordinatey = 0;
	public int width = 0;
	public int height = 0;
	/**
	 * content1 supplies the list title, character count, clipboard text and notification text.
	 */
	public String content1 = "";
	public String content2 = "";
	public String content3 = "";
	public String content4 = "";
	public String type = "";
	public String attr1 = "";
	public String attr2 = "";
	public String attr3 = "";
	public String attr4 = "";
	public String attr5 = "";
	public String attr6 = "";
	public String attr7 = "";
	public String attr8 = "";
	public String labelname = "";
	public String labelcolor = "";
	/**
	 * TechoLiteList writes these as year-month-day with a zero-based month.
	 */
	public String createdate = "";
	public String updatedate = "";

	TechoLiteRecord() {}
}
