/*
 * Composite primary key for EventMapEntity; the KeyField numbers fix the sort order, by time
 * first, then type, search string and source.
 */
package oracle.rat.tfa.entity.entitykey;

import java.util.Date;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/** Identifies a critical event by its time, type, search string and source. */
@Persistent
public class EventMapKey {
    @KeyField(1)
    private long eventTime;
    @KeyField(2)
    private String eventType;
    @KeyField(3)
    private String searchString;
    @KeyField(4)
    private String eventSource;

    /**
     * The persistence layer needs this constructor to rebuild keys on read.
     */
    private EventMapKey() {
    }

    public EventMapKey(Date eventTime, String eventType, String searchString, String eventSource) {
        // Only the milliseconds are kept, and eventTime must not be null.
        this.eventTime = eventTime.getTime();
        this.eventType = eventType;
        this.searchString = searchString;
        this.eventSource = eventSource;
    }
}
