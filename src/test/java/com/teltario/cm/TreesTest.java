/*
 * Runs full DM sessions against the local DM server for each carrier tree. It checks that Replace
 * commands land where the app maps them: carriers provider rows, the e-mail app's service, DMAcc
 * objects and other tree nodes. It also checks that Gets read the values back. A test builds a
 * client, picks the tree through a carrier property or through switchTree and a simulated restart,
 * serves a message built by commands, clicks dmButton and waits in session. assertReadBack then
 * inspects the second message the server received.
 */
package com.teltario.cm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.SystemProperties;
import android.provider.Telephony.Carriers;
import android.view.Menu;

import com.teltario.dm.IManageEMail;
import com.teltario.dmlib.mo.DMAcc;
import com.teltario.dmlib.tree.DMTree;

import email.EmailService;

import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import telephony.CarriersProvider;

public class TreesTest extends TestBase {
    static final String MMSC = "http://127.0.0.1/mms";

    /** The APN provider with a preferred default APN (row 1) and an MMS APN (row 2); the e-mail app's service. */
    @Before
    public void hosts() throws Exception {
        // Registers the provider under the telephony authority, so Carriers.CONTENT_URI resolves
        // to it.
        Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        SystemProperties.set("gsm.sim.operator.numeric", "310260");
        // Inserted in this order, the default APN becomes row 1 and the MMS APN row 2, the ids
        // that the row checks below use.
        for (String type : new String[] {"default", "mms"}) {
            ContentValues row = new ContentValues();
            row.put(Carriers.NUMERIC, "310260");
            row.put(Carriers.MCC, "310");
            row.put(Carriers.MNC, "260");
            row.put(Carriers.NAME, type);
            row.put(Carriers.APN, type + ".apn");
            row.put(Carriers.TYPE, type);
            row.put(Carriers.MMSC, MMSC);
            app.getContentResolver().insert(Carriers.CONTENT_URI, row);
        }
        ContentValues pref = new ContentValues();
        pref.put("apn_id", 1);
        // Points the preferred-APN entry at row 1, the default APN.
        app.getContentResolver().insert(Carriers.CONTENT_URI.buildUpon().appendPath("preferapn").build(), pref);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName mail = new ComponentName(app, EmailService.class);
        pm.addServiceIfNotPresent(mail);
        // The filter on IManageEMail's interface name lets an intent with that action resolve to
        // EmailService.
        pm.addIntentFilterForService(mail, new IntentFilter(IManageEMail.class.getName()));
    }

    @Test
    public void menuSwitchesTree() throws Exception {
        CMClient client = switchTree(5);
        String tree = treeXml();
        assertTrue(tree.contains("<value>treetmo</value>") && tree.contains("<value>86636821</value>")
                && tree.contains("IMEI:" + IMEI) && !tree.contains("TMO_"));
        // The registry records the chosen menu item's id as the current tree.
        assertEquals(5, CMCRegistryManager.getInstance(app).getCurrentTree());
        // With null values only Gets are sent. The MMS URI read must equal the provider's MMSC
        // column, and the server id must equal the tree's value.
        serve(commands("./Applications/MMS/MMS-1/URI", null, "./SyncML/DM/DMAcc/TMO/ServerID", null));
        assertEquals(COMPLETE, session(() -> client.findViewById(R.id.dmButton).performClick()));
        assertReadBack("./Applications/MMS/MMS-1/URI", MMSC, "./SyncML/DM/DMAcc/TMO/ServerID", "86636821");
    }

    @Test
    public void tmoNodesChangeAndReadBack() throws Exception {
        // With this carrier property, the client picks tree 5 by itself, without the menu.
        SystemProperties.set("ro.product.carrier", "TMO");
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(5, CMCRegistryManager.getInstance(app).getCurrentTree());
        // The service is started before the session so that the values checked below come from the
        // same instance the handlers bind.
        IManageEMail mail = mail();
        String acc = "./SyncML/DM/DMAcc/TMO/";
        String[] pv = {"./Applications/MMS/MMS-1/URI", "http://127.0.0.1/mms2", "./Applications/NAPDEF/APN-1/UserName", "tmo",
                "./SyncML/DM/Con/Def_con/PX/PortNbr", "8080", "./Applications/Email/To-NAP", "wap.apn",
                "./Applications/Email/RecvHost", "127.0.0.1", "./Applications/Email/RecvPort", "993",
                acc + "PortNbr", "8081", acc + "AuthPref", "syncml:auth-md5", acc + "ClientPW", "pw2", acc + "ClientNonce", "bm9uY2U="};
        serve(commands(pv));
        assertEquals(COMPLETE, session(() -> client.findViewById(R.id.dmButton).performClick()));
        assertReadBack(pv);
        // The MMS row keeps a null port. The Con proxy port 8080 and the e-mail To-NAP land on the
        // preferred row 1 instead, as the next line shows.
        assertEquals("http://127.0.0.1/mms2|tmo|null", row(2, Carriers.MMSC, Carriers.USER, Carriers.PORT));
        assertEquals("wap.apn|8080", row(1, Carriers.APN, Carriers.PORT));
        assertEquals("127.0.0.1", mail.getRecvHost());
        assertEquals(993, mail.getRecvPort());
        DMAcc dmAcc = DMAcc.getInstances().get("TMO");
        assertEquals("syncml:auth-md5", dmAcc.getClientAuthPref());
        assertEquals("pw2", dmAcc.getClientPassword());
        // The nonce is sent Base64-encoded and the account stores the decoded form.
        assertEquals("nonce", dmAcc.getClientNonce());
        // A Replace of the account's PortNbr also sets the port under the ./DMAcc/TMO AppAddr
        // path.
        assertEquals(8081, DMTree.getDMTree().getIntValue("./DMAcc/TMO/AppAddr/APPSRV/Port/Port/PortNbr"));
    }

