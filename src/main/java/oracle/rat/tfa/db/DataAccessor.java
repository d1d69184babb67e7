/*
 * Owns one transactional Berkeley DB JE environment and its entity store named 'EventMap'. open
 * must run before any EventMapDA is made, because the EventMapDA constructor reads the static
 * store. close shuts the store before its environment, and both methods are synchronized on the
 * class.
 */
package oracle.rat.tfa.db;

import java.io.File;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.StoreConfig;

import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.entitykey.EventMapKey;

/** The event-map database: a Berkeley DB JE store under the data directory. */
public class DataAccessor {
    private static Environment environment = null;
    private static EntityStore store = null;

    public static synchronized void open(File dir) {
        // JE requires the environment directory to exist, and mkdirs creates it along with any
        // missing parents.
        dir.mkdirs();
        EnvironmentConfig envConfig = new EnvironmentConfig();
        envConfig.setAllowCreate(true);
        envConfig.setTransactional(true);
        environment = new Environment(dir, envConfig);
        StoreConfig storeConfig = new StoreConfig();
        storeConfig.setAllowCreate(true);
        storeConfig.setTransactional(true);
        store = new EntityStore(environment, "EventMap", storeConfig);
    }

    public static synchronized void close() {
        if (store != null) {
            store.close();
            environment.close();
            // Nulling both fields makes a second close do nothing.
            store = null;
            environment = null;
        }
    }

    public static class EventMapDA {
        public final PrimaryIndex<EventMapKey, EventMapEntity> pIdx;

        public EventMapDA() {
            // This throws NullPointerException if open has not run or if close has already run.
            pIdx = store.getPrimaryIndex(EventMapKey.class, EventMapEntity.class);
        }
    }
}
