/*
 * Turns small integer settings into display text and day counts. Percentages use a scale of 5%
 * steps, and a 0–15 interval index is shared by describeInterval, describePostpone and
 * intervalDays. Text comes from the Context's string resources, and the formatting methods reuse
 * one StringBuffer.
 */
package app.backup;

import android.content.Context;

import app.util.DateTimeUtils;

import com.selnevik.egoTimerPlus.R;

public class IntervalFormatter {
  StringBuffer sb;
  Context context;

  public IntervalFormatter(Context context) {
    this.context = context;
    this.sb = new StringBuffer();
  }

  public int scale(int input) {
    return input * 5;
  }

  /**
   * Formats the value scaled in 5% steps as a percentage.
   *
   * @param value number of 5% steps
   */
  public String formatPercent(int value) {
    // The shared buffer is cleared first. For example, value 3 scales to 15 and yields "15%".
    sb.setLength(0);
    sb.append(Integer.toString(scale(value)));
    sb.append("%");
    return sb.toString();
  }

  public int unscalePercent(String p) {
    // Integer division truncates, so "17" gives 3, which formatPercent shows as 15%.
    int i = DateTimeUtils.parseIntOrZero(p) / 5;
    return i;
  }

  public String describeInterval(int i) {
    // Indexes 7 through 14 map in pairs to the same text, matching intervalDays. Any value outside
    // 0–15 yields an empty string.
    switch (i) {
      case 0:
        return this.context.getString(R.string.Today);
      case 1:
        return "1 " + this.context.getString(R.string.day);
      case 2:
        return "2 " + this.context.getString(R.string.days);
      case 3:
        return "3 " + this.context.getString(R.string.days);
      case 4:
        return "4 " + this.context.getString(R.string.days);
      case 5:
        return "5 " + this.context.getString(R.string.days);
      case 6:
        return "6 " + this.context.getString(R.string.days);
      case 7:
        return "1 " + this.context.getString(R.string.week);
      case 8:
        return "1 " + this.context.getString(R.string.week);
      case 9:
        return "2 " + this.context.getString(R.string.weeks);
      case 10:
        return "2 " + this.context.getString(R.string.weeks);
      case 11:
        return "3 " + this.context.getString(R.string.weeks);
      case 12:
        return "3 " + this.context.getString(R.string.weeks);
      case 13:
        return "1 " + this.context.getString(R.string.month);
      case 14:
        return "1 " + this.context.getString(R.string.month);
      case 15:
        return this.context.getString(R.string.SetTaskInactive);
    }

    return "";
  }

  public String describePostpone(int value) {
    // Index 15 is shown without the postpone prefix.
    if (value == 15) {
      return describeInterval(value);
    } else {
      sb.setLength(0);
      sb.append(this.context.getString(R.string.PostponeFor));
      sb.append(":  ");
      sb.append(describeInterval(value));
      return sb.toString();
    }
  }

  public int intervalDays(int value) {

    // Uses the same index as describeInterval, and 15 returns -1 rather than a day count.
    if (value == 0) return 0;
    if (value == 1) return 1;
    if (value == 2) return 2;

    if (value == 3) return 3;
    if (value == 4) return 4;
    if (value == 5) return 5;
    if (value == 6) return 6;

    if (value == 7 || value == 8) return 7;
    if (value == 9 || value == 10) return 14;
    if (value == 11 || value == 12) return 21;
    if (value == 13 || value == 14) return 30;

    if (value == 15) return -1;


    // Any other index, such as 16 or -1, falls back to 1 day, although describeInterval shows an
    // empty string for it.
    return 1;
  }


}
