/*
 * Tests firmware updates that start from a server Exec on ./FwUpdate/Flash/DownloadAndUpdate. The
 * client fetches a DD and then the package from the local server, while the test drives the
 * notifications and dialogs through CMService.onStartCommand and Robolectric activities. pack
 * builds the package as a serialized Header followed by its parts, with HMAC-SHA1 values under
 * Common.KEY. Progress is read from the integer State node, from the DL_NOTE and UP_NOTE
 * notifications, from the reboot broadcast's arguments and from the server's last received
 * message. Downloads and report sessions run off the test thread, so waitFor and settle advance
 * the looper and the task scheduler.
 */
package com.teltario.cm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.cm.fota.Common;
import com.teltario.cm.fota.Header;
import com.teltario.cm.fumoHandler.TmoFumoHandler;
import com.teltario.cm.mmi.dialog.AlertDisplayDialog;
import com.teltario.cm.mmi.dialog.AlertFirmwareUpgradeFail;
import com.teltario.cm.mmi.dialog.ConfirmDLDialog;
import com.teltario.cm.mmi.dialog.ConfirmUPDialog;
import com.teltario.cm.mmi.dialog.DMDialog;
import com.teltario.dm.IDMService;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.vdm.TaskScheduler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

/** Firmware update (J9) from the server's Exec, and the update notices (J10). */
public class FumoTest extends TestBase {
    /**
     * REBOOT is the broadcast action whose string extra reboot() returns.
     */
    static final String ROOT = "./FwUpdate/Flash", PKG = "http://127.0.0.1:18080/pkg", REBOOT = "com.teltario.dm.action.fotareboot";
    static final String EXEC = "<Replace><CmdID>2</CmdID><Item><Target><LocURI>" + ROOT + "/DownloadAndUpdate/PkgURL</LocURI></Target>"
            + "<Data>http://127.0.0.1:18080/dd</Data></Item></Replace><Exec><CmdID>3</CmdID><Item><Target><LocURI>" + ROOT
            + "/DownloadAndUpdate</LocURI></Target></Item></Exec><Final/>";
    /**
     * Notification ids of the confirm-download and confirm-update notices.
     */
    static final int DL_NOTE = 33963410, UP_NOTE = 33963411;
    /**
     * Service set by exec or by a test, and used by tap and the checks.
     */
    CMService s;

    @Before
    public void device() {
        // Gives /data free space and sets the battery to 80% before each test;
        // lowBatteryStopsInstallUntilCharged lowers it to 30.
        ShadowStatFs.registerStats("/data", 1000, 1000, 1000);
        battery(80);
    }

