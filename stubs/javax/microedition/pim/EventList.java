/*
 * Stand-in for JSR-75's EventList (the phone's PIM API); it is not part of TodayList. An
 * "eventlist" of the data file named by PIM.
 */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public final class EventList extends PIMList {
    public static final int OCCURRING = 1;

    EventList(PIM pim, String name) {
        super(pim, PIM.EVENT_LIST, "event", Event.KEYS, name);
    }

    PIMItem newItem() {
        return new Event(this);
    }

    public Event createEvent() {
        return new Event(this);
    }

    public void removeEvent(Event event) throws PIMException {
        remove(event);
    }

    /**
     * The events that can occur between the two times: those that start before the end and, with
     * their repeats unless initialEventOnly, end after the start. Repeats are not expanded.
     */
    public Enumeration items(int searchType, long startDate, long endDate, boolean initialEventOnly) throws PIMException {
        ArrayList found = new ArrayList();
        for (Iterator i = items.iterator(); i.hasNext();) {
            Event event = (Event) i.next();
            long start = event.getDate(Event.START, 0);
            long end = event.countValues(Event.END) > 0 ? event.getDate(Event.END, 0) : start;
            RepeatRule rule = event.getRepeat();
            if (rule != null && !initialEventOnly) {
                end = rule.values.containsKey("until")
                    ? rule.getDate(RepeatRule.END) + 86400000L + end - start : Long.MAX_VALUE;
            }
            if (start < endDate && end >= startDate) {
                found.add(event);
            }
        }
        return Collections.enumeration(found);
    }
}
