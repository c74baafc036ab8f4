package com.galdador.c5music;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import standin.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of Android that Robolectric doesn't play, done once for the start command and the
 * tests alike: it creates the app's real services when they are bound or started (as Android does
 * from the manifest) and runs their commands, gives MediaPlayer a decoder that reads a WAV header
 * for the duration, and registers the media store stand-in under authority "media".
 * It passes no check and sets no state of the app.
 */
public final class Host {
    private static final Map<String, Service> sServices = new HashMap<>();

    private Host() {
    }

    public static void install() {
        sServices.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
                duration(ReflectionHelpers.getField(dataSource, "dataSource")), 0));
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info;
        try {
            info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (ServiceInfo s : info.services) {
            ComponentName component = new ComponentName(s.packageName, s.name);
            IBinder binder = new LazyBinder(component);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(component), component, binder);
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(component)) {
                for (Iterator<String> actions = filter.actionsIterator(); actions != null && actions.hasNext(); ) {
                    String action = actions.next();
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(action), component, binder);
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(action).setPackage(app.getPackageName()), component, binder);
                }
            }
        }
    }

    /** Launches an activity as the launcher does, and lets it settle. */
    public static <T extends android.app.Activity> T launch(Class<T> cls) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        settle(3000);
        return activity;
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
        private IBinder mReal;

        LazyBinder(ComponentName component) {
            mComponent = component;
        }

        private IBinder real() {
            if (mReal == null) {
                mReal = service(mComponent).onBind(new Intent().setComponent(mComponent));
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
}
