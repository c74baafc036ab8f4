/*
 * Stand-in for the maker's cloud SDK client com.galdador.aop.serviceclient.CcdiClient. The signed-in
 * user is the one the stand-in sign-in screen recorded (accounts.SignInActivity); the user's one
 * cloud PC is the folder the setting c5music.cloudpc.music names (CloudPc), served over HTTP on
 * 127.0.0.1 by the proxy agent (ProxyAgent). The session ends when the device's cloud account is
 * removed.
 */
package com.galdador.aop.serviceclient;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.galdador.aop.accounts.SignInActivity;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.LocalPlayToManager;
import com.galdador.aop.service.callback.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import igware.cloud.media_metadata.pb.MediaMetadata;
import igware.cloud.media_metadata.pb.MediaMetadata.MCAMetadataQueryObject;
import igware.protobuf.RpcLayerException;
import igware.vplex.pb.VsDirectoryServiceTypes;
import standin.MediaFolder;

public class CcdiClient {
    public interface OnSDKInitListener {
        /** 0 = ready. */
        void onResult(int result);
    }

    public interface OnEventCallbackListener {
        void onDriveContentChange(long driveId) throws RemoteException;

        void onDriveStatusChange(long deviceId, int changeType) throws RemoteException;

        void onDriveConnectionChange(long deviceId, int state, int routeType) throws RemoteException;

        void onDeviceStatusChange(long deviceId, int changeType) throws RemoteException;

        void onDeviceConnectionChange(long deviceId, int state, int routeType) throws RemoteException;

        void onUserSessionChange(UserSession session) throws RemoteException;

        void onSsoFailed(int error) throws RemoteException;

        void onSyncStatusChange(int feature, int state) throws RemoteException;

        void onFindSdkUpdate(int updateBit) throws RemoteException;

        void onReceiveEndpointMessage(String message) throws RemoteException;

        void onAppUpgradeStatusChange(String titleId) throws RemoteException;

        void onCloudFilesContentChange() throws RemoteException;

        void onRouteTypeChange(long routeId, int routeType) throws RemoteException;
    }

    /** Where this device reaches the cloud's local HTTP agent. */
    public static class LocalHttpInfo {
        public String host;
        public int port;

        public boolean isValid() {
            return host != null && port > 0;
        }
    }

    public static class HttpBaseResponse {
        public int httpResponseCode;
        public String httpResponse;

        public HttpBaseResponse(int httpResponseCode, String httpResponse) {
            this.httpResponseCode = httpResponseCode;
            this.httpResponse = httpResponse;
        }
    }

    // The SDK's event queue serves the whole process.
    private static final List<OnEventCallbackListener> sEventListeners = new CopyOnWriteArrayList<>();
    // The SDK's session belongs to the device's cloud account; one watcher serves the process.
    private static OnAccountsUpdateListener sAccountWatcher;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<OnSDKInitListener> mPendingInits = new HashSet<>();
    private volatile boolean mBound;
    private LocalPlayToManager mLocalPlayToManager;

    public CcdiClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public CcdiClient(Context context, String appId) {
        this(context);
    }

