/*
 * One bookable date and time with its formatted price, built from an AvailableDate and a shared
 * time string. It is serializable so it can travel in intent extras. The date is kept as a
 * Calendar and exposed either as yyyy-MM-dd text or as a string resource id that names its period
 * relative to today.
 */
package com.valvovio.droidguide.world.tour;

import com.valvovio.droidguide.world.R;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class TimeSlot implements Serializable{

  private static final FastDateFormat DISPLAY_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd");


  private Calendar eventDate;
  private String price;
  private String eventTime;

  public TimeSlot(AvailableDate date, String time) {
    eventDate = DateUtils.toCalendar(date.getBookingDate());
    price = date.getRetailPriceFormatted();
    eventTime = time;
  }
  public TimeSlot() {
  }

  public String getEventDate() {
    return DISPLAY_DATE_FORMAT.format(eventDate);
  }

  /**
   * Compares against today's midnight: first today, then tomorrow, then walks forward to the next
   * first day of the week for the default locale. Anything before that is this week, and later
   * dates get the empty string. For example, on a Wednesday with Sunday-first weeks the walk stops
   * at Sunday, so Friday counts as this week.
   */
  public int getEventPeriod() {
    int dateFilter;
    Calendar toDay = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE);
    if (DateUtils.isSameDay(eventDate, toDay)) {
      dateFilter = R.string.today;
    } else {
      toDay.add(Calendar.DAY_OF_YEAR, 1);
      if (DateUtils.isSameDay(eventDate, toDay)) {
        dateFilter = R.string.tomorrow;
      } else {
        while (toDay.get(Calendar.DAY_OF_WEEK) != toDay.getFirstDayOfWeek()) {
          toDay.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (eventDate.before(toDay)) {
          dateFilter = R.string.this_week;
        } else {
          dateFilter = R.string.empty;
        }
      }
    }
    return dateFilter;
  }

  public String getEventTime() {
    return eventTime;
  }


  public String getPrice() {
    return price;
  }

  public void setEventTime(String eventTime) {
    this.eventTime = eventTime;
  }

  public void setPrice(String price) {
    this.price = price;
  }


}
