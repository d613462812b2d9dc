// Small replacement of the TextDrawable library (not served by the registries), with the members the app calls.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

/** A coloured rounded rectangle with a text in its middle. */
public class TextDrawable extends ShapeDrawable {

	public interface IShapeBuilder {
		TextDrawable buildRoundRect(String text, int color, int radius);
	}

	private final String text;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private TextDrawable(String text, int color, int radius) {
		super(new RoundRectShape(radii(radius), null, null));
		this.text = text;
		getPaint().setColor(color);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	private static float[] radii(int radius) {
		float[] radii = new float[8];
		Arrays.fill(radii, radius);
		return radii;
	}

	public static IShapeBuilder builder() {
		return TextDrawable::new;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect r = getBounds();
		textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
		canvas.drawText(text, r.centerX(), r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
