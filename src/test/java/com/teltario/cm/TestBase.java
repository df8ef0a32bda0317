package com.teltario.cm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.teltario.cm.handler.DMAccRootNodeHandler;
import com.teltario.cm.mmi.dialog.DMDialog;
import com.teltario.cm.push.PushControlReceiver;
import com.teltario.cm.util.UniqueId;
import com.teltario.dmlib.mo.DMAcc;
import com.teltario.dmlib.mo.DevInfo;
import com.teltario.dmlib.syncml.dm.ClientSessionHandler;
import com.teltario.dmlib.tree.DMNode;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.TaskScheduler;
import com.teltario.dmlib.vdm.VdmConfig;

import dmserver.DmServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test is a new process: the app's singletons start empty, and the device has its IMEI.
 * Sessions run against the stand-in DM server at the tree's address (127.0.0.1:18080).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    static final String IMEI = "352356028791235";
    static final int COMPLETE = 1, ABORTED = 2;
    protected Application app;
    protected DmServer server;

    @Before
    public void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {UniqueId.class, CMCRegistryManager.class, ClientSessionHandler.class,
                DMAccRootNodeHandler.class, VdmConfig.class, DMTree.class, DevInfo.class, TaskScheduler.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    set(c, f.getName(), null);
                }
            }
        }
        set(DMAcc.class, "mDMAccMap", null);
        set(DMDialog.class, "mTimer", null);
        set(PushControlReceiver.class, "mConnected", false);
        set(CMService.class, "mCurrentSessionType", -1);
        set(CMService.class, "mCurrentSessionState", -1);
        ShadowHostContext.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The running CMService, created as a bind or start would (the first start writes the tree). */
    protected CMService service() {
        return ShadowHostContext.service(CMService.class, new Intent());
    }

    protected String treeXml() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "tree.xml").toPath()));
    }

    /** The IO handler the app registered on the tree node at uri. */
    static NodeIoHandler handler(String uri) throws Exception {
        Field f = DMNode.class.getDeclaredField("mIoHandler");
        f.setAccessible(true);
        return (NodeIoHandler) f.get(DMTree.getDMTree().getDMNode(uri));
    }

    /** The node's value read through its handler in pieces of n bytes, each at its offset in the value. */
    static String readInPieces(String uri, int n) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[n];
        for (int got; out.size() < 1000 && (got = handler(uri).read(out.size(), b)) > 0; ) {
            out.write(b, 0, got);
        }
        return out.toString();
    }

    /** Writes v to the node's handler in two pieces, the second at its offset in the value. */
    static void writeInPieces(String uri, String v) throws Exception {
        byte[] b = v.getBytes();
        handler(uri).write(0, Arrays.copyOf(b, b.length / 2), b.length);
        handler(uri).write(b.length / 2, Arrays.copyOfRange(b, b.length / 2, b.length), b.length);
    }

    static String find(String s, String re) {
        Matcher m = Pattern.compile(re, Pattern.DOTALL).matcher(s);
        assertTrue(re, m.find());
        return m.group(1);
    }

    /** Starts the stand-in DM server with the tree's server id and secret; it answers with messages in turn. */
    protected DmServer serve(String... messages) throws Exception {
        return serve(List.of(messages));
    }

    protected DmServer serve(List<String> messages) throws Exception {
        String tree = treeXml();
        server = new DmServer(18080, find(tree, "ServerID<.*?<value>(.*?)<"), find(tree, "AAuthSecret<.*?<value>(.*?)<"), messages);
        return server;
    }

    /** Waits for what other threads and the main looper bring about: the first non-null answer of s. */
    static <T> T await(Supplier<T> s) throws InterruptedException {
        T t = null;
        for (int i = 0; i < 300 && t == null; i++, Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
            t = s.get();
        }
        return t;
    }

    /** Runs trigger and waits, idling the main looper, until the session it starts ends; returns COMPLETE or ABORTED. */
    protected int session(Runnable trigger) throws Exception {
        set(CMService.class, "mCurrentSessionState", -1);
        trigger.run();
        Field state = CMService.class.getDeclaredField("mCurrentSessionState");
        state.setAccessible(true);
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            int s = state.getInt(null);
            if (s == COMPLETE || s == ABORTED) {
                ShadowLooper.idleMainLooper();
                return s;
            }
        }
        throw new AssertionError("session did not end");
    }
}
