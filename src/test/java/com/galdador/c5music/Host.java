package com.galdador.c5music;

import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of Android that Robolectric doesn't play, done once for the start command and the
 * tests alike: it creates the app's real services when they are bound or started and its providers
 * at the start (as Android does from the manifest) and runs the services' commands, gives MediaPlayer
 * a decoder that reads a WAV header for the duration, mounts the storage with this machine's free
 * space, registers the media store stand-in under authority "media", and tells the app's receivers
 * when an account is added or removed.
 * It passes no check and sets no state of the app.
 */
public final class Host {
    private static final Map<String, Service> sServices = new HashMap<>();
    private static final OnAccountsUpdateListener ACCOUNTS_CHANGED = accounts -> accountsChanged();

    private Host() {
    }

    public static void install() {
        sServices.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // every device has its id; Robolectric leaves it null
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a17e0c4d2b1f3a8");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // once, though the host is installed again when the app starts again
        AccountManager.get(app).removeOnAccountsUpdatedListener(ACCOUNTS_CHANGED);
        AccountManager.get(app).addOnAccountsUpdatedListener(ACCOUNTS_CHANGED, null, false);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
                duration(ReflectionHelpers.getField(dataSource, "dataSource")), 0));
        PackageInfo info;
        try {
            info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Android creates the manifest's providers on the main thread when the process starts;
        // Robolectric makes each on its first use, on whichever thread that is.
        for (ProviderInfo p : info.providers) {
            app.getContentResolver().acquireContentProviderClient(p.authority).close();
        }
        // The storage tells its free space (Robolectric's StatFs says 0 bytes).
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        int total = (int) Math.min(Integer.MAX_VALUE, tmp.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) Math.min(Integer.MAX_VALUE, tmp.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/", total, free, free);
        for (ServiceInfo s : info.services) {
            ComponentName component = new ComponentName(s.packageName, s.name);
            bindable(app, new Intent().setComponent(component), component);
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(component)) {
                for (Iterator<String> actions = filter.actionsIterator(); actions != null && actions.hasNext(); ) {
                    String action = actions.next();
                    bindable(app, new Intent(action), component);
                    bindable(app, new Intent(action).setPackage(app.getPackageName()), component);
                }
            }
        }
    }

    /**
     * Android broadcasts LOGIN_ACCOUNTS_CHANGED when an account is added or removed; Robolectric's account
     * manager only calls its listeners. A plain broadcast reaches the receivers registered at run time
     * before the manifest's, which Robolectric registers at the start and so would serve first.
     */
    private static void accountsChanged() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        Set<String> manifest = new HashSet<>();
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            manifest.add(r.activityInfo.name);
        }
        List<ShadowApplication.Wrapper> receivers = new ArrayList<>();
        List<ShadowApplication.Wrapper> manifestReceivers = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.matchAction(intent.getAction())) {
                (manifest.contains(w.broadcastReceiver.getClass().getName()) ? manifestReceivers : receivers).add(w);
            }
        }
        receivers.addAll(manifestReceivers);
        Handler main = new Handler(Looper.getMainLooper());
        for (ShadowApplication.Wrapper w : receivers) {
            main.post(() -> w.broadcastReceiver.onReceive(w.context, intent));
        }
    }

    /** Launches an activity as the launcher does, and lets it settle. */
    public static <T extends android.app.Activity> T launch(Class<T> cls) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        settle(3000);
        return activity;
    }

    private static void bindable(Application app, Intent intent, ComponentName component) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                new LazyBinder(component, intent));
    }

    /** Runs the main looper, the services' commands and the app's threads until nothing is left or ms pass. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        Application app = RuntimeEnvironment.getApplication();
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Service service = service(resolve(intent));
                if (service != null) {
                    service.onStartCommand(intent, 0, 1);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until done holds or ms pass: for work whose length depends on the machine's load. */
    public static void settleUntil(java.util.function.BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(100);
        }
    }

    /** The instance of a service class the host created, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T running(Class<T> cls) {
        return (T) sServices.get(cls.getName());
    }

    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return r == null ? null : new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static Service service(ComponentName component) {
        if (component == null) {
            return null;
        }
        Service s = sServices.get(component.getClassName());
        if (s == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                s = Robolectric.buildService(cls).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sServices.put(component.getClassName(), s);
        }
        return s;
    }

    /** Creates the service on the first use of its binder, as a bind with BIND_AUTO_CREATE does. */
    private static final class LazyBinder extends Binder {
        private final ComponentName mComponent;
        private final Intent mIntent;
        private IBinder mReal;

        LazyBinder(ComponentName component, Intent intent) {
            mComponent = component;
            mIntent = intent;
        }

        private IBinder real() {
            if (mReal == null) {
                mReal = service(mComponent).onBind(mIntent);
            }
            return mReal;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return real() == null ? null : real().queryLocalInterface(descriptor);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return real().transact(code, data, reply, flags);
        }
    }

    /** The duration in ms of a WAV file or URL, as the device's decoder would read it from the header. */
    static int duration(String source) {
        try {
            byte[] h = new byte[44];
            if (source.startsWith("http")) {
                try (InputStream in = new URL(source).openStream()) {
                    int n = 0;
                    while (n < h.length) {
                        int r = in.read(h, n, h.length - n);
                        if (r < 0) {
                            break;
                        }
                        n += r;
                    }
                }
            } else {
                try (RandomAccessFile f = new RandomAccessFile(new File(source.replaceFirst("^file://", "")), "r")) {
                    f.readFully(h);
                }
            }
            int byteRate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16 | (h[31] & 0xff) << 24;
            long data = (h[40] & 0xffL) | (h[41] & 0xffL) << 8 | (h[42] & 0xffL) << 16 | (h[43] & 0xffL) << 24;
            return byteRate <= 0 ? -1 : (int) (data * 1000 / byteRate);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Android hands a content change to each observer by a one-way binder call, so what an observer
     * throws is logged on the binder thread and reaches neither the notifier nor the other observers.
     * Robolectric calls the observers on the notifier's thread. Registered in robolectric.properties.
     */
    @Implements(ContentResolver.class)
    public static class Resolver extends ShadowContentResolver {
        @Implementation
        @Override
        protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
            getNotifiedUris().add(new NotifiedUri(uri, observer, flags));
            for (ContentObserver o : getContentObservers(uri)) {
                if (o != observer) {
                    deliver(o, false, uri);
                }
            }
            if (observer != null && observer.deliverSelfNotifications()) {
                deliver(observer, true, uri);
            }
        }

        private static void deliver(ContentObserver o, boolean self, Uri uri) {
            try {
                o.dispatchChange(self, uri);
            } catch (RuntimeException e) {
                Log.w("Host", "content observer failed", e);
            }
        }
    }
}
