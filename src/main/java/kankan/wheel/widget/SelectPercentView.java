/*
 * Draws a row of max dots, one per equal-width slot, and marks the index given to setPoint in
 * white. Changing the point starts a Handler-driven animation: update lowers remain every d_time
 * ms and redraws. Meanwhile onDraw grows the new dot's radius toward 8 and shrinks the previous
 * dot's radius back toward 6.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class SelectPercentView extends View {
	
	int d_time = 1000/50;
	int total_time = 300;
	
	Paint paint = new Paint();
	
	public SelectPercentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	public SelectPercentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public SelectPercentView(Context context) {
		super(context);
		initialize();
	}
	
	private void initialize() {
		paint.setAntiAlias(true);
		handler = new Handler();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		getLayoutParams().height = 20;
	}
	
	int max = 5;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (width == 0) {
			width = getWidth();
			getLayoutParams().height = 20;
		}
		
		for (int x = 0; x < max; x++) {
			float len;
			if(x==point){
				if (remain > 0) {
					// remain counts down from total_time, and the first frame has 280, giving
					// about 6.13. The radius then rises to 8 when remain reaches 0.
					len = 8.0f - 2.0f * remain / total_time;
				}else{
					len = 8.0f;
				}
				paint.setColor(Color.WHITE);
			}else if(x==prev_point){
				if (remain > 0) {
					len = 6.0f + 2.0f * remain / total_time;
				}else{
					len = 6.0f;
				}
				paint.setColor(0xffd0d0d0);
			}else{
				len = 6.0f;
				paint.setColor(0xffd0d0d0);
			}
			// Each dot is centred in its slot at y 10. With width 500 and max 5, dot 2 lands at x
			// 250.
			canvas.drawCircle((width * (x + 0.5f))/max, 10, len, paint);
		}
	}

	private int point, prev_point;
	int temp_x, width;
	int remain;
	Handler handler ;
	Runnable update = new Runnable() {
		@Override
		public void run() {
			remain -= d_time;
			postInvalidate();
			if(remain > 0)
			handler.postDelayed(update, d_time);
		}
	};

	public void setPoint(int point) {
		if (this.point != point) {
			prev_point = this.point;
			this.point = point;
			// Restarting remain and dropping any queued update makes a quick second call begin a
			// fresh run of 15 steps of 20 ms. Without the removal, two updates would run at once
			// and double the speed.
			remain = total_time;
			handler.removeCallbacks(update);
			handler.post(update);
			
		}
	}
	
}
