/*
 * Robolectric tests that run DM sessions against TestBase's test server and check vendor nodes.
 * They cover LOCMO location reports, AppLockReset, ParentControl sync and lock status, the
 * SimSecure SMS on a SIM change, DevInfo/DevDetail/Push values, and node handlers that read and
 * write values in pieces. Most tests build server commands with cmd, run them through session, and
 * read each command's Status code from the client's second message with status. They then check
 * the service intents started, the content providers and the registry. LocationService is started
 * by hand with a simulated GPS fix, and its HTTP post is read back from the server.
 */
package com.teltario.cm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import applock.AppLockProvider;
import com.teltario.cm.cmAppLockReset.AppLockResetService;
import com.teltario.cm.location.LocationService;
import com.teltario.cm.push.PushRegistryManager;
import com.teltario.dmlib.tree.DMTree;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemProperties;

import parentlock.ParentLockProvider;

public class AsusNodesTest extends TestBase {
    /**
     * Kept after session so a test can click more of the activity's buttons.
     */
    CMClient client;

    /**
     * Example: cmd("Exec", 2, "./LOCMO/OneShot", null) gives
     * "<Exec><CmdID>2</CmdID><Item><Target><LocURI>./LOCMO/OneShot</LocURI></Target></Item></Exec>";
     * a null data leaves out the Data element.
     */
    static String cmd(String cmd, int id, String uri, String data) {
        return "<" + cmd + "><CmdID>" + id + "</CmdID><Item><Target><LocURI>" + uri + "</LocURI></Target>"
                + (data == null ? "" : "<Data>" + data + "</Data>") + "</Item></" + cmd + ">";
    }

    /** Runs a client-initiated session (CMClient's dmButton) whose server sends cmds; returns the client's second message. */
    String session(String cmds) throws Exception {
        client = Robolectric.buildActivity(CMClient.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Final marks the server's package as complete, so the client answers these commands and
        // the session can end.
        serve(cmds + "<Final/>");
        assertEquals(COMPLETE, session(() -> client.findViewById(R.id.dmButton).performClick()));
        // Index 1 is the client's second message, the one that carries the Status for the served
        // commands.
        return server.received().get(1);
    }

    static String status(String msg, int id) {
        // Returns the first Data digits after the Status whose CmdRef is id, for example "1200"
        // for status(two, 2).
        return find(msg, "<Status><CmdID>\\d+</CmdID><MsgRef>\\d+</MsgRef><CmdRef>" + id + "</CmdRef>.*?<Data>(\\d+)</Data>");
    }

    /** The last start of service cls (waiting for it: CMService's session end runs on the engine thread). */
    Intent started(String cls) throws InterruptedException {
        // Polls the started services up to 50 times, 100 ms apart (about 5 s), because the service
        // may be started from another thread.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            // reduce((a, b) -> b) keeps the last matching start, so a test sees the newest intent
            // for the class.
            Intent last = shadowOf(app).getAllStartedServices().stream().filter(s -> cls.equals(s.getComponent().getClassName()))
                    .reduce((a, b) -> b).orElse(null);
            if (last != null) {
                return last;
            }
        }
        throw new AssertionError(cls + " not started");
    }

    /** Starts LocationService with intent, gives it a GPS fix and returns what it posted to /locmo. */
    String locate(Intent intent, double lat) throws Exception {
        // Cleared so that a post from an earlier locate call cannot end the wait below.
        server.posted().clear();
        ServiceController<LocationService> c = Robolectric.buildService(LocationService.class, intent).create();
        ShadowLocationManager lm = shadowOf((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE));
        // GPS is enabled before startCommand, because the service asks only for enabled providers
        // when it starts.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        c.startCommand(0, 1);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(121.5);
        lm.simulateLocation(l);
        // Runs the queued listener callback so the service receives the fix.
        ShadowLooper.idleMainLooper();
        // The post happens on the service's own thread, so the test waits up to about 5 s for it
        // to reach /locmo.
        for (int i = 0; i < 50 && !server.posted().containsKey("/locmo"); i++) {
            Thread.sleep(100);
        }
        return server.posted().get("/locmo");
    }

    @Test
    public void locateSendsAFixToTheReportUrl() throws Exception {
        String two = session(cmd("Exec", 2, "./LOCMO/OneShot", null));
        // 1200 is the plain success code for the OneShot exec.
        assertEquals("1200", status(two, 2));
        Intent exec = started(LocationService.class.getName());
        assertEquals("http://127.0.0.1:18080/locmo", exec.getStringExtra("com.teltario.cm.location.replreurl"));
        // The fix is passed as 25, becomes the double 25.0, and is posted as "lat=25.0&lon=121.5"
        // through String.valueOf.
        assertEquals("lat=25.0&lon=121.5", locate(exec, 25));

        client.findViewById(R.id.btn_report_location).performClick();
        Intent button = started(LocationService.class.getName());
        // The button's intent has no URL extra, so the post still reaching /locmo means the
        // service read the URL from ./LOCMO/ReportURL.
        assertNull(button.getStringExtra("com.teltario.cm.location.replreurl"));
        assertEquals("lat=24.5&lon=121.5", locate(button, 24.5));
    }

