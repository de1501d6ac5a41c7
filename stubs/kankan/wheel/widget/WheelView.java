// Small working replacement of the android-wheel library's WheelView, with only the members this
// app calls: it keeps the current item (wrapping when cyclic), tells the changing listeners of a
// change, wraps an animated move in the scrolling listeners' started/finished calls, tells the
// clicking listeners of a tap with the current item, and draws the current item's text.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
	private WheelViewAdapter adapter;
	private boolean cyclic;
	private int currentItem;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(24 * context.getResources().getDisplayMetrics().density);
		setClickable(true);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/** Out-of-range indexes wrap on a cyclic wheel and are ignored otherwise. */
	public void setCurrentItem(int index, boolean animated) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) return;
		if (index < 0 || index >= count) {
			if (!cyclic) return;
			index = ((index % count) + count) % count;
		}
		if (index == currentItem) return;
		// The move happens at once here, with the started and finished scrolling calls made inside
		// this method; the android-wheel library animates the scroll and calls onScrollingFinished
		// only when it ends.
		if (animated) {
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) l.onScrollingStarted(this);
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) l.onChanged(this, old, index);
		invalidate();
		if (animated) {
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) l.onScrollingFinished(this);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) performClick();
		return true;
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		// Listeners always get the current item here; in the android-wheel library a tap reports
		// the index of the item under the finger, which can be above or below the current one.
		for (OnWheelClickedListener l : new ArrayList<OnWheelClickedListener>(clickingListeners)) l.onItemClicked(this, currentItem);
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = (int) (paint.getTextSize() * 3), h = (int) (paint.getTextSize() * 3);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null) return;
		CharSequence text = adapter.getItemText(currentItem);
		if (text == null) return;
		float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(text.toString(), getWidth() / 2f, y, paint);
	}
}