    /** Binds to the SDK; the listener hears the result later on the main thread (0 = ready). */
    public void initSDK(final OnSDKInitListener listener, boolean force)
            throws AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
        if (listener == null) {
            throw new AcerCloudIllegalArgumentException("no listener");
        }
        synchronized (mPendingInits) {
            if (!mPendingInits.add(listener)) {
                return; // already waiting for this listener's result
            }
        }
        watchAccount();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mPendingInits) {
                    if (!mPendingInits.remove(listener)) {
                        return; // deInitSDK came first
                    }
                }
                mBound = true;
                listener.onResult(0);
            }
        });
    }

    /** When the device's cloud account is removed (sign-out, unlink or otherwise), the session ends. */
    private void watchAccount() {
        AccountManager accounts = AccountManager.get(mContext);
        synchronized (CcdiClient.class) {
            if (sAccountWatcher != null) {
                accounts.removeOnAccountsUpdatedListener(sAccountWatcher);
            }
            sAccountWatcher = new OnAccountsUpdateListener() {
                @Override
                public void onAccountsUpdated(Account[] left) {
                    if (left.length == 0) {
                        SignInActivity.signOut(mContext);
                    }
                }
            };
            accounts.addOnAccountsUpdatedListener(sAccountWatcher, null, false,
                    new String[] { "com.galdador.accounts.ACERCLOUD" });
        }
    }

    public void deInitSDK() throws AcerCloudIllegalStateException {
        synchronized (mPendingInits) {
            mPendingInits.clear();
        }
        mBound = false;
    }

    public boolean isBound() {
        return mBound;
    }

    public boolean isLoggedIn() {
        return SignInActivity.userId(mContext) != 0;
    }

    /** The signed-in user's name, or null when nobody is signed in. */
    public String getUserName() throws AcerCloudException {
        return isLoggedIn() ? SignInActivity.userName(mContext) : null;
    }

    /** The signed-in user's id, or 0 when nobody is signed in. */
    public long getUserId() throws AcerCloudException {
        return SignInActivity.userId(mContext);
    }

    /** This device's id in the signed-in session, or 0 when nobody is signed in. */
    public long getDeviceId() throws AcerCloudException {
        return isLoggedIn() ? SignInActivity.deviceId(mContext) : 0;
    }

    /** No newer version exists here: 0. */
    public int checkAppUpdate(Context context, boolean checkSdk, boolean showNotification) throws AcerCloudException {
        return 0;
    }

    public int checkAppUpdate(Activity activity, boolean checkSdk) throws AcerCloudException {
        return 0;
    }

    /** The user's storages: the cloud PC (its media server on) when the setting names its folder. */
    public List<VsDirectoryServiceTypes.UserStorage> listUserStorage(long userId, boolean refresh)
            throws AcerCloudException {
        checkUser(userId);
        List<VsDirectoryServiceTypes.UserStorage> storages = new ArrayList<>();
        long pcId = CloudPc.clusterId();
        if (pcId != -1) {
            storages.add(new VsDirectoryServiceTypes.UserStorage(pcId, true));
        }
        return storages;
    }

    /** The cloud PC's library: its tracks (content type 1) or albums (2); other types are empty. */
    public List<MCAMetadataQueryObject> getRawMetaData(long pcId, String filter, String sort, int contentType)
            throws AcerCloudException {
        checkUser(SignInActivity.userId(mContext));
        checkCloudPc(pcId);
        List<MCAMetadataQueryObject> objects = new ArrayList<>();
        if (contentType == 1) {
            for (MediaFolder.Track t : CloudPc.tracks()) {
                MediaMetadata.ContentDirectoryObject cdo = new MediaMetadata.ContentDirectoryObject(
                        t.file.getName(), t.file.getAbsolutePath(), t.extension(), t.file.length(),
                        t.file.lastModified());
                // as the cloud PC's media indexer does, a track with no album artist gets its artist
                MediaMetadata.MusicTrack track = new MediaMetadata.MusicTrack(t.title, t.artist, t.album,
                        t.albumArtist != null ? t.albumArtist : t.artist, t.genre, t.composer, t.year, t.track, (int) ((t.duration + 500) / 1000));
                objects.add(new MCAMetadataQueryObject(cdo, CloudPc.collectionId(t.album), track));
            }
        } else if (contentType == 2) {
            for (Map.Entry<String, MediaFolder.Track> album : CloudPc.albums().entrySet()) {
                MediaMetadata.ContentDirectoryObject cdo = new MediaMetadata.ContentDirectoryObject(
                        album.getKey(), null, null, 0, album.getValue().file.lastModified());
                objects.add(new MCAMetadataQueryObject(cdo, CloudPc.collectionId(album.getKey()), null));
            }
        }
        return objects;
    }

    /** The proxy agent's port on 127.0.0.1 (started on first use). */
    public int getProxyAgentPort() throws AcerCloudException {
        try {
            return ProxyAgent.port();
        } catch (IOException e) {
            throw new AcerCloudException("proxy agent cannot listen: " + e.getMessage());
        }
    }

    /** Wakes the cloud PC's media server (when asleep) and keeps it awake: 0, or -1 when unreachable. */
    public long keepMediaServerAwake(long pcId) throws AcerCloudException {
        checkCloudPc(pcId);
        int state = CloudPc.state(mContext);
        if (state == CloudPc.STATE_ASLEEP) {
            CloudPc.setState(mContext, CloudPc.STATE_ONLINE);
        }
        return state == CloudPc.STATE_UNREACHABLE ? -1 : 0;
    }

    /** The cloud PC's streaming power mode: the stand-in streams the same either way. */
    public void updateStreamPowerMode(boolean enable) throws AcerCloudException {
    }

    /** Fills in the local HTTP agent's address: 0, or -1 when nobody is signed in. */
    public int getLocalHttpInfo(LocalHttpInfo info) throws AcerCloudException {
        if (!isLoggedIn()) {
            return -1;
        }
        info.host = "127.0.0.1";
        info.port = getProxyAgentPort();
        return 0;
    }

    public synchronized LocalPlayToManager getLocalPlayToManager() throws AcerCloudIllegalStateException {
        if (mLocalPlayToManager == null) {
            mLocalPlayToManager = new LocalPlayToManager(mContext);
        }
        return mLocalPlayToManager;
    }

    public void createEventQueue(OnEventCallbackListener listener)
            throws RpcLayerException, AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
        if (listener == null) {
            throw new AcerCloudIllegalArgumentException("no listener");
        }
        if (!sEventListeners.contains(listener)) {
            sEventListeners.add(listener);
        }
    }

    public void destroyEvevtQueue(OnEventCallbackListener listener)
            throws RpcLayerException, AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
        if (listener == null) {
            throw new AcerCloudIllegalArgumentException("no listener");
        }
        sEventListeners.remove(listener);
    }

    private void checkUser(long userId) throws AcerCloudException {
        long signedIn = SignInActivity.userId(mContext);
        if (signedIn == 0) {
            throw new AcerCloudException("not logged in");
        }
        if (userId != signedIn) {
            throw new AcerCloudException("unknown user " + userId);
        }
    }

    private static void checkCloudPc(long pcId) throws AcerCloudException {
        if (!CloudPc.is(pcId)) {
            throw new AcerCloudException("no cloud PC " + pcId);
        }
    }
}