    @Test
    public void appLockResetClearsPasswordAndEnable() throws Exception {
        Robolectric.setupContentProvider(AppLockProvider.class, "applock_mode");
        Uri uri = Uri.parse("content://applock_mode/secures");
        // The app name is replaced first and State is executed after it, in one session, so the
        // reset knows which lock to clear.
        String two = session(cmd("Replace", 2, "./AppLockReset/AppName", "APPLOCKER") + cmd("Exec", 3, "./AppLockReset/State", null));
        assertEquals("1200", status(two, 3));
        // Runs the reset service by hand on the intent the exec started.
        Robolectric.buildService(AppLockResetService.class, started(AppLockResetService.class.getName())).create().startCommand(0, 1);
        Cursor c = app.getContentResolver().query(uri, new String[] {"name", "value"}, null, null, "name");
        String rows = "";
        while (c.moveToNext()) {
            rows += c.getString(0) + "=" + c.getString(1) + ";";
        }
        // Rows come sorted by name: the lock is disabled and the password is emptied.
        assertEquals("enable_applock=0;password=;", rows);
    }

    /** The parent-lock app installed, with its provider holding these key=value settings. */
    Uri parentLock(String... settings) {
        PackageInfo pl = new PackageInfo();
        pl.packageName = "com.teltario.pl";
        shadowOf(app.getPackageManager()).installPackage(pl);
        ParentLockProvider p = Robolectric.setupContentProvider(ParentLockProvider.class, "parent_lock");
        Uri uri = Uri.parse("content://parent_lock/ap_setting");
        for (String kv : settings) {
            ContentValues v = new ContentValues();
            v.put("_key", kv.split("=")[0]);
            v.put("_data", kv.split("=")[1]);
            p.insert(uri, v);
        }
        return uri;
    }

    @Test
    public void parentControlSyncAppliesCommandsAndReportsRows() throws Exception {
        Uri uri = parentLock("pl_enable=1", "lock_category=system_mode", "pinpsword=1234");
        // The rule is added and synced, then a CHPW PIN change is sent and synced again; the
        // second sync's Status carries the rows.
        String two = session(cmd("Replace", 2, "./ParentControl/addData", "ADD-1-1-7-22:00-06:30-1-1-1-1-1-1-0-0")
                + cmd("Exec", 3, "./ParentControl/SyncData", null)
                + cmd("Replace", 4, "./ParentControl/addData", "CHPW-4321") + cmd("Exec", 5, "./ParentControl/SyncData", null));
        assertEquals("1200", status(two, 3));
        String rows = find(two, "<CmdRef>5</CmdRef>(.*?)</Status>");
        // The reported rows must include pl_enable, lock_category and the TIME rule, in that
        // order.
        assertTrue(rows, rows.matches(".*<LocURI>./pl_enable</LocURI>.*<Data>1</Data>.*<LocURI>./lock_category</LocURI>.*"
                + "<Data>system_mode</Data>.*<LocURI>./TIME</LocURI>.*<Data>4-22:00-06:30-1-1-1-1-1-1-0-0</Data>.*"));
        // The new PIN is applied to the provider but never shows up in the reported rows.
        assertFalse(rows.contains("4321"));
        Cursor c = app.getContentResolver().query(uri, new String[] {"_data"}, "_key=?", new String[] {"pinpsword"}, null);
        assertTrue(c.moveToNext());
        assertEquals("4321", c.getString(0));
        // After the sync the addData node reads ORI again.
        assertTrue(treeXml().matches("(?s).*<name>addData</name>.*?<value>ORI</value>.*"));
        Intent lock = started("com.teltario.pl.parentlock.ParentLockService");
        assertEquals("action_pl_lock_task", lock.getAction());
    }

