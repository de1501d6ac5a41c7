// Stand-in for the android-wheel library's WheelViewAdapter: the item count and each item's text.
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {
	int getItemsCount();

	CharSequence getItemText(int index);
}
