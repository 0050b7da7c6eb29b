/*
 * Treats permissions as bit masks, where a right is a bit index and a right string lists indices
 * separated by commas. MakeRightValue turns "0,2" into 1 + 4 = 5, and GetRightString turns 5 back
 * into "2,0", highest first. The int and long variants work alike.
 */
package com.mellatra.core.util;

import java.util.ArrayList;
import java.util.List;

public class Power
{
  public static long PlusValueLong(long oldValue, long value)
  {
    // value is a bit index, not a mask, so 3 becomes the mask 8.
    long l = MakeRightValueLong(String.valueOf(value));
    // Adds the mask only when some of its bits are missing. Old 5 with index 1 gives 5 | 2 = 7, so
    // the result is 7, and adding the same index again leaves 7.
    if ((oldValue | l) != oldValue)
    {
      oldValue += l;
    }
    return oldValue;
  }

  public static long MinusValueLong(long oldValue, long value)
  {
    long l = MakeRightValueLong(String.valueOf(value));
    // Subtracts only when every bit is present, so removing a right not held leaves the value
    // unchanged; 7 minus index 1 gives 5.
    if ((oldValue | l) == oldValue)
    {
      oldValue -= l;
    }
    return oldValue;
  }

  public static long MakeRightValueLong(String str)
  {
    double dRightValue = 0.0D;
    if (!android.text.TextUtils.isEmpty(str))
    {
      for (String s : str.split(","))
      {
        // Each index adds 2^index, so a repeated index counts twice: "1,1" gives 4. Non-numeric
        // text throws NumberFormatException.
        dRightValue += Math.pow(2.0D, Double.valueOf(s).doubleValue());
      }
    }
    return (long)dRightValue;
  }

  public static String GetLongRightString(long iRight)
  {
    String s = "";
    if (iRight == 0L)
    {
      return s;
    }
    long iTemp = iRight;
    double dLog = Math.log(iTemp) / Math.log(2.0D);
    List list = new ArrayList();
    while ((0L != iTemp) && (dLog >= 0.0D))
    {
      dLog = Math.floor(dLog);
      // True only when iTemp equals 2^(dLog+1), meaning the floating logarithm of an exact power
      // of two fell just below the integer. The exponent is then raised so the right bit is
      // removed.
      if ((iTemp > Math.pow(2.0D, 1.0D + dLog) - 1.0D) && (iTemp < Math.pow(2.0D, 1.0D + dLog) + 1.0D))
      {
        dLog += 1.0D;
      }
      list.add(Integer.valueOf((int)dLog));
      iTemp -= (long)Math.pow(2.0D, dLog);
      // Once iTemp reaches 0, the log is negative infinity, which also ends the loop.
      dLog = Math.log(iTemp) / Math.log(2.0D);
    }

    s = android.text.TextUtils.join(",", list.toArray());

    return s;
  }

  public static int PlusValue(int oldValue, int value)
  {
    int i = MakeRightValue(String.valueOf(value));
    if ((oldValue | i) != oldValue)
    {
      oldValue += i;
    }
    return oldValue;
  }

  public static int MinusValue(int oldValue, int value)
  {
    int i = MakeRightValue(String.valueOf(value));
    if ((oldValue | i) == oldValue)
    {
      oldValue -= i;
    }
    return oldValue;
  }

  public static int MakeRightValue(String str)
  {
    double dRightValue = 0.0D;
    if (!android.text.TextUtils.isEmpty(str))
    {
      for (String s : str.split(","))
      {
        dRightValue += Math.pow(2.0D, Double.valueOf(s).doubleValue());
      }
    }
    return (int)dRightValue;
  }

  public static String GetRightString(int iRight)
  {
    String s = "";
    if (iRight == 0)
    {
      return s;
    }
    int iTemp = iRight;
    double dLog = Math.log(iTemp) / Math.log(2.0D);
    List list = new ArrayList();
    while ((iTemp != 0) && (dLog >= 0.0D))
    {
      dLog = Math.floor(dLog);
      if ((iTemp > Math.pow(2.0D, dLog + 1.0D) - 1.0D) && (iTemp < Math.pow(2.0D, dLog + 1.0D) + 1.0D))
      {
        dLog += 1.0D;
      }
      list.add(Integer.valueOf((int)dLog));
      iTemp -= (int)Math.pow(2.0D, dLog);
      dLog = Math.log(iTemp) / Math.log(2.0D);
    }

    s = android.text.TextUtils.join(",", list.toArray());

    return s;
  }

  /**
   * Here i is a mask, not an index, and the result is true when every bit of i is set in status.
   * Status 5 with i 4 is true, and with i 2 is false.
   */
  public static boolean ValidateRight(Integer status, int i)
  {
    return (status | i) == status;
  }
}
