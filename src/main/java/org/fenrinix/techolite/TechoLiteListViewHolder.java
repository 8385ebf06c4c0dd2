/*
 * Holds the row child views that getView looks up once and stores as the row's tag.
 */
package org.fenrinix.techolite;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class TechoLiteListViewHolder {
    public ImageView tagcolor;
    public ImageView spliter;
    public TextView itemname;
    public ImageButton deletebutton;
    public TextView createdate;
}
