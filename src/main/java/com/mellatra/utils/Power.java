/*
 * Treats an int or long as a set of rights, each right a bit index, and converts between that
 * bitmask and a comma-separated list of indices. The Plus and Minus methods set or clear one bit
 * and leave the value unchanged if the bit is already in that state.
 */
package com.mellatra.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Power {
	public static long PlusValueLong(long oldValue, long value) {
		long iTemp = MakeRightValueLong(String.valueOf(value));

		// value is a bit index: old 5 with value 1 gives mask 2, and 5|2 is 7, so the result is 7;
		// with value 2 the bit is already set and 5 stays.
		if ((oldValue | iTemp) != oldValue) {
			oldValue += iTemp;
		}
		return oldValue;
	}

	public static long MinusValueLong(long oldValue, long value) {
		long iTemp = MakeRightValueLong(String.valueOf(value));

		if ((oldValue | iTemp) == oldValue) {
			oldValue -= iTemp;
		}
		return oldValue;
	}

	/**
	 * Sums powers of two in double; "1,3" gives 2+8 = 10. A repeated index is added twice.
	 */
	public static long MakeRightValueLong(String str) {
		if (!TextUtils.isEmpty(str)) {
			double dRightValue = 0.0;
			String[] temp = str.split(",");
			for (String value : temp) {
				dRightValue += Math.pow(2, Double.valueOf(value));
			}
			return (long) dRightValue;
		}
		return 0;

	}

	public static String GetLongRightString(long iRight) {
		if (0 == iRight) {
			return "";
		}
		List<Integer> list = new ArrayList<Integer>();
		long iTemp = iRight;
		double dLog = Math.log(iTemp) / Math.log(2.0);
		// Peels off the highest bit each round: 10 gives log2 3.32, floor 3, list 3, remainder 2,
		// then 1, so the result is "3,1" in descending order. The check below raises the exponent
		// when the remaining value is exactly the next power of two but the log rounded down.
		while ((0 != iTemp) && dLog >= 0.0) {
			dLog = Math.floor(dLog);
			if (iTemp > (Math.pow(2.0f, dLog + 1) - 1)
					&& iTemp < (Math.pow(2.0f, dLog + 1) + 1)) {
				dLog = dLog + 1;
			}
			list.add((int) dLog);
			iTemp -= (long) (Math.pow(2, dLog));
			dLog = Math.log(iTemp) / Math.log(2.0);
		}

		return TextUtils.join(",", list.toArray());
	}

	public static int PlusValue(int oldValue, int value) {
		int iTemp = MakeRightValue(String.valueOf(value));

		if ((oldValue | iTemp) != oldValue) {
			oldValue += iTemp;
		}
		return oldValue;
	}

	public static int MinusValue(int oldValue, int value) {
		int iTemp = MakeRightValue(String.valueOf(value));

		if ((oldValue | iTemp) == oldValue) {
			oldValue -= iTemp;
		}
		return oldValue;
	}

	public static int MakeRightValue(String str) {
		double dRightValue = 0.0;
		if (!TextUtils.isEmpty(str)) {
			String[] temp = str.split(",");
			for (String value : temp) {
				dRightValue += Math.pow(2, Double.valueOf(value));
			}
		}
		return (int) dRightValue;
	}

	public static String GetRightString(int iRight) {
		if (0 == iRight) {
			return "";
		}
		List<Integer> list = new ArrayList<Integer>();

		int iTemp = iRight;
		double dLog = Math.log(iTemp) / Math.log(2.0);
		// Same peeling as GetLongRightString, in int.
		while ((0 != iTemp) && dLog >= 0.0) {
			dLog = Math.floor(dLog);
			if (iTemp > (Math.pow(2.0f, dLog + 1) - 1)
					&& iTemp < (Math.pow(2.0f, dLog + 1) + 1)) {
				dLog = dLog + 1;
			}
			list.add((int) dLog);
			iTemp -= (int) (Math.pow(2, dLog));
			dLog = Math.log(iTemp) / Math.log(2.0);
		}

		return TextUtils.join(",", list.toArray());

	}
}