    @Test
    public void nodeHandlersTakeValuesInPieces() throws Exception {
        SystemProperties.set("ro.product.carrier", "TMO");
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        ShadowLooper.idleMainLooper();
        // a session registers the tree's node handlers
        serve(commands("./DevInfo/Mod", null));
        assertEquals(COMPLETE, session(() -> client.findViewById(R.id.dmButton).performClick()));
        String[] pv = {"./Applications/MMS/MMS-1/URI", "http://127.0.0.1/mms4", "./SyncML/DM/DMAcc/TMO/AuthPref", "syncml:auth-basic",
                "./Applications/Email/To-NAP", "wap2.apn"};
        // Each value is written in two halves and read back in 5-byte pieces. For example, the
        // 21-byte MMS URI is written as 10 then 11 bytes and read as 5, 5, 5, 5 and 1.
        for (int i = 0; i < pv.length; i += 2) {
            writeInPieces(pv[i], pv[i + 1]);
            assertEquals(pv[i + 1], readInPieces(pv[i], 5));
        }
        // Pieced writes still reach the provider rows, not only the tree.
        assertEquals("http://127.0.0.1/mms4", row(2, Carriers.MMSC));
        assertEquals("wap2.apn", row(1, Carriers.APN));
    }

    @Test
    public void emailNodesReportWhatFails() throws Exception {
        SystemProperties.set("ro.product.carrier", "TMO");
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        ShadowLooper.idleMainLooper();
        // no e-mail app to bind, and no preferred APN row
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, EmailService.class));
        ContentValues pref = new ContentValues();
        pref.put("apn_id", 9);
        // No row 9 exists, so the preferred APN points at nothing.
        app.getContentResolver().insert(Carriers.CONTENT_URI.buildUpon().appendPath("preferapn").build(), pref);
        // In commands the To-NAP Replace gets CmdID 2 and the RecvHost Get gets 5 (i=2, so i+3).
        // These are the CmdRefs checked below.
        serve(commands("./Applications/Email/To-NAP", "x.apn", "./Applications/Email/RecvHost", null));
        assertEquals(COMPLETE, session(() -> client.findViewById(R.id.dmButton).performClick()));
        String two = server.received().get(1);
        // The session still completes, while the Replace needing the preferred row and the Get
        // needing the e-mail service each answer with status 500.
        assertEquals("500", find(two, "<CmdRef>2</CmdRef>.*?<Data>(\\d+)</Data>"));
        assertEquals("500", find(two, "<CmdRef>5</CmdRef>.*?<Data>(\\d+)</Data>"));
    }

    @Test
    public void defaultSettingsChangeAndReadBack() throws Exception {
        CMClient client = switchTree(1);
        String[] pv = {"./Settings/MMS-1/MMSC", "http://127.0.0.1/mms3", "./Settings/APN-1/APN", "dev.apn",
                "./Settings/APN-1/MNC", "26"};
        // ToAPN is only read. Its value is APN-1's path, a reference to another node.
        serve(commands(pv[0], pv[1], pv[2], pv[3], pv[4], pv[5], "./Settings/MMS-1/ToAPN", null));
        assertEquals(COMPLETE, session(() -> client.findViewById(R.id.dmButton).performClick()));
        assertReadBack(pv);
        assertReadBack("./Settings/MMS-1/ToAPN", "./Settings/APN-1");
        // The writes land on row 2, the MMS row. NUMERIC reads 31026, the MCC 310 followed by the
        // new MNC 26.
        assertEquals("http://127.0.0.1/mms3|dev.apn|26|31026", row(2, Carriers.MMSC, Carriers.APN, Carriers.MNC, Carriers.NUMERIC));
    }

    /** With no MMS APN, APN-1's leaves make a new APN row; a second write to the leaf changes that row. */
    @Test
    public void newApnWrittenTwiceStaysOneRow() throws Exception {
        // Deleting row 2 leaves no MMS APN row for APN-1 to map to.
        app.getContentResolver().delete(Carriers.CONTENT_URI, "_id=?", new String[] {"2"});
        CMClient client = switchTree(1);
        serve(commands("./Settings/APN-1/Name", "one", "./Settings/APN-1/Name", "two"));
        assertEquals(COMPLETE, session(() -> client.findViewById(R.id.dmButton).performClick()));
        assertReadBack("./Settings/APN-1/Name", "two");
        // The test expects the created row at id 2.
        assertEquals("two", row(2, Carriers.NAME));
        try (Cursor c = app.getContentResolver().query(Carriers.CONTENT_URI, null, null, null, null)) {
            // Two rows means the default row plus one row shared by both writes; a second insert
            // would make three.
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void telUsNodesChangeAndReadBack() throws Exception {
        CMClient client = switchTree(7);
        IManageEMail mail = mail();
        String[] pv = {"./Applications/NAPDEF/APN-1/Addr", "telus.apn", "./Applications/MMS/MMS-1/Port", "8799",
                "./Applications/Email/ReplyAddr", "a@127.0.0.1"};
        serve(commands(pv));
        assertEquals(COMPLETE, session(() -> client.findViewById(R.id.dmButton).performClick()));
        assertReadBack(pv);
        // NAPDEF Addr maps to the MMS row's APN column and the MMS Port to its MMSPORT column.
        assertEquals("telus.apn|8799", row(2, Carriers.APN, Carriers.MMSPORT));
        assertEquals("a@127.0.0.1", mail.getReplyAddr());
    }

    /** The e-mail app's service, started on the main thread as Android would, before the handlers bind it from theirs. */
    IManageEMail mail() {
        // The test calls the binder that the service's onBind returns, the same service the
        // handlers bind.
        return IManageEMail.Stub.asInterface(ShadowHostContext.service(EmailService.class, new Intent()).onBind(null));
    }

    /** Picks the tree from the items CMClient's options menu shows, then starts anew, as after the reboot the app asks for. */
    CMClient switchTree(int id) throws Exception {
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        ShadowLooper.idleMainLooper();
        Menu menu = new RoboMenu(client);
        // onPrepareOptionsMenu must fill the menu and return true; the tree's item is found by its
        // id, which equals the tree number.
        assertTrue(client.onPrepareOptionsMenu(menu));
        client.onOptionsItemSelected(menu.findItem(id));
        assertTrue(client.isFinishing());
        // After the activity finishes, newProcess clears the singletons as a restart would, and a
        // new client then starts on the chosen tree.
        newProcess();
        client = Robolectric.buildActivity(CMClient.class).setup().get();
        ShadowLooper.idleMainLooper();
        return client;
    }

    /** Server commands: a Replace of each path with its value (none for null), then a Get of each path. */
    static String commands(String... pv) {
        // For pair index i, the Replace gets CmdID i+2 and the Get i+3, so two pairs give Replace
        // 2, Get 3, Replace 4, Get 5, with no id repeated.
        StringBuilder r = new StringBuilder(), g = new StringBuilder();
        for (int i = 0; i < pv.length; i += 2) {
            String item = "<Item><Target><LocURI>" + pv[i] + "</LocURI></Target>";
            if (pv[i + 1] != null) {
                r.append("<Replace><CmdID>").append(i + 2).append("</CmdID>").append(item).append("<Data>").append(pv[i + 1])
                        .append("</Data></Item></Replace>");
            }
            g.append("<Get><CmdID>").append(i + 3).append("</CmdID>").append(item).append("</Item></Get>");
        }
        // All Replaces come before all Gets, so each Get sees the last value replaced, which is
        // why a leaf written twice reads back its second value.
        return r + g.toString() + "<Final/>";
    }

    /** The client's answer: each command 200, each Get's Results with the value. */
    void assertReadBack(String... pv) {
        // Index 1 is the second message the server received, the one carrying the Statuses and
        // Results for the served commands.
        String two = server.received().get(1);
        // Any Data holding a 4xx or 5xx code counts as a failed command.
        assertFalse(two, two.matches(".*<Data>[45]\\d\\d</Data>.*"));
        for (int i = 0; i < pv.length; i += 2) {
            // A Results item names the node in Source, may carry a Meta, then holds the value.
            // Quoting keeps the dots and slashes in paths and values literal.
            assertTrue(pv[i], Pattern.compile("<LocURI>" + Pattern.quote(pv[i]) + "</LocURI></Source>(<Meta>.*?</Meta>)?<Data>"
                    + Pattern.quote(pv[i + 1]) + "</Data>").matcher(two).find());
        }
    }

    /** Columns of a carriers row, joined by '|'. */
    String row(int id, String... cols) {
        // The cursor returns columns in the order asked, so index i is cols[i]. A missing row
        // fails moveToFirst.
        try (Cursor c = app.getContentResolver().query(Carriers.CONTENT_URI, cols, "_id=?", new String[] {"" + id}, null)) {
            assertTrue(c.moveToFirst());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cols.length; i++) {
                // A null column appends as the text null, which is what the port check in
                // tmoNodesChangeAndReadBack expects.
                sb.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            return sb.toString();
        }
    }
}
