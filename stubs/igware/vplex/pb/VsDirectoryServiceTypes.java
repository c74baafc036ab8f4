/*
 * Stand-in for the maker's SDK message types igware.vplex.pb.VsDirectoryServiceTypes: a storage
 * (cloud PC) of the signed-in user, as CcdiClient.listUserStorage reports it.
 */
package igware.vplex.pb;

public final class VsDirectoryServiceTypes {
    private VsDirectoryServiceTypes() {
    }

    public static final class UserStorage {
        private final long mStorageClusterId;
        private final boolean mFeatureMediaServerEnabled;

        public UserStorage(long storageClusterId, boolean featureMediaServerEnabled) {
            mStorageClusterId = storageClusterId;
            mFeatureMediaServerEnabled = featureMediaServerEnabled;
        }

        public long getStorageClusterId() {
            return mStorageClusterId;
        }

        public boolean getFeatureMediaServerEnabled() {
            return mFeatureMediaServerEnabled;
        }
    }
}
