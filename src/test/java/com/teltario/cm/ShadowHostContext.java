package com.teltario.cm;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host as Android runs an app that targets SDK 19: implicit service intents are allowed, and
 * bindService creates the service the package manager resolves (one instance per service) and
 * hands its onBind answer to the connection.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowHostContext extends ShadowContextImpl {
    static final Map<String, Service> services = new HashMap<>();

    @Resetter
    public static void reset() {
        services.clear();
    }

    /** The running instance of a service class, created on first use. */
    static <T extends Service> T service(Class<T> cls, Intent intent) {
        return cls.cast(services.computeIfAbsent(cls.getName(),
                n -> Robolectric.buildService(cls, intent).create().get()));
    }

    @Override
    protected void validateServiceIntent(Intent service) {
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null) {
            return false;
        }
        ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        try {
            IBinder binder = service(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).onBind(intent);
            new Handler(Looper.getMainLooper()).post(() -> conn.onServiceConnected(name, binder));
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }
}
