// Small working replacement of the android-wheel library's NumericWheelAdapter: items are the
// numbers min..max, each formatted with the given format (or plainly when it is null).
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter implements WheelViewAdapter {
	private final int min, max;
	private final String format;

	public NumericWheelAdapter(Context context, int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return max - min + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) return null;
		int value = min + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
