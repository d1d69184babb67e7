/*
 * Each single call on records is synchronized, but iterating over it needs a lock on records
 * itself.
 */
package oracle.rat.tfa.singletons;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A cache's records, one for each data_type. */
public abstract class BaseCache {
    public final Map<String, HashMap<String, String>> records =
            Collections.synchronizedMap(new HashMap<String, HashMap<String, String>>());
}
