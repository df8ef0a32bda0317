package com.teltario.cm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.teltario.cm.util.UniqueId;
import com.teltario.dmlib.mo.DevInfo;
import com.teltario.dmlib.syncml.dm.ClientSessionHandler;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.vdm.TaskScheduler;
import com.teltario.dmlib.vdm.VdmConfig;
import com.teltario.cm.handler.DMAccRootNodeHandler;
import com.teltario.cm.push.PushControlReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test is a new process: the app's singletons start empty, and the device has its IMEI. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    static final String IMEI = "352356028791235";
    protected Application app;

    @Before
    public void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {UniqueId.class, CMCRegistryManager.class, ClientSessionHandler.class,
                DMAccRootNodeHandler.class, VdmConfig.class, DMTree.class, DevInfo.class, TaskScheduler.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field connected = PushControlReceiver.class.getDeclaredField("mConnected");
        connected.setAccessible(true);
        connected.set(null, false);
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    protected String treeXml() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "tree.xml").toPath()));
    }
}
