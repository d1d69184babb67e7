/*
 * A persistent entity of the JE direct persistence layer. The constructor builds the primary key
 * from the event time, type, search string and source. store() writes the entity through a fresh
 * EventMapDA, so the database must already be open.
 */
package oracle.rat.tfa.entity;

import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.entitykey.EventMapKey;

/** A critical event, kept in the event-map database under the key made from its own values. */
@Entity
public class EventMapEntity {
    @PrimaryKey
    private EventMapKey key;
    private long instantTime;
    private String eventType;
    private long interval;
    private long lastCollection;
    private List<String> notifyUsers;
    /**
     * notify and clusterwide stay false unless their setters run before store().
     */
    private boolean notify;
    private boolean clusterwide;

    /**
     * The persistence layer uses this constructor to create instances when reading; application
     * code uses the public one.
     */
    private EventMapEntity() {
    }

    public EventMapEntity(long instantTime, Date eventTime, String searchString, String eventType,
            long interval, long lastCollection, String eventSource, List<String> notifyUsers) {
        this.key = new EventMapKey(eventTime, eventType, searchString, eventSource);
        this.instantTime = instantTime;
        this.eventType = eventType;
        this.interval = interval;
        this.lastCollection = lastCollection;
        this.notifyUsers = notifyUsers;
    }

    public long getInstantTime() {
        return instantTime;
    }

    public String getEventType() {
        return eventType;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setClusterwide(boolean clusterwide) {
        this.clusterwide = clusterwide;
    }

    public void store() {
        // put inserts the entity, or replaces the stored entity whose key equals this one.
        new EventMapDA().pIdx.put(this);
    }
}
