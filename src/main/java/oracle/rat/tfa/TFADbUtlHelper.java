/*
 * Stores CRS records in a BaseCache keyed by their data_type value; a record without that key
 * lands under the null key, which the cache's HashMap accepts.
 */
package oracle.rat.tfa;

import java.util.HashMap;

import oracle.rat.tfa.singletons.BaseCache;

public class TFADbUtlHelper {

    /** Adds a copy of the record to the cache, in place of the cache's record of the same data_type. */
    public static void indexFields(HashMap<String, String> record, BaseCache cache) {
        cache.records.put(record.get("data_type"), new HashMap<String, String>(record));
    }
}
