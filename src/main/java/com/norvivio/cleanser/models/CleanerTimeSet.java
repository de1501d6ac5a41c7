/*
 * Models one purifier schedule entry: a set of weekdays, a start and end time and an on/off flag.
 * Days packs the weekdays into a bitmask and converts it to and from number lists and day names,
 * and DayTime parses and prints hour:minute. Each entry keeps two parallel forms: the string
 * fields day, start_time, end_time and open, used by the JSON writers and copy, and the typed
 * fields days, startTime, endTime and isOpen. copy rebuilds days from the day string.
 */
package com.norvivio.cleanser.models;

import android.text.format.Time;

public class CleanerTimeSet {
	/**
	 * Bit i stands for the (i+1)th day from Monday, so Monday plus Friday is 1 + 16 = 17.
	 */
	public static class Days {
		public final static int None = 0;
		public final static int Monday = 1 << 0;
		public final static int Tuesday = 1 << 1;
		public final static int Wednesday = 1 << 2;
		public final static int Thursday = 1 << 3;
		public final static int Friday = 1 << 4;
		public final static int Saturday = 1 << 5;
		public final static int Sunday = 1 << 6;
		/**
		 * Index 0 is Monday, so getNumPerDay's dayIdx - 1 maps 1 to 7 onto this array.
		 */
		public final static int WEEKDAYS[] = {Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday};

		private int mValue;

		public Days() {
			this.mValue = 0;
		}

		public Days(int v) {
			this.mValue = v;
		}

		public int value() {
			return mValue;
		}

		/**
		 * True if any bit of d is set, so a mask of several days tests for at least one of them.
		 */
		public boolean has(int d) {
			return (mValue & d) != 0;
		}

		public void add(int d) {
			mValue = mValue | d;
		}

		public void remove(int d) {
			mValue = mValue & ~d;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (has(Monday)) sb.append("周一 ");
			if (has(Tuesday)) sb.append("周二 ");
			if (has(Wednesday)) sb.append("周三 ");
			if (has(Thursday)) sb.append("周四 ");
			if (has(Friday)) sb.append("周五 ");
			if (has(Saturday)) sb.append("周六 ");
			if (has(Sunday)) sb.append("周日 ");
			return sb.toString();
		}

		/**
		 * Lists the set days as 1 (Monday) to 7 (Sunday), comma separated with no spaces, e.g.
		 * value 5 gives "1,3"; an empty set gives "".
		 */
		public String toNumbers() {
			StringBuilder sb = new StringBuilder();
			if (has(Days.Monday)) sb.append("1");
			if (has(Days.Tuesday)) {
				if (sb.length() != 0) sb.append(",");
				sb.append("2");
			}
			if (has(Days.Wednesday)) {
				if (sb.length() != 0) sb.append(",");
				sb.append("3");
			}
			if (has(Days.Thursday)) {
				if (sb.length() != 0) sb.append(",");
				sb.append("4");
			}
			if (has(Days.Friday)) {
				if (sb.length() != 0) sb.append(",");
				sb.append("5");
			}
			if (has(Days.Saturday)) {
				if (sb.length() != 0) sb.append(",");
				sb.append("6");
			}
			if (has(Days.Sunday)) {
				if (sb.length() != 0) sb.append(",");
				sb.append("7");
			}
			return sb.toString();
		}

		/**
		 * Adds to the current bits rather than replacing them, then returns this. Empty pieces are
		 * skipped, numbers outside 1 to 7 are ignored, and non-numeric pieces throw
		 * NumberFormatException.
		 */
		public Days fromNumbers(String numbers) {
			String[] ns = numbers.split(",");
			for (String s : ns) {
				if (s.length() == 0) continue;
				int i = Integer.parseInt(s);
				switch (i) {
					case 1:
						this.add(Days.Monday);
						break;
					case 2:
						this.add(Days.Tuesday);
						break;
					case 3:
						this.add(Days.Wednesday);
						break;
					case 4:
						this.add(Days.Thursday);
						break;
					case 5:
						this.add(Days.Friday);
						break;
					case 6:
						this.add(Days.Saturday);
						break;
					case 7:
						this.add(Days.Sunday);
						break;
				}
			}
			return this;
		}

		/**
		 * Splits on single spaces and matches English day names in any case, adding to the current
		 * bits; it cannot read toString's output, which uses other names.
		 */
		@SuppressWarnings("deprecation")
		public Days fromString(String days) {
			String[] ds = days.split(" ");
			for (String s : ds) {
				if (s.equalsIgnoreCase("Monday")) this.add(Days.Monday);
				if (s.equalsIgnoreCase("Tuesday")) this.add(Days.Tuesday);
				if (s.equalsIgnoreCase("Wednesday")) this.add(Days.Wednesday);
				if (s.equalsIgnoreCase("Thursday")) this.add(Days.Thursday);
				if (s.equalsIgnoreCase("Friday")) this.add(Days.Friday);
				if (s.equalsIgnoreCase("Saturday")) this.add(Days.Saturday);
				if (s.equalsIgnoreCase("Sunday")) this.add(Days.Sunday);
			}

			return this;
		}
	}

	/**
	 * toString does not pad, so 9 hours and 5 minutes prints as "9:5".
	 */
	public static class DayTime extends Time {
		public DayTime() {
		}

		@Override
		public String toString() {
			return Integer.toString(this.hour) + ":" + Integer.toString(this.minute);
		}


		/**
		 * Text before the first colon becomes hour and the rest becomes minute, e.g. "07:30" gives
		 * 7 and 30. With no colon, or a colon at the start, both keep their initial values;
		 * non-numeric parts throw NumberFormatException.
		 */
		public static DayTime fromString(String s) {
			DayTime ret = new DayTime();
			int i = s.indexOf(":");
			if (i > 0 && i < s.length()) {
				ret.hour = Integer.parseInt(s.substring(0, i));
				ret.minute = Integer.parseInt(s.substring(i + 1));
			}
			return ret;
		}

	}

	/**
	 * The defaults describe an all-day, switched-on entry with no days; startTime, endTime and
	 * isOpen stay null and false.
	 */
	public CleanerTimeSet() {
		days = new Days();
		day = "";
		start_time = "00:00";
		end_time = "23:59";
		open = 1;
	}

	public Days days;
	public DayTime startTime;
	public DayTime endTime;
	public boolean isOpen;

	public String day;
	public String start_time;
	public String end_time;
	public int open;

	/**
	 * Copies only the string fields and rebuilds days from day, e.g. "1,3" gives Monday and
	 * Wednesday. Bits in days that were never written back to day are not carried over, and the
	 * typed time fields stay null.
	 */
	@SuppressWarnings("deprecation")
	public CleanerTimeSet copy() {
		CleanerTimeSet ret = new CleanerTimeSet();
		ret.day = this.day;
		ret.start_time = this.start_time;
		ret.end_time = this.end_time;
		ret.open = this.open;
		ret.days = ret.days.fromNumbers(ret.day);
		return ret;
	}

}
