/*
 * Holds a calendar date and a display label made of an optional relative-day word followed by the
 * month and day with localized suffixes. Both constructors go through setDate, which recomputes
 * label and dayOffset from the current clock, so the label reflects the moment setDate ran.
 */
package app.data;

import android.content.Context;
import android.content.res.Resources;

import java.io.Serializable;
import java.util.Date;

import net.renvodor.masses.R;

public class DayLabel implements Serializable {
    public int year = 0;
    public int month = 0;
    public int day = 0;
    public String label = "";
    /**
     * 0 for today and for dates outside the four-day window, 1 to 3 for the following days.
     */
    public short dayOffset = 0;

    public DayLabel(Context context, int y, int m, int d){
        setDate(context, y, m, d);
    }

    /**
     * Date counts years from 1900 and months from zero, so both are shifted to match the
     * four-digit year and 1-12 month used by the other constructor.
     */
    public DayLabel(Context context, Date date){
        setDate(context, date.getYear() + 1900, date.getMonth() + 1, date.getDate());
    }

    public boolean isSameDay(DayLabel other){
        return (this.year == other.year && this.month == other.month && this.day == other.day);
    }
    public final void setDate(Context context, int y, int m, int d){
        this.year = y;
        this.month = m;
        this.day = d;
        label = "";
        dayOffset = 0;
        // Compares the date with today and the next three days, stepping by whole 86400000 ms
        // days; the first match picks the word and offset and stops. Example: a date two days
        // ahead matches at i = 2, giving the day-after-tomorrow string and offset 2.
        for (int i = 0; i < 4; ++i){
            Date dt = new Date(System.currentTimeMillis() + 86400000 * i);
            int year = dt.getYear() + 1900;
            int month = dt.getMonth() + 1;
            int day = dt.getDate();
            if (year == y && month == m && d == day){
                if (i == 0) {
                    label = context.getResources().getString(R.string.sys_today);
                } else if (i == 1) {
                    label = context.getResources().getString(R.string.sys_tomorrow);
                    dayOffset = 1;
                } else if (i == 2) {
                    label = context.getResources().getString(R.string.sys_atomorrow);
                    dayOffset = 2;
                } else if (i == 3) {
                    label = context.getResources().getString(R.string.sys_dtomorrow);
                    dayOffset = 3;
                }
                break;
            }
        }
        String monthSuffix = context.getResources().getString(R.string.sys_month);
        String daySuffix = context.getResources().getString(R.string.sys_day);
        // The month and day are appended even with no word, so an unmatched June 5 gives just "6"
        // + month suffix + "5" + day suffix.
        label += month + monthSuffix + d + daySuffix;
    }
}
