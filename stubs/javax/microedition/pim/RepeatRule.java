/*
 * Stand-in for the phone's organizer (JSR-75 PIM): how an event repeats, written in the organizer's
 * file as repeat=daily, weekly, monthly or yearly.
 */
package javax.microedition.pim;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class RepeatRule {

    static final String[] FREQUENCIES = { "daily", "weekly", "monthly", "yearly" };
    private static final int[] STEPS = { Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };

    // index in FREQUENCIES
    final int frequency;

    RepeatRule(int frequency) {
        this.frequency = frequency;
    }

    // The starts of the repeats of an event that starts at startDate, from subsetBeginning to
    // subsetEnding inclusive, as Dates in time order.
    public Enumeration dates(long startDate, long subsetBeginning, long subsetEnding) {
        Vector dates = new Vector();
        Calendar calendar = Calendar.getInstance();
        for (int n = 0; ; n++) {
            // counted from the first start each time, so a repeat on the 31st stays on the 31st
            calendar.setTime(new Date(startDate));
            calendar.add(STEPS[frequency], n);
            long time = calendar.getTime().getTime();
            if (time > subsetEnding) {
                return dates.elements();
            }
            if (time >= subsetBeginning) {
                dates.addElement(new Date(time));
            }
        }
    }
}
