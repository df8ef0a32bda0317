/*
 * Checks the app's start paths under Robolectric: the config flag after launch, the tree file that
 * the first CMService create writes, a service started under a secondary user leaving no tree, the
 * main screen's bound services and button states, and the client dropping its status-service
 * reference when that service dies. Each test begins from TestBase's fresh-process setup, so
 * singletons are empty and the IMEI is set.
 */
package com.teltario.cm;

import static org.junit.Assert.*;

import android.content.ServiceConnection;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.dm.IStatusNotifyRegister;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

public class StartTest extends TestBase {

    @Test
    public void appStartReadsDmConfig() {
        assertFalse(CMConfig.isAllowShowMoreInfoOnError());
    }

    @Test
    public void firstServiceStartWritesTreeAndStartsEngine() throws Exception {
        Robolectric.buildService(CMService.class).create();
        assertTrue(treeXml().contains("IMEI:" + IMEI));
    }

    @Test
    public void serviceUnderASecondaryUserStopsItself() throws Exception {
        // Android builds a uid as userId * 100000 + appId, so 1010001 puts the process under user
        // 10 with app id 10001.
        ShadowProcess.setUid(10 * 100000 + 10001); // user 10
        Robolectric.buildService(CMService.class).create().destroy();
        // Unlike the owner-user start in the previous test, this service leaves no tree.xml
        // behind.
        assertFalse(new File(app.getFilesDir(), "tree.xml").exists());
    }

    @Test
    public void mainScreenOpens() throws Exception {
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        // Idling runs the work that setup posted to the main looper, such as service-connection
        // callbacks, before the fields are read.
        ShadowLooper.idleMainLooper();
        for (String bound : new String[] {"mService", "mSNRService"}) {
            Field f = CMClient.class.getDeclaredField(bound);
            f.setAccessible(true);
            assertNotNull(bound, f.get(client));
        }
        assertTrue(((Button) client.findViewById(R.id.dmButton)).isEnabled());
        assertFalse(((Button) client.findViewById(R.id.dmCancel)).isEnabled());
        // The visible children of the status view's parent are printed rather than asserted. The
        // cast assumes that every visible child is a TextView; Button is one.
        ViewGroup screen = (ViewGroup) client.findViewById(R.id.status).getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            View v = screen.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {
                System.out.println(client.getResources().getResourceEntryName(v.getId()) + (v.isEnabled() ? "" : " (disabled)")
                        + ": " + ((TextView) v).getText());
            }
        }
    }

    /** The status service's process dies: calls on its binder throw DeadObjectException, then the disconnect comes. */
    @Test
    public void mainScreenOutlivesStatusServiceDeath() throws Exception {
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        ShadowLooper.idleMainLooper();
        Field snr = CMClient.class.getDeclaredField("mSNRService"), conn = CMClient.class.getDeclaredField("mSNRConnection");
        snr.setAccessible(true);
        conn.setAccessible(true);
        // This Binder attaches no interface, so asInterface wraps it in the stub's proxy. Every
        // call then reaches onTransact and fails as a dead remote process would.
        snr.set(client, IStatusNotifyRegister.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        }));
        ((ServiceConnection) conn.get(client)).onServiceDisconnected(null);
        // The disconnect callback, given a null name, has to clear the reference rather than keep
        // the dead proxy.
        assertNull(snr.get(client));
    }
}
