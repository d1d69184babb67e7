/*
 * One shared runtime cache, created when the class loads, which '-v' queries fill.
 */
package oracle.rat.tfa.singletons;

public class RuntimeFSCache extends BaseCache {
    private static final RuntimeFSCache INSTANCE = new RuntimeFSCache();

    public static RuntimeFSCache getInstance() {
        return INSTANCE;
    }
}
