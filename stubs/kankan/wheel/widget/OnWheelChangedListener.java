// Stand-in for the android-wheel library's OnWheelChangedListener (written from this app's calls).
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