    /** An update package as UnPack reads it: the serialized Header, then the ua, fs and fw parts with their HMACs. */
    static byte[] pack(byte[]... parts) throws Exception {
        // parts[0..2] are ua, fs and fw. A null part leaves its signature and length fields unset
        // and adds no bytes.
        Header h = new Header();
        String[] n = {"ua", "fs", "fw"};
        Mac m = Mac.getInstance("HmacSHA1");
        // doFinal resets the Mac, so each part's HMAC is computed on its own bytes only.
        m.init(new SecretKeySpec(Common.KEY, "HmacSHA1"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            if (parts[i] != null) {
                header(n[i] + "_sig", h, m.doFinal(parts[i]));
                header(n[i] + "_length", h, parts[i].length);
            }
        }
        // The Header is written and flushed first; the raw parts are then appended to the same
        // buffer, right after the object stream's bytes.
        ObjectOutputStream o = new ObjectOutputStream(out);
        o.writeObject(h);
        o.flush();
        for (byte[] b : parts) {
            if (b != null) {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * Sets a private Header field by name, since pack fills fields the class does not expose.
     */
    static void header(String name, Header h, Object v) throws Exception {
        var f = Header.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(h, v);
    }

    void battery(int level) {
        // level 80 with scale 100 means 80%. A sticky broadcast also reaches receivers registered
        // later, and idling delivers it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
        ShadowLooper.idleMainLooper();
    }

    Notification note(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Waits, letting the clock and the main looper run, until b holds. */
    static void waitFor(BooleanSupplier b) throws Exception {
        // Up to 300 rounds of a 20 ms sleep plus 50 ms of looper time; the assert fails if b never
        // held.
        for (int i = 0; i < 300 && !b.getAsBoolean(); i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(b.getAsBoolean());
    }

    static int state() {
        try {
            // Wraps the checked exception so state() can be used inside BooleanSupplier lambdas.
            return DMTree.getDMTree().getIntValue(ROOT + "/State");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The server puts the DD and package up and runs the Exec session. */
    void exec(byte[] pkg, String installParam) throws Exception {
        s = service();
        // Keeps a server that the test set up with its own script; otherwise serves the single
        // EXEC script.
        if (server == null) {
            serve(EXEC);
        }
        // The DD gives the package's size and PKG as its object URI, so the client fetches /pkg
        // next; installParam carries the priority.
        server.put("/dd", ("<media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\"><type>application/octet-stream</type><size>"
                + pkg.length + "</size><objectURI>" + PKG + "</objectURI><name>fw1</name><description>new</description>"
                + "<installParam>" + installParam + "</installParam></media>").getBytes());
        server.put("/pkg", pkg);
        // The result covers only the Exec session; the download goes on afterwards.
        assertEquals(COMPLETE, session(() -> {
            try {
                ((IDMService) s.onBind(new Intent(IDMService.class.getName()))).doDMSession();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    /** Taps the notification: CMService gets its intent. */
    void tap(int id) throws Exception {
        waitFor(() -> note(id) != null);
        // Hands the notification's saved intent to the service, as a tap would.
        s.onStartCommand(shadowOf(note(id).contentIntent).getSavedIntent(), 0, 1);
    }

    <T extends Activity> T dialog(Class<T> c) throws Exception {
        // Peeking leaves the intent in place while waiting; getNextStartedActivity then takes it,
        // so the next call sees the next activity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    void click(DMDialog d, int button) {
        d.getButton(button).performClick();
        // Runs the work the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Yes in the confirm-download dialog, then waits for the confirm-update notification. */
    void download() throws Exception {
        tap(DL_NOTE);
        ConfirmDLDialog yes = dialog(ConfirmDLDialog.class);
        // The message shows the DD's name followed by " (".
        assertTrue(((TextView) yes.findViewById(android.R.id.message)).getText().toString().contains("fw1 ("));
        click(yes, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> note(UP_NOTE) != null);
    }

    String reboot() throws Exception {
        // Waits for the reboot broadcast, then returns the arguments of the first one.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> REBOOT.equals(i.getAction())));
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> REBOOT.equals(i.getAction())).findFirst().get()
                .getStringExtra("com.teltario.dm.fotareboot.args");
    }

    /** Lets the scheduler finish what it runs (a download, a report session). */
    static void settle() {
        // Waits up to 10 s for an empty task to run on the scheduler, behind the work queued
        // before it.
        TaskScheduler.getInstance().runWithScissors(() -> { }, 10000);
        ShadowLooper.idleMainLooper();
    }

    String last() {
        List<String> got = server.received();
        return got.get(got.size() - 1);
    }

    @Test
    public void downloadConfirmAndInstall() throws Exception {
        // A 300000-byte fw part makes the download long enough for its progress to be read.
        exec(pack("ua1".getBytes(), "fs1".getBytes(), new byte[300000]), "priority=normal");
        assertEquals(10, state());
        download();
        assertTrue(s.mDLProgress.current_percentage > 0);
        assertEquals(50, state());
        tap(UP_NOTE);
        click(dialog(ConfirmUPDialog.class), DialogInterface.BUTTON_POSITIVE);
        // These are the arguments for a package with all three parts; the fs and fw package in
        // lowBatteryStopsInstallUntilCharged gives CASE3.
        assertEquals("--fota_update=CASE0", reboot());
        waitFor(() -> state() == 90);
        // Each part is unpacked to its own file under /data/dm.
        assertEquals("ua1", new String(Files.readAllBytes(new File("/data/dm/ua").toPath())));
        assertEquals("fs1", new String(Files.readAllBytes(new File("/data/dm/fs").toPath())));
        assertEquals(300000, new File("/data/dm/fw").length());
    }

    @Test
    public void badPackageAndCancelledDownloadAreReported() throws Exception {
        s = service();
        // Four replies in order, used by the two exec sessions and the report sessions between
        // them.
        serve(EXEC, "<Final/>", "<Final/>", EXEC);
        byte[] bad = pack(null, "fs".getBytes(), "fw".getBytes());
        // The bytes end in "fs" then "fw", so length - 3 is the "s" of fs. The lengths still
        // match, but the fs HMAC no longer does.
        bad[bad.length - 3]++;
        // critical: no dialogs; the fs part fails its HMAC
        exec(bad, "priority=critical");
        waitFor(() -> state() == 80 && last().contains("<Data>1226</Data>"));
        settle();
        // The report names the FUMO root with the downloadandupdate type and status 402.
        assertTrue(last().matches(".*<LocURI>" + ROOT + "/</LocURI>.*firmwareupdate.downloadandupdate.*<Data>402</Data>.*"));
        assertEquals(AlertFirmwareUpgradeFail.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Nothing is unpacked when a part fails its check.
        assertFalse(new File("/data/dm/fs").exists());

        exec(pack(null, null, "fw".getBytes()), "priority=normal");
        tap(DL_NOTE);
        // Declining the download is reported with status 401.
        click(dialog(ConfirmDLDialog.class), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> last().contains("<Data>401</Data>"));
        settle();
    }

    @Test
    public void packageNotStartingWithItsHeaderIsReportedCorrupt() throws Exception {
        // The stream starts with a Date instead of a Header.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(out);
        o.writeObject(new java.util.Date());
        o.flush();
        out.write("fw".getBytes());
        exec(out.toByteArray(), "priority=critical");
        waitFor(() -> state() == 80 && last().contains("<Data>1226</Data>"));
        settle();
        assertTrue(last().matches(".*<LocURI>" + ROOT + "/</LocURI>.*<Data>402</Data>.*"));
    }

    @Test
    public void lowBatteryStopsInstallUntilCharged() throws Exception {
        // At 30% the install is held back; the confirm-update dialog comes only after the battery
        // is raised to 80.
        battery(30);
        exec(pack(null, "fs".getBytes(), "fw".getBytes()), "priority=critical");
        dialog(AlertDisplayDialog.class);
        // the checking dialog goes away when the update stops, also when it shows only after the stop
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        // The alert shown carries the low-battery text.
        assertEquals(app.getString(R.string.low_battery_warning), s.getUIAlertParaDescriptor().mDialogContent);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> REBOOT.equals(i.getAction())));
        battery(80);
        click(dialog(ConfirmUPDialog.class), DialogInterface.BUTTON_POSITIVE);
        // Arguments for a package with fs and fw but no ua.
        assertEquals("--fota_update=CASE3", reboot());
    }

    @Test
    public void postponeSetsAlarmAndAsksAgain() throws Exception {
        // An empty installParam gives the normal flow with both confirm dialogs.
        exec(pack(null, null, "fw".getBytes()), "");
        tap(DL_NOTE);
        ConfirmDLDialog later = dialog(ConfirmDLDialog.class);
        // Opening the dialog removes its notification.
        assertNull(note(DL_NOTE));
        // the screen goes off and on: the 30 s start anew, and the first countdown is cancelled
        Field task = ConfirmDLDialog.class.getDeclaredField("timer_task");
        task.setAccessible(true);
        // The dialog's first countdown task, kept to check that it was cancelled.
        TimerTask first = (TimerTask) task.get(later);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(later);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(later);
        // TimerTask.cancel returns false once the task was cancelled, so the pause and resume
        // dropped it.
        assertFalse(first.cancel());
        // Later: the notification again
        click(later, DialogInterface.BUTTON_NEUTRAL);
        download();
        // the update notice: ConfirmUpdateNotification has CMService show the dialog
        Activity notice = Robolectric.buildActivity(ConfirmUpdateNotification.class, new Intent("cm.asus.dm.fumo.notification")).setup().get();
        ConfirmUPDialog up = dialog(ConfirmUPDialog.class);
        // The notice activity hands over to the service and finishes itself.
        assertTrue(notice.isFinishing());
        ((Spinner) up.findViewById(R.id.spinner1)).setSelection(1);
        // Position 1 of the spinner is the 3-hour delay.
        assertEquals("3 hours", ((Spinner) up.findViewById(R.id.spinner1)).getSelectedItem());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        long now = System.currentTimeMillis();
        click(up, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(note(UP_NOTE));
        var alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 3 × 3600000 ms is three hours, within 2 s of the click.
        assertEquals(3 * 3600000, alarm.triggerAtTime - now, 2000);
        // Firing the alarm's intent opens the dialog again, which shows the same delay as 180
        // minutes.
        s.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1);
        up = dialog(ConfirmUPDialog.class);
        assertTrue(((TextView) up.findViewById(R.id.message1)).getText().toString().contains("180 minutes"));
    }

    @Test
    public void downloadResumesAfterABreak() throws Exception {
        byte[] pkg = pack(null, null, new byte[100000]);
        exec(pkg, "");
        waitFor(() -> note(DL_NOTE) != null);
        // Reads the ETag that the real server gives /pkg, so the broken transfer below sends the
        // same one.
        String etag = new URL(PKG).openConnection().getHeaderField("ETag");
        server.stop();
        // the network goes away halfway through the package
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // The active network is reported gone while the transfer breaks.
        shadowOf(cm).setActiveNetworkInfo(null);
        // A bare socket on the freed port sends the full Content-Length but only the first half of
        // the package (50000-odd bytes), then closes.
        ServerSocket half = new ServerSocket(18080, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket c = half.accept()) {
                c.getInputStream().read(new byte[4096]);
                c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + pkg.length + "\r\nETag: " + etag + "\r\n\r\n").getBytes());
                c.getOutputStream().write(pkg, 0, pkg.length / 2);
            } catch (Exception e) {
            }
        }).start();
        tap(DL_NOTE);
        click(dialog(ConfirmDLDialog.class), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> state() == 20);
        settle();
        half.close();
        File file = new File(app.getFilesDir(), "dlpkgfile");
        // Exactly the half that was sent is kept on disk.
        assertEquals(pkg.length / 2, file.length());
        assertTrue(shadowOf(note(1).contentIntent).isImmutable());

        // serve() returns the new server, which is given the whole package.
        serve().put("/pkg", pkg);
        shadowOf(cm).setActiveNetworkInfo(net);
        // Restoring the network and sending the connectivity broadcast makes the client start the
        // resumeDownload service intent; the test delivers that intent itself.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Intent resume = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> "com.teltario.dm.DMService.resumeDownload".equals(i.getAction())).findFirst().get();
        s.onStartCommand(resume, 0, 1);
        waitFor(() -> note(UP_NOTE) != null);
        // The file equals the whole package, so the second transfer added only the missing half.
        assertArrayEquals(pkg, Files.readAllBytes(file.toPath()));
        assertEquals(50, state());
    }

    @Test
    public void tmoHandlerAndNotifyFromConfig() throws Exception {
        set(CMConfig.class, "mFumoHandlerName", "TmoFumoHandler");
        set(CMConfig.class, "mProgressClassName", "TmoNotify");
        exec(pack(null, null, "fw".getBytes()), "");
        // no confirm-download dialog; the confirm-update notification
        waitFor(() -> note(UP_NOTE) != null);
        // No confirm-download activity starts with this handler.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(s.mFumoHandler instanceof TmoFumoHandler);
        assertTrue(s.mDLProgress instanceof TmoNotify);
        assertEquals(50, state());
    }

    @Test
    public void upgradeStatusAndPollingNotices() throws Exception {
        s = service();
        // The upgrade status that the service reports in a session of its own.
        Intent failed = new Intent().putExtra("com.teltario.dm.fota.upgradestatus", 410);
        // no server: the sessions abort, and the fail dialog shows once
        assertEquals(ABORTED, session(() -> s.onStartCommand(failed, 0, 1)));
        // With no server, both reports abort, but the fail dialog starts only once.
        assertEquals(ABORTED, session(() -> s.onStartCommand(failed, 0, 1)));
        dialog(AlertFirmwareUpgradeFail.class);
        assertEquals(app.getString(R.string.firmware_update_fail), s.getUIAlertParaDescriptor().mDialogContent);
        assertNull(shadowOf(app).getNextStartedActivity());
        serve();
        // Status 200 reports without opening a dialog.
        assertEquals(COMPLETE, session(() -> s.onStartCommand(new Intent().putExtra("com.teltario.dm.fota.upgradestatus", 200), 0, 1)));
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent poll = new Intent("com.teltario.dm.DMService.doFotaPolling");
        assertEquals(COMPLETE, session(() -> s.onStartCommand(poll, 0, 1)));
        // Message count after one polling session.
        int n = server.received().size();
        DMTree.getDMTree().replaceIntValue(ROOT + "/State", 60);
        // With State 60, a poll sends nothing within the next second.
        s.onStartCommand(poll, 0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(n, server.received().size());
        // dm_config forbids polling: the start's wake lock is let go at once, as no session holds it
        DMTree.getDMTree().replaceIntValue(ROOT + "/State", 10);
        set(CMConfig.class, "mAllowFotaPolling", false);
        s.onStartCommand(poll, 0, 1);
        // The wake lock taken at the start must already be released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
