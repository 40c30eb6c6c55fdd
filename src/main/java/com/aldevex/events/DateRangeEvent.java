/*
 * A start and end date pair. Both references are kept as given and are not checked for order or
 * null.
 */
package com.aldevex.events;

import java.util.Date;

public class DateRangeEvent {
    private Date start;
    private Date end;

    public DateRangeEvent(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getEnd() {
        return this.end;
    }

    public Date getStart() {
        return this.start;
    }
}
