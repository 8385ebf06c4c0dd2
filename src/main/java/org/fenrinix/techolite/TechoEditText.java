package org.fenrinix.techolite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The EditText of each page. It draws a ruled line under every line of text, and on down to the
 * bottom of the view, in the colour given by setPaintColor.
 */
public class TechoEditText extends EditText {
	private Paint paint = new Paint();

	public TechoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPaintColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lineHeight = getLineHeight();
		int lines = Math.max(getLineCount(), getHeight() / lineHeight);
		for (int i = 0; i < lines; i++) {
			int y = getPaddingTop() + (i + 1) * lineHeight;
			canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, paint);
		}
		super.onDraw(canvas);
	}
}
