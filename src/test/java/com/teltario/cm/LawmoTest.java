/*
 * Drives LAWMO lock, unlock, wipe, factory reset and ring end to end. In each step a test server
 * sends OMA DM commands in a client-initiated session, and the test then checks the reply the
 * server received, the LAWMO state in the DM tree and the dialogs the service shows. cmd builds
 * one SyncML command, run opens the session through the IDMService binder, and last and state read
 * back the outcome. Each run stops the previous server first, so last sees only the latest
 * session.
 */
package com.teltario.cm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.widget.ILockSettings;
import com.teltario.dm.IDMService;
import com.teltario.dmlib.util.DMUtils;
import com.teltario.dmlib.vdm.lawmo.LawmoState;

import java.lang.reflect.Field;

import locksettings.LockSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSoundPool;

public class LawmoTest extends TestBase {
    static final String OPS = "./LAWMO/Operations/";

    @Before
    public void lockSettings() {
        // Registers a lock_settings binder before each test, so lookups of that service during
        // locking find one.
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class, new LockSettings());
    }

    /**
     * Wraps the target LocURI and optional Data in the named command with a fixed CmdID of 2; a
     * null data drops the Data element, which is how each Exec here is sent.
     */
    static String cmd(String cmd, String uri, String data) {
        return "<" + cmd + "><CmdID>2</CmdID><Item><Target><LocURI>" + uri + "</LocURI></Target>"
                + (data == null ? "" : "<Data>" + data + "</Data>") + "</Item></" + cmd + ">";
    }

    /** A client-initiated session in which the server sends cmds. */
    void run(String cmds) throws Exception {
        // The binder comes from the service's own onBind, so the session starts through the same
        // AIDL entry point a client app uses.
        IDMService dm = IDMService.Stub.asInterface(service().onBind(new Intent(IDMService.class.getName())));
        if (server != null) {
            server.stop();
        }
        // <Final/> closes the server's package, so the scripted commands go out as one final
        // message.
        serve(cmds + "<Final/>");
        assertEquals(COMPLETE, session(() -> {
            try {
                dm.doDMSession();
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }));
    }

    String last() {
        // The last message the server received, which holds the client's replies for the latest
        // session.
        return server.received().get(server.received().size() - 1);
    }

    String state() throws Exception {
        // The first digits-only value after the LAWMO node name; the lazy .*? stops at the nearest
        // match.
        return find(treeXml(), "LAWMO</name>.*?<value>(\\d+)<");
    }

    /** The server sets the unlock code 1234 and its message, then locks. */
    void lock() throws Exception {
        // Both Replace commands come before the Exec, so the lock already has its code and
        // message. The code is sent in the form DMUtils.getSecretPW makes of it.
        run(cmd("Replace", "./LAWMO/Ext/UnlockCode", DMUtils.getSecretPW("1234", "1234"))
                + cmd("Replace", "./LAWMO/Ext/UnlockDesc", "Call_me") + cmd("Exec", OPS + "PartiallyLock", null));
        // The server must get result 1200 for PartiallyLock, and the tree then holds 20, the
        // partially locked value these tests expect.
        assertTrue(last().contains(OPS + "PartiallyLock</TargetRef><Data>1200</Data>"));
        assertEquals("20", state());
    }

    Dialog lockScreen() throws Exception {
        // The lock screen appears asynchronously, so it is fetched through await.
        Dialog d = await(() -> ShadowDialog.getLatestDialog());
        assertTrue(d.isShowing());
        assertEquals("Call_me", ((TextView) d.findViewById(R.id.lock_msg)).getText().toString());
        return d;
    }

    AlertDialog enter(Dialog lock, String code) {
        // Tapping unlock opens a prompt; its positive button submits the code, and idling the main
        // looper runs the posted work before the caller checks anything.
        lock.findViewById(R.id.unlock_but).performClick();
        AlertDialog in = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) in.findViewById(R.id.plain_input_field)).setText(code);
        in.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return in;
    }

    @Test
    public void lockAndUnlock() throws Exception {
        lock();
        Dialog lock = lockScreen();
        lock.dismiss();
        // CMService restarts
        Robolectric.buildService(CMService.class).create().startCommand(0, 1);
        lockScreen().dismiss();
        // the device boots
        CMCRegistryManager.getInstance(app).setCachedGoogleAccount("me@example.com");
        // Robolectric records started services without running them, so the boot receiver's intent
        // is taken and passed to onStartCommand by hand.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent boot = shadowOf(app).getNextStartedService();
        assertTrue(boot.getBooleanExtra("com.asud.cm.fromBootComplete", false));
        service().onStartCommand(boot, 0, 1);
        Dialog again = lockScreen();
        // A new dialog instance, not the dismissed one shown again.
        assertNotSame(lock, again);
        assertEquals(COMPLETE, session(() -> enter(again, "1234")));
        assertFalse(again.isShowing());
        // The unlock is reported as a 1226 alert with UnLock as its source and 1200 as its data.
        assertTrue(last().matches(".*<Data>1226</Data><Item><Source><LocURI>" + OPS + "UnLock<.*<Data>1200</Data>.*"));
        assertEquals(LawmoState.Unlocked, CMCRegistryManager.getInstance(app).getLawmoState());
    }

    @Test
    public void wrongUnlockCode() throws Exception {
        lock();
        Dialog lock = lockScreen();
        // The code 0000 does not match 1234, so a second alert replaces the prompt, while the lock
        // screen stays and the state stays Partially_Locked.
        AlertDialog in = enter(lock, "0000");
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(in, wrong);
        // The error text is the first child of the alert's custom view.
        assertEquals("Wrong unlock code.", ((TextView) ((ViewGroup) shadowOf(wrong).getView()).getChildAt(0)).getText());
        assertTrue(lock.isShowing());
        assertEquals(LawmoState.Partially_Locked, CMCRegistryManager.getInstance(app).getLawmoState());
    }

    @Test
    public void serverUnlocksAndClientShowsLockScreen() throws Exception {
        lock();
        Dialog lock = lockScreen();
        // A server UnLock closes the lock screen and moves the tree to state 30.
        run(cmd("Exec", OPS + "UnLock", null));
        assertTrue(last().contains(OPS + "UnLock</TargetRef><Data>1200</Data>"));
        assertEquals("30", state());
        assertFalse(lock.isShowing());
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        ShadowLooper.idleMainLooper();
        // After the client's show-lock-screen button, an empty session runs, and a new lock dialog
        // must appear.
        client.findViewById(R.id.btn_show_lock_screen).performClick();
        run("");
        assertNotSame(lock, lockScreen());
    }

    @Test
    public void factoryResetFullyLockAndWipe() throws Exception {
        // The property starts true and must read false once the session has ended.
        SystemProperties.set("key_wipe_stop_parent_lock_0", "true");
        // All three Execs share one session; each must get 1200, and the tree ends at state 10.
        run(cmd("Exec", OPS + "FullyLock", null) + cmd("Exec", OPS + "Wipe", null) + cmd("Exec", OPS + "FactoryReset", null));
        for (String op : new String[] {"FullyLock", "Wipe", "FactoryReset"}) {
            assertTrue(op, last().contains(OPS + op + "</TargetRef><Data>1200</Data>"));
        }
        assertEquals("10", state());
        // at the end of the session
        assertNotNull(await(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MASTER_CLEAR.equals(i.getAction())).findFirst().orElse(null)));
        assertEquals("false", SystemProperties.get("key_wipe_stop_parent_lock_0"));
    }

    @Test
    public void ring() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Silent mode and a ring volume of 2 are the values that must come back once ringing
        // stops.
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        am.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        // Status 10 starts ringing: normal ringer mode at the stream's maximum volume.
        run(cmd("Replace", "./Ring/Status", "10"));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_RING), am.getStreamVolume(AudioManager.STREAM_RING));
        // mSoundPool is private, so reflection reaches it; the sound is reported as loaded, then
        // checked as played.
        Field pool = CMService.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        ShadowSoundPool sound = shadowOf((SoundPool) pool.get(service()));
        sound.notifyResourceLoaded(R.raw.beatplucker, true);
        assertTrue(sound.wasResourcePlayed(R.raw.beatplucker));
        Dialog ring = await(() -> ShadowDialog.getLatestDialog());
        // Tapping unring closes the dialog, restores silent mode and volume 2, and reports
        // Ring/Status 200 in a 1226 alert.
        assertEquals(COMPLETE, session(() -> ring.findViewById(R.id.unring_button).performClick()));
        assertFalse(ring.isShowing());
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(last().matches(".*<Data>1226</Data><Item><Source><LocURI>./Ring/Status<.*<Data>200</Data>.*"));
        run(cmd("Replace", "./Ring/Status", "10"));
        // Waits for a dialog other than the first ring dialog, so the second ring is known to be
        // showing.
        Dialog again = await(() -> ShadowDialog.getLatestDialog() != ring ? ShadowDialog.getLatestDialog() : null);
        // Status 0 from the server stops the ring and closes its dialog, again restoring volume 2.
        run(cmd("Replace", "./Ring/Status", "0"));
        assertFalse(again.isShowing());
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
    }
}
