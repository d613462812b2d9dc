package dz.geocontact.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie menu: the entries are wedges of a ring around a centre circle, the first one on top, each
 * in its colour with its icon and label. Touching an entry and releasing on it activates it.
 */
public class RadialMenuWidget extends View {

	/**
	 * A menu entry; it overrides what it needs. getIcon is a drawable id, 0 for none.
	 */
	public static abstract class RadialMenuEntry {
		public String getLabel() { return null; }
		public int getIcon() { return 0; }
		public int getDefaultColor() { return Color.DKGRAY; }
		public void menuActiviated() { }
	}

	private static final int NONE = -2, CENTER = -1;

	private final List<RadialMenuEntry> entries = new ArrayList<RadialMenuEntry>();
	private RadialMenuEntry centerCircle;
	private int minIconSize = 15, maxIconSize = 100;
	private int pressed = NONE;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public RadialMenuWidget(Context context) {
		super(context);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setShadowLayer(2, 1, 1, Color.BLACK);
		setTextSize(13);
	}

	/**
	 * The menu is drawn at once, it has no opening animation whatever the speed.
	 */
	public void setAnimationSpeed(long millis) {
	}

	/**
	 * Icons are scaled to fit their wedge, but never below min nor above max pixels.
	 */
	public void setIconSize(int min, int max) {
		minIconSize = min;
		maxIconSize = max;
		invalidate();
	}

	/**
	 * The size of the labels, in sp.
	 */
	public void setTextSize(int size) {
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				getResources().getDisplayMetrics()));
		invalidate();
	}

	public void setCenterCircle(RadialMenuEntry entry) {
		centerCircle = entry;
		invalidate();
	}

	public void addMenuEntry(RadialMenuEntry entry) {
		entries.add(entry);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (320 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	private float outerRadius() {
		return Math.min(getWidth(), getHeight()) / 2f - 4;
	}

	private float innerRadius() {
		return entries.isEmpty() ? outerRadius() : outerRadius() * 0.35f;
	}

	private float sweep() {
		return 360f / entries.size();
	}

	private int color(RadialMenuEntry entry, int index) {
		int c = entry.getDefaultColor();
		// a pressed entry is drawn lighter
		return index != pressed ? c : Color.rgb((Color.red(c) + 255) / 2,
				(Color.green(c) + 255) / 2, (Color.blue(c) + 255) / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = innerRadius(), rr = outerRadius();
		oval.set(cx - rr, cy - rr, cx + rr, cy + rr);
		for (int i = 0; i < entries.size(); i++) {
			RadialMenuEntry entry = entries.get(i);
			float start = -90 - sweep() / 2 + i * sweep();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color(entry, i));
			canvas.drawArc(oval, start, sweep(), true, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.WHITE);
			canvas.drawArc(oval, start, sweep(), true, paint);
			double mid = Math.toRadians(start + sweep() / 2);
			float mr = (r + rr) / 2;
			int icon = (int) Math.min((rr - r) / 2, mr * Math.toRadians(sweep()) / 2);
			drawEntry(canvas, entry, cx + mr * (float) Math.cos(mid), cy + mr * (float) Math.sin(mid), icon);
		}
		if (centerCircle != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color(centerCircle, CENTER));
			canvas.drawCircle(cx, cy, r, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(cx, cy, r, paint);
			drawEntry(canvas, centerCircle, cx, cy, (int) (r * 1.2f));
		}
	}

	/**
	 * Draws the icon and the label of the entry centred on (x, y), the icon above the label.
	 */
	private void drawEntry(Canvas canvas, RadialMenuEntry entry, float x, float y, int iconSize) {
		String label = entry.getLabel();
		Drawable icon = entry.getIcon() == 0 ? null : getResources().getDrawable(entry.getIcon());
		iconSize = Math.max(minIconSize, Math.min(maxIconSize, iconSize));
		float textHeight = label == null ? 0 : textPaint.getTextSize();
		float top = y - ((icon == null ? 0 : iconSize) + textHeight) / 2;
		if (icon != null) {
			icon.setBounds((int) (x - iconSize / 2f), (int) top, (int) (x + iconSize / 2f), (int) top + iconSize);
			icon.draw(canvas);
			top += iconSize;
		}
		if (label != null) {
			canvas.drawText(label, x, top + textHeight - textPaint.descent(), textPaint);
		}
	}

	/**
	 * The entry at (x, y): CENTER, an index of entries, or NONE.
	 */
	private int entryAt(float x, float y) {
		float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
		double d = Math.hypot(dx, dy);
		if (d <= innerRadius())
			return centerCircle != null ? CENTER : NONE;
		if (d > outerRadius() || entries.isEmpty())
			return NONE;
		double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90 + sweep() / 2;
		angle = ((angle % 360) + 360) % 360;
		return Math.min(entries.size() - 1, (int) (angle / sweep()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressed = entryAt(event.getX(), event.getY());
				invalidate();
				return pressed != NONE;
			case MotionEvent.ACTION_UP:
				int released = entryAt(event.getX(), event.getY());
				int wasPressed = pressed;
				pressed = NONE;
				invalidate();
				if (released == wasPressed && released != NONE) {
					(released == CENTER ? centerCircle : entries.get(released)).menuActiviated();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				pressed = NONE;
				invalidate();
				return true;
		}
		return true;
	}
}
