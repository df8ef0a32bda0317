/*
 * Checks network-initiated DM sessions. A WAP push carrying an OMA DM package 0 makes the service
 * run a session, ask the user, post a notification or start nothing, depending on the UI mode and
 * the server id. pkg0 builds the message bytes, push delivers them and returns the service start
 * the receiver requested, and run or ask feed that start to the service. Before each test, start
 * reads the server id from the DM tree and starts a test server.
 */
package com.teltario.cm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.teltario.cm.ni.NetworkInitialReceiver_Faked;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

public class NiTest extends TestBase {
    String serverId;

    @Before
    public void start() throws Exception {
        service();
        // The tree's server id; a push must carry it to be matched.
        serverId = find(treeXml(), "ServerID<.*?<value>(.*?)<");
        serve();
    }

    /** Package 0 (OMA DM notification): digest, version 1.2, UI mode, server initiator, session id 1, server id. */
    static byte[] pkg0(int uiMode, String serverId) {
        // A 16-byte digest and 8 header bytes come first, then the id.
        byte[] id = serverId.getBytes(), p = new byte[24 + id.length];
        // The 10-bit version 12 spans bytes 16 and 17: 12 >> 2 = 3 goes in byte 16, and its low
        // two bits, both 0, head byte 17.
        p[16] = 12 >> 2;
        // UI mode in bits 5-4 and the server-initiator bit 3; for uiMode 3 this is 0x30 | 0x08 =
        // 0x38.
        p[17] = (byte) (uiMode << 4 | 1 << 3);
        // Session id 1, in the low byte of the 16-bit field at bytes 21-22.
        p[22] = 1;
        // The id length fits one byte, so ids must stay under 256 bytes.
        p[23] = (byte) id.length;
        System.arraycopy(id, 0, p, 24, id.length);
        return p;
    }

    /** A WAP push to the receiver the manifest resolves (Robolectric's own delivery drops the mime type). */
    Intent push(int uiMode, String serverId) {
        Intent wap = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType("application/vnd.syncml.notification").putExtra("data", pkg0(uiMode, serverId));
        // The intent is aimed at the class the package manager resolves for it, so delivery keeps
        // the mime type.
        app.sendBroadcast(wap.setClassName(app, app.getPackageManager().queryBroadcastReceivers(wap, 0).get(0).activityInfo.name));
        ShadowLooper.idleMainLooper();
        // The service start the receiver asked for, or null if there was none.
        return shadowOf(app).getNextStartedService();
    }

    int run(Intent started) throws Exception {
        return session(() -> service().onStartCommand(started, 0, 1));
    }

    @Test
    public void wapPushRunsNiSessionWithoutAskingInModesNotSpecifiedAndBackground() throws Exception {
        // Modes 0 and 1 run at once, with no dialog and no notification, and two sessions reach
        // the server.
        assertEquals(COMPLETE, run(push(0, serverId)));
        assertTrue(server.received().get(0).contains("<Data>1200</Data>"));
        assertEquals(COMPLETE, run(push(1, serverId)));
        assertEquals(2, server.received().size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void informativeModePostsNotificationAndRuns() throws Exception {
        // Mode 2 posts notification 1 with the ticker "New DM Session" and still runs the session.
        assertEquals(COMPLETE, run(push(2, serverId)));
        assertEquals("New DM Session", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1).tickerText);
        assertEquals(1, server.received().size());
    }

    @Test
    public void uiModeAsksYesRunsNoCancels() throws Exception {
        AlertDialog no = ask(push(3, serverId));
        // Declining closes the dialog and leaves the wake lock released; a later yes runs exactly
        // one session.
        no.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(no.isShowing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        AlertDialog yes = ask(push(3, serverId));
        assertEquals(COMPLETE, session(() -> yes.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        assertEquals(1, server.received().size());
    }

    AlertDialog ask(Intent started) {
        // The start is handled outside a session, and the looper is idled so the question dialog
        // shows.
        service().onStartCommand(started, 0, 1);
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.Start_NI_DmSession), shadowOf(d).getMessage().toString());
        return d;
    }

    @Test
    public void unknownServerIdStartsNoSession() throws Exception {
        // A push naming another server starts nothing and holds no wake lock.
        service().onStartCommand(push(0, "other.server"), 0, 1);
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // sessions run in turn: the next one is the only one the server gets
        assertEquals(COMPLETE, run(push(0, serverId)));
        assertEquals(1, server.received().size());
    }

    @Test
    public void fakedReceiverRunsItsFixedPackage0() throws Exception {
        // The faked receiver's package 0 is fixed, so the tree's server id it must match is
        // checked first.
        assertEquals("AsusCMServer", serverId);
        app.sendBroadcast(new Intent(app, NetworkInitialReceiver_Faked.class));
        ShadowLooper.idleMainLooper();
        assertEquals(COMPLETE, run(shadowOf(app).getNextStartedService()));
        assertTrue(server.received().get(0).contains("<Data>1200</Data>"));
    }
}
