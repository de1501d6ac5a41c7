// Stand-in for the android-wheel library's OnWheelClickedListener (written from this app's calls).
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