    @Test
    public void parentControlOvernightRuleLocksAfterMidnight() throws Exception {
        parentLock("pl_enable=1", "lock_category=network_mode");
        // the framework's clock at the real time, and a zone where it is now 02:xx: inside the
        // 22:00-06:30 lock that began yesterday
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The offset puts local time at 02:xx. Example: at 20:00 UTC h = (26 - 20) % 24 = 6,
        // giving Etc/GMT-6 (UTC+6), so the local time is 02:00. At 05:00 UTC h = 21, which is
        // above 14, so the zone is Etc/GMT+3 (UTC-3) and the local time is again 02:00.
        int h = (26 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24;
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(h > 14 ? "Etc/GMT+" + (24 - h) : "Etc/GMT-" + h));
        try {
            String two = session(cmd("Replace", 2, "./ParentControl/addData", "ADD-1-1-7-22:00-06:30-1-1-1-1-1-1-1-1")
                    + cmd("Exec", 3, "./ParentControl/SyncData", null));
            // 1250 is the success code that also says a network-mode lock covers the current time.
            assertEquals("1250", status(two, 3));
        } finally {
            // The default zone is restored even when the session fails, so later tests keep the
            // real zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void simSecureSendsTheMessageWhenAnotherSimLoads() throws Exception {
        TelephonyManager tm = TelephonyManager.getDefault();
        shadowOf(tm).setSubscriberId("466920000000001");
        String two = session(cmd("Replace", 2, "./SimSecure/Target", "0912345678") + cmd("Replace", 3, "./SimSecure/Msg", "SIM changed")
                + cmd("Replace", 4, "./SimSecure/SimHost", "10"));
        assertEquals("200", status(two, 4));
        Intent loaded = new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED");
        // This first load has the same subscriber id the session saw, so no SMS may be sent.
        app.sendBroadcast(loaded);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        shadowOf(tm).setSubscriberId("466920000000002");
        app.sendBroadcast(loaded);
        ShadowLooper.idleMainLooper();
        // After the subscriber id changes, the stored Msg goes to the stored Target.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("0912345678:SIM changed", sms.getDestinationAddress() + ":" + sms.getText());
    }

    @Test
    public void deviceInfoAndPushNodes() throws Exception {
        // Pairs of system property name and value, applied by the loop below.
        String[] props = {"ro.product.model", "M1", "ro.product.manufacturer", "Maker", "ro.product.locale.language", "de",
                "gsm.version.baseband", "BB1", "ro.build.version.release", "15", "ro.build.version.incremental", "100",
                "ro.product.locale.region", "US", "ro.product.name", "P", "PROJECT_NAME", "PJ", "BOARD_NUMBER", "B2"};
        for (int i = 0; i < props.length; i += 2) {
            ShadowSystemProperties.override(props[i], props[i + 1]);
        }
        // Pairs of node URI and expected value regex; FwV must start with the baseband followed by
        // "..", and SwV and HwV are built from several properties joined by "..".
        String[] nodes = {"./DevInfo/DmV", "1.3", "./DevInfo/Mod", "M1", "./DevInfo/Man", "Maker", "./DevInfo/Lang", "de",
                "./DevDetail/FwV", "BB1\\.\\..*", "./DevDetail/SwV", "15\\.\\.100\\.\\.US-M1-P", "./DevDetail/HwV", "PJ\\.\\.B2",
                "./Push/Address", "127.0.0.1", "./Push/Port", "9100"};
        StringBuilder cmds = new StringBuilder(cmd("Replace", 2, "./Push/Address", "127.0.0.1") + cmd("Replace", 3, "./Push/Port", "9100"));
        for (int i = 0; i < nodes.length; i += 2) {
            // i is always even, so the Get CmdIDs are 4, 6, 8 and so on, and never clash with the
            // two Replace commands.
            cmds.append(cmd("Get", 4 + i, nodes[i], null));
        }
        String two = session(cmds.toString());
        for (int i = 0; i < nodes.length; i += 2) {
            // Picks the Data that follows each node's Source and Meta in the Results, then matches
            // it against the expected regex.
            assertTrue(nodes[i], find(two, "<LocURI>" + nodes[i] + "</LocURI></Source><Meta>.*?</Meta><Data>(.*?)</Data>").matches(nodes[i + 1]));
        }
        assertEquals("127.0.0.1", PushRegistryManager.getPushServerAddress(app));
        assertEquals(9100, PushRegistryManager.getPushServerPort(app));
    }

    @Test
    public void nodeHandlersTakeValuesInPieces() throws Exception {
        // a session registers the tree's node handlers
        session(cmd("Get", 2, "./DevInfo/Mod", null));
        // Each write must land in the registry that backs the node, and reading it back must
        // return the same text.
        writeInPieces("./Push/Address", "10.0.0.2");
        assertEquals("10.0.0.2", PushRegistryManager.getPushServerAddress(app));
        assertEquals("10.0.0.2", readInPieces("./Push/Address", 3));
        writeInPieces("./Ring/Status", "10");
        assertEquals(10, CMCRegistryManager.getInstance(app).getRingStatus());
        assertEquals("10", readInPieces("./Ring/Status", 1));
        writeInPieces("./SimSecure/Target", "0912345678");
        assertEquals("0912345678", CMCRegistryManager.getInstance(app).getSimSecureTarget());
        String swv = DMTree.getDMTree().getStringValue("./DevDetail/SwV");
        // Checks that the SwV value is longer than 4 characters before reading it back with 4.
        assertTrue(swv, swv.length() > 4);
        assertEquals(swv, readInPieces("./DevDetail/SwV", 4));
    }

    @Test
    public void pushAddressKeepsNonAsciiCharacters() throws Exception {
        // The ü must pass through Replace and the registry unchanged.
        session(cmd("Replace", 2, "./Push/Address", "p\u00fcsh.example.com"));
        assertEquals("p\u00fcsh.example.com", PushRegistryManager.getPushServerAddress(app));
    }
}
