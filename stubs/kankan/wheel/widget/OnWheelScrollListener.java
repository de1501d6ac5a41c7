// Stand-in for the android-wheel library's OnWheelScrollListener (written from this app's calls).
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
