/*
 * One shared profile cache, created when the class loads, which '-f' queries fill.
 */
package oracle.rat.tfa.singletons;

public class ProfileFSCache extends BaseCache {
    private static final ProfileFSCache INSTANCE = new ProfileFSCache();

    public static ProfileFSCache getInstance() {
        return INSTANCE;
    }
}
