// Stand-in for juno.util.Dates (outside library juno): only the members this app calls.
package juno.util;

import java.util.Calendar;

public final class Dates {

    private Dates() {
    }

    /** Today at 00:00:00.000 in the default time zone. */
    public static Calendar calendarWithoutTime() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
