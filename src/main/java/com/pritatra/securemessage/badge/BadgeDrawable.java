/*
 * Draws a notification badge: a filled red circle with bold white text centred on it, placed near
 * the bottom-right of the drawable's bounds. Callers set the public text and visible fields, and
 * each draw pass reads them, drawing nothing while visible is false. Alpha and colour filters are
 * ignored.
 */
package com.pritatra.securemessage.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public final class BadgeDrawable extends Drawable {
	private float textSize;
	private Paint circlePaint;
	private Paint textPaint;
	private Rect textBounds = new Rect();

	public String text = "";
	public boolean visible = false;

	public BadgeDrawable(Context context) {
		// Converts 10dp to pixels for the screen density, so at density 2 the text is 20px tall.
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

		circlePaint = new Paint();
		circlePaint.setColor(Color.RED); // Badge Color
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE); // Text Color
		textPaint.setTypeface(Typeface.DEFAULT_BOLD); // Text Font
		textPaint.setTextSize(textSize); // Text Size
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public final void draw(Canvas canvas) {
		if (!visible) {
			return;
		}

		Rect r = getBounds();
		float width = r.right - r.left;
		float height = r.bottom - r.top;
		// The radius is 30% of the shorter side, and the centre sits half a radius in from the
		// right and bottom edges, measured from width and height alone. For bounds of 100x60:
		// radius 18, centre (91, 51).
		float radius = Math.min(width, height) * 0.3f;
		float centerX = width - (radius / 2.0f);
		float centerY = height - (radius / 2.0f);

		canvas.drawCircle(centerX, centerY, radius, circlePaint); // Positioning

		// Adjust text to center
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		float textHeight = textBounds.bottom - textBounds.top;
		// The baseline is shifted down by half the measured glyph height so the text sits
		// vertically centred on centerY.
		float textY = centerY + (textHeight / 2.0f);
		canvas.drawText(text, centerX, textY, textPaint); // Position of text
	}

	@Override
	public final void setAlpha(int alpha) {
		// Do nothing
	}

	@Override
	public final void setColorFilter(ColorFilter cf) {
		// Do nothing
	}

	@Override
	public final int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
}
