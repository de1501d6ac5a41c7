/*
 * Each draw fits a centred square to the view's current size and paints a disc and a sector into
 * it; writing the public percentage takes effect the next time the view is drawn.
 */
package com.norvivio.cleanser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws percentage (0..100) as a share of a circle: a grey disc with a coloured sector from the
 * top, clockwise.
 */
public class PercentView extends View {
	public int percentage = 0;
	private Paint paint = new Paint();
	private RectF oval = new RectF();

	public PercentView(Context context) {
		super(context);
		paint.setAntiAlias(true);
	}

	public PercentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The largest square that fits: for a 200 x 100 view, size is 100, left is 50 and top is
		// 0.
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		oval.set(left, top, left + size, top + size);
		paint.setColor(0xffd0d0d0);
		canvas.drawOval(oval, paint);
		// Out-of-range values are clamped, so 150 draws a full circle and -5 draws no sector.
		int p = Math.max(0, Math.min(100, percentage));
		paint.setColor(0xff52b4db);
		// Canvas angles start at three o'clock, so -90 starts at the top; useCenter true makes a
		// wedge, and 25 gives a 90 degree sweep.
		canvas.drawArc(oval, -90, p * 3.6f, true, paint);
	}
}
