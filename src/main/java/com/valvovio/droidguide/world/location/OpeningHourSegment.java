/*
 * Parses one segment of an opening-hours definition, such as "jan-mar mon-fri 9:00-17:30", into an
 * optional month range, an optional weekday range and a required hour range, then answers whether
 * a given Date falls inside all three. Tokens are read in that fixed order, with a shared position
 * advancing past each range that is found. A range whose minimum exceeds its maximum wraps around,
 * so "nov-feb", "fri-mon" and "22-2" are all valid. isOpen checks month and weekday through
 * isOpenThatDay first, then the fractional hour.
 */
package com.valvovio.droidguide.world.location;

import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds one segment of an opening hour string (sub-list of an opening hours list)
 */
class OpeningHourSegment {
  /**
   * List index equals Calendar.MONTH numbering (January is 0), so isOpenThatDay compares months
   * directly.
   */
  private static final List<String> months = Lists.newArrayList();
  private static final List<String> days = Lists.newArrayList();
  static {
    months.add("jan");
    months.add("feb");
    months.add("mar");
    months.add("apr");
    months.add("may");
    months.add("jun");
    months.add("jul");
    months.add("aug");
    months.add("sep");
    months.add("oct");
    months.add("nov");
    months.add("dec");

    // Order starts at Sunday, giving indexes 0 to 6 that getDayIndex maps Calendar weekdays onto.
    days.add("sun");
    days.add("mon");
    days.add("tue");
    days.add("wed");
    days.add("thu");
    days.add("fri");
    days.add("sat");
  }

  /**
   * -1 means "no restriction": isOpenThatDay accepts any month or weekday when the minimum is -1.
   */
  private int minMonth = -1;
  private int maxMonth = -1;
  private int minDay = -1;
  private int maxDay = -1;
  // must be between 0 and 24 (for instance, 2.5)
  private double minHour = -1;
  private double maxHour = -1;

  public OpeningHourSegment(String def) throws Exception {
    String stringDef = def.trim();
    // Splits on single spaces; the month token, if any, must be first and the weekday token next.
    String[] comp = stringDef.toLowerCase(Locale.US).split(" ");
    int pos = 0;
    // For example, "jan-mar" has its hyphen at 3, giving minMonth 0 and maxMonth 2.
    if (comp[0].length() >= 3 && months.contains(comp[0].substring(0, 3))) {
      int hyp = comp[0].indexOf("-");
      if (hyp == -1) {
        minMonth = months.indexOf(comp[0]);
        maxMonth = minMonth;
      } else {
        minMonth = months.indexOf(comp[0].substring(0, hyp));
        maxMonth = months.indexOf(comp[0].substring(hyp + 1));
      }
      pos += 1;
    } else {
      maxMonth = -1;
      minMonth = -1;
    }
    if (comp[pos].length() >= 3 && days.contains(comp[pos].substring(0, 3))) {
      int hyp = comp[pos].indexOf("-");
      if (hyp == -1) {
        minDay = days.indexOf(comp[pos]);
        maxDay = minDay;
      } else {
        minDay = days.indexOf(comp[pos].substring(0, hyp));
        maxDay = days.indexOf(comp[pos].substring(hyp + 1));
      }
      pos += 1;
    } else {
      maxDay = -1;
      minDay = -1;
    }
    // The hour range is mandatory, so "jan mon" alone is rejected here.
    if (pos >= comp.length) {
      throw new Exception("Could not parse: " + stringDef);
    }
    int hyp = comp[pos].indexOf("-");
    if (hyp == -1) {
      throw new Exception("Expected a minimum and maximum hour: " + stringDef);
    }

    // For example, "9:30-17" yields minHour 9.5 and maxHour 17.0.
    minHour = parseHour(comp[pos].substring(0, hyp));
    maxHour = parseHour(comp[pos].substring(hyp + 1));
  }

  public static int getDayIndex(Calendar cal) {
    switch (cal.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.SUNDAY:
        return days.indexOf("sun");
      case Calendar.MONDAY:
        return days.indexOf("mon");
      case Calendar.TUESDAY:
        return days.indexOf("tue");
      case Calendar.WEDNESDAY:
        return days.indexOf("wed");
      case Calendar.THURSDAY:
        return days.indexOf("thu");
      case Calendar.FRIDAY:
        return days.indexOf("fri");
      case Calendar.SATURDAY:
        return days.indexOf("sat");
      default:
        return -1;
    }
  }

  /**
   * Minutes become a fraction: "17:45" gives 17 + 45/60 = 17.75, and "8" gives 8.0; non-numeric
   * parts throw NumberFormatException.
   */
  public static double parseHour(String hr) {
    double hour;
    int pos = hr.indexOf(":");
    if (pos == -1) {
      hour = Double.parseDouble(hr);
    } else {
      hour = Double.parseDouble(hr.substring(0, pos));
      hour += Double.parseDouble(hr.substring(pos + 1)) / 60;
    }
    return hour;
  }

  public boolean isOpen(Date date) {
    if (!isOpenThatDay(date)) {
      return false;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // For example, 14:30 becomes 14.5.
    double hour = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0;
    // Bounds are inclusive; when min exceeds max the range crosses midnight, so 22-2 is open at
    // 23.0 and at 1.0. Equal bounds are never open.
    return (minHour < maxHour && minHour <= hour && hour <= maxHour)
        || (minHour > maxHour && (hour >= minHour || hour <= maxHour));
  }

  public boolean isOpenThatDay(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    int month = calendar.get(Calendar.MONTH);
    int day = getDayIndex(calendar);
    // Wrapping example: nov-feb gives min 10 and max 1, so January (0) passes through month <=
    // maxMonth.
    return (minMonth == -1 || (minMonth <= maxMonth && month >= minMonth && month <= maxMonth) || (minMonth > maxMonth && (month <= maxMonth || month >= minMonth)))
        && (minDay == -1 || ((minDay <= maxDay && day >= minDay && day <= maxDay) || (minDay > maxDay && (day <= maxDay || day >= minDay))));
  }
}
