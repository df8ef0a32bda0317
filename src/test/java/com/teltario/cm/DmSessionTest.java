/*
 * Runs whole device-management sessions end to end against the local server on port 18080.
 * Sessions start from the activity's DM button, from the IDMService or IStatusNotifyRegister
 * binders, or from a scheduled alarm. serve() queues the server's replies, and VdmConfig picks XML
 * or WBXML encoding. session(...) returns the final state, which each test compares to COMPLETE or
 * ABORTED. server.received() then lists the client's messages in order, as strings that are
 * matched against XML in the WBXML runs too. The DMTree and VdmConfig singletons and the fixed
 * port are shared, so a test that binds 18080 itself must stop that server before serve() binds
 * the port again.
 */
package com.teltario.cm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.teltario.dm.IDMService;
import com.teltario.dm.IDMServiceStateCallback;
import com.teltario.dm.IStatusNotifyRegister;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.vdm.SessionInitiator;
import com.teltario.dmlib.vdm.SessionStateObserver;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionErrCode;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionState;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionType;
import com.teltario.dmlib.vdm.VdmConfig;
import com.teltario.dmlib.vdm.VdmEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class DmSessionTest extends TestBase {
    /**
     * Report address that the script writes into ./LOCMO/ReportURL; it is expected back in the
     * started service's intent and in the saved tree.
     */
    static final String URL = "http://127.0.0.1:18080/loc2";
    /**
     * One Get with CmdID 2 for two leaves, so the client's reply must hold a Status with CmdRef 2
     * and a Results item for each leaf, in request order.
     */
    static final String GET = "<Get><CmdID>2</CmdID><Item><Target><LocURI>./DevInfo/Mod</LocURI></Target></Item>"
            + "<Item><Target><LocURI>./DevInfo/Man</LocURI></Target></Item></Get>";

    @Test
    public void wbxmlSession() throws Exception {
        // The same script and checks as xmlSession, with WBXML encoding.
        session(true);
    }

    @Test
    public void xmlSession() throws Exception {
        session(false);
    }

    /** The server writes each text as an inline string, not as opaque data (through a relay on port 18081). */
    @Test
    public void wbxmlSessionWithInlineStrings() throws Exception {
        // Starts the service before the tree is changed; the address written next sends the
        // client's messages to the relay instead of straight to 18080.
        service();
        DMTree.getDMTree().replaceStringValue("./DMAcc/AsusDMServer/AppAddr/APPSRV/Addr", "http://127.0.0.1:18081/dm");
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 18081), 0);
        // Forwards each request body and content type unchanged to the real server, then rewrites
        // only the reply.
        relay.createContext("/", x -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/dm").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", x.getRequestHeaders().getFirst("Content-Type"));
            c.getOutputStream().write(x.getRequestBody().readAllBytes());
            byte[] in = c.getInputStream().readAllBytes();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(in, 0, 4); // version, public id, charset, string table length
            // From offset 4, each byte is read as a token, except bytes skipped as a page number
            // or as an opaque payload.
            for (int i = 4; i < in.length; i++) {
                if (in[i] == 0) { // SWITCH_PAGE and its page
                    // The i++ consumes the page byte, so the loop never reads it as a token; for
                    // example, 00 01 is copied through as is.
                    out.write(in, i++, 2);
                } else if ((in[i] & 0xff) == 0xc3) { // OPAQUE, length, bytes as STR_I, bytes, 0
                    // The opaque length is a multi-byte integer: 7 bits per byte, high bit set on
                    // all but the last byte, so 0x81 0x05 gives n = 1 << 7 | 5 = 133.
                    int n = 0;
                    do {
                        n = n << 7 | in[++i] & 0x7f;
                    } while (in[i] < 0);
                    out.write(3);
                    // The payload starts just after the last length byte.
                    out.write(in, i + 1, n);
                    out.write(0);
                    // i stood on the last length byte, so adding n lands on the last payload byte,
                    // and the loop's i++ moves past it.
                    i += n;
                } else {
                    out.write(in[i]);
                }
            }
            x.getResponseHeaders().set("Content-Type", c.getContentType());
            // The length sent is that of the rewritten body, not the length of the server's reply.
            x.sendResponseHeaders(200, out.size());
            x.getResponseBody().write(out.toByteArray());
            x.close();
        });
        relay.start();
        try {
            session(true);
        } finally {
            // Frees port 18081 even when the session's assertions fail.
            relay.stop(0);
        }
    }

    /**
     * Starts a session from the activity's DM button against a script of Get, Replace, Add and
     * Exec. It then checks the client's two messages, the service that the Exec started and the
     * saved tree.
     */
    void session(boolean wbxml) throws Exception {
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        // Lets the activity's startup work run before the button is clicked.
        ShadowLooper.idleMainLooper();
        serve(GET + "<Replace><CmdID>3</CmdID><Item><Target><LocURI>./LOCMO/ReportURL</LocURI></Target><Data>" + URL
                + "</Data></Item></Replace><Add><CmdID>4</CmdID><Item><Target><LocURI>./DevInfo/Ext/Note</LocURI></Target>"
                + "<Meta><Format>chr</Format></Meta><Data>added</Data></Item></Add>"
                + "<Exec><CmdID>5</CmdID><Item><Target><LocURI>./LOCMO/OneShot</LocURI></Target></Item></Exec><Final/>");
        // Set before the click, so the whole session uses this encoding.
        VdmConfig.getInstance().setEncodeWBXMLMsg(wbxml);
        assertEquals(COMPLETE, session(() -> client.findViewById(R.id.dmButton).performClick()));
        assertTrue(((TextView) client.findViewById(R.id.status)).getText().toString().contains("DM Session Completed"));
        List<String> got = server.received();
        // The opening message and the reply to the script; the script ends with Final, so no third
        // message follows.
        assertEquals(2, got.size());
        // The opening message must carry the device id as "IMEI:" followed by TestBase's IMEI.
        assertTrue(got.get(0).matches(".*<Data>1201</Data>.*./DevInfo/DevId</LocURI>.*IMEI:" + IMEI + ".*"));
        String two = got.get(1);
        assertTrue(two.contains("<CmdRef>2</CmdRef><Cmd>Get</Cmd>"));
        // one Item a node, in order
        String results = find(two, "<Results>(.*)</Results>");
        // Splitting on "<Item>" gives one piece more than there are items, e.g. "a<Item>b<Item>c"
        // gives 3 pieces, so 2 here means exactly two items.
        assertEquals(2, results.split("<Item>").length - 1);
        assertTrue(results.matches(".*./DevInfo/Mod</LocURI>.*" + Build.MODEL + ".*./DevInfo/Man</LocURI>.*" + Build.MANUFACTURER + ".*"));
        assertTrue(two.contains("<CmdRef>3</CmdRef><Cmd>Replace</Cmd><TargetRef>./LOCMO/ReportURL</TargetRef><Data>200</Data>"));
        assertTrue(two.contains("<CmdRef>4</CmdRef><Cmd>Add</Cmd><Data>200</Data>"));
        assertTrue(two.contains("<CmdRef>5</CmdRef><Cmd>Exec</Cmd><TargetRef>./LOCMO/OneShot</TargetRef><Data>1200</Data>"));
        // The Exec on ./LOCMO/OneShot started a service whose intent carries the replaced address.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(URL, started.getStringExtra("com.teltario.cm.location.replreurl"));
        // The Replace and the Add must both be persisted in the tree.
        assertTrue(treeXml().contains(URL));
        assertTrue(treeXml().matches("(?s).*<name>Note</name>.*<value>added</value>.*"));
    }

    @Test
    public void wbxmlSessionWithContainersAndLongUris() throws Exception {
        containersAndLongUris(true);
    }

    @Test
    public void xmlSessionWithContainersAndLongUris() throws Exception {
        containersAndLongUris(false);
    }

    /** An Atomic, a Sequence and a Sync; URIs of 128 bytes and more; a value with an escaped ampersand. */
    void containersAndLongUris(boolean wbxml) throws Exception {
        // The prefix "./DevInfo/Ext/" is 14 characters, so longUri is 144 bytes long; addr is
        // likewise well past 128.
        String longUri = "./DevInfo/Ext/" + "n".repeat(130), addr = "http://127.0.0.1:18080/dm/" + "p".repeat(130);
        IDMService dm = dm();
        // Two replies. The first holds the containers, an escaped value, a new server address, and
        // an Add and two Gets on the long URI. The second is GET, so the client sends three
        // messages in all.
        serve("<Atomic><CmdID>2</CmdID><Get><CmdID>3</CmdID><Item><Target><LocURI>./DevInfo/Man</LocURI></Target></Item></Get></Atomic>"
                + "<Sequence><CmdID>4</CmdID><Get><CmdID>5</CmdID><Item><Target><LocURI>./DevInfo/Mod</LocURI></Target></Item></Get></Sequence>"
                + "<Sync><CmdID>6</CmdID></Sync><Replace><CmdID>7</CmdID><Item><Target><LocURI>./LOCMO/ReportURL</LocURI></Target><Data>"
                + URL + "?a=1&amp;b=2</Data></Item></Replace><Replace><CmdID>8</CmdID><Item><Target><LocURI>"
                + "./DMAcc/AsusDMServer/AppAddr/APPSRV/Addr</LocURI></Target><Data>" + addr + "</Data></Item></Replace>"
                + "<Add><CmdID>9</CmdID><Item><Target><LocURI>" + longUri + "</LocURI></Target><Data>long</Data></Item></Add>"
                + "<Get><CmdID>10</CmdID><Item><Target><LocURI>" + longUri + "</LocURI></Target></Item></Get>"
                + "<Get><CmdID>11</CmdID><Item><Target><LocURI>" + longUri + "/x</LocURI></Target></Item></Get><Final/>", GET + "<Final/>");
        VdmConfig.getInstance().setEncodeWBXMLMsg(wbxml);
        assertEquals(COMPLETE, session(() -> run(dm::doDMSession)));
        List<String> got = server.received();
        assertEquals(3, got.size());
        // The Get with CmdID 10 answers with Results whose Source holds the whole long URI.
        assertTrue(got.get(1).contains("<Source><LocURI>" + longUri + "</LocURI></Source>"));
        // A Get on a child of the leaf added by CmdID 9 fails in its Status.
        assertTrue(got.get(1).contains("<CmdRef>11</CmdRef><Cmd>Get</Cmd><TargetRef>" + longUri + "/x</TargetRef><Data>404</Data>"));
        // the next message goes to the new server address
        assertTrue(got.get(2).contains("<Target><LocURI>" + addr + "</LocURI></Target>"));
        // The header's SourceRef echoes the new address as well.
        assertTrue(got.get(2).contains("<SourceRef>" + addr + "</SourceRef>"));
        // The stored value has &amp; turned back into a plain &.
        assertEquals(URL + "?a=1&b=2", DMTree.getDMTree().getStringValue("./LOCMO/ReportURL"));
    }

    /** An Add under a leaf fails in its Status. */
    @Test
    public void addUnderALeafFails() throws Exception {
        IDMService dm = dm();
        serve("<Add><CmdID>2</CmdID><Item><Target><LocURI>./DevInfo/Mod/Note</LocURI></Target><Meta><Format>chr</Format></Meta>"
                + "<Data>added</Data></Item></Add><Final/>");
        assertEquals(COMPLETE, session(() -> run(dm::doDMSession)));
        // The target is a child of the leaf ./DevInfo/Mod; the session still completes, and the
        // failure shows only in that command's Status.
        assertTrue(server.received().get(1).contains("<CmdRef>2</CmdRef><Cmd>Add</Cmd><Data>500</Data>"));
    }

    /** An observer that leaves in its callback: the one after it still hears each state. */
    @Test
    public void observerLeavingInItsCallbackLetsTheNextOneHear() throws Exception {
        IDMService dm = dm();
        // The engine is private to CMService, so it is read by reflection to register observers on
        // it directly.
        Field f = CMService.class.getDeclaredField("mEngine");
        f.setAccessible(true);
        VdmEngine engine = (VdmEngine) f.get(service());
        // Copy-on-write, so states added on another thread are read safely by the test.
        List<SessionState> heard = new CopyOnWriteArrayList<>();
        // Removes itself on its first notification, which changes the observer list while the
        // engine is notifying.
        engine.registerSessionStateObserver(new SessionStateObserver() {
            public void notify(SessionType t, SessionState st, SessionErrCode e, SessionInitiator i) {
                engine.unregisterSessionStateObserver(this);
            }
        });
        engine.registerSessionStateObserver((t, st, e, i) -> heard.add(st));
        serve();
        assertEquals(COMPLETE, session(() -> run(dm::doDMSession)));
        // Polls until at least two states arrive, since notifications may lag behind the session's
        // result.
        await(() -> heard.size() > 1 ? heard : null);
        // The second observer must hear exactly STARTED then COMPLETE, even though the first one
        // left during delivery.
        assertEquals(List.of(SessionState.STARTED, SessionState.COMPLETE), heard);
    }

    /**
     * Binds the service with the IDMService action and wraps the returned binder as that
     * interface.
     */
    IDMService dm() {
        return IDMService.Stub.asInterface(service().onBind(new Intent(IDMService.class.getName())));
    }

    @Test
    public void cancelEndsTheRunningSession() throws Exception {
        IStatusNotifyRegister snr = IStatusNotifyRegister.Stub.asInterface(
                service().onBind(new Intent(IStatusNotifyRegister.class.getName())));
        // Three replies, each GET plus Final. Reading item 1 calls the cancel, so the cancel comes
        // while the server prepares its second reply, not before the session starts.
        serve(new AbstractList<String>() {
            public String get(int i) {
                try {
                    if (i == 1) snr.cancelDMSession(); // the user cancels while the client waits for reply 2
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
                return GET + "<Final/>";
            }

            public int size() {
                return 3;
            }
        });
        // The session's result is not checked here, since the session is cancelled.
        session(() -> run(dm()::doDMSession));
        // the cancel also reports the cancelled download (Alert 1226), in a session of its own
        List<String> got = server.received();
        // Waits for the fourth message, since the alert goes out in a session after the cancelled
        // one.
        assertNotNull(await(() -> got.size() == 4 ? got : null));
        assertTrue(got.get(2).contains("<Data>1226</Data>"));
        // No message refers to the server's message 2, so the cancelled session never answered it.
        assertTrue(got.stream().noneMatch(m -> m.contains("<MsgRef>2</MsgRef>")));
    }

    @Test
    public void callbackOfAnotherProcessUnregisters() throws Exception {
        IStatusNotifyRegister snr = IStatusNotifyRegister.Stub.asInterface(
                service().onBind(new Intent(IStatusNotifyRegister.class.getName())));
        int[] calls = new int[1];
        // the client's callback as it comes from another process: a new proxy on each call
        Binder gone = new Binder() {
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                calls[0]++;
                // Lets the proxy read a normal, exception-free reply.
                reply.writeNoException();
                return true;
            }
        };
        snr.registerStateCallback(IDMServiceStateCallback.Stub.asInterface(gone));
        snr.unregisterStateCallback(IDMServiceStateCallback.Stub.asInterface(gone));
        snr.registerStateCallback(IDMServiceStateCallback.Stub.asInterface(new Binder()));
        // After another callback registers, the count must still be 1, which shows the unregister
        // through a second proxy removed this binder.
        assertEquals(1, calls[0]);
    }

    /** The first session after the start: the tree's node handlers answer, as in a plain session. */
    @Test
    public void userInitiatedSessionIsMarkedAndCanBeForbidden() throws Exception {
        IDMService dm = dm();
        serve("<Get><CmdID>2</CmdID><Item><Target><LocURI>./DevInfo/DmV</LocURI></Target></Item></Get><Final/>");
        assertEquals(COMPLETE, session(() -> run(dm::doCIDMSession)));
        // The opening message marks the session as user-initiated with ManualCheck data 1; the
        // optional CDATA accepts either form of the value.
        assertTrue(server.received().get(0).matches(".*./DevInfo/Ext/ManualCheck</LocURI>.*<Data>(<!\\[CDATA\\[)?1.*"));
        assertTrue(server.received().get(1).matches(".*./DevInfo/DmV</LocURI>.*<Data>(<!\\[CDATA\\[)?1.3.*"));
        set(CMConfig.class, "mAllowCIDMSession", false);
        // With CIDM sessions turned off in CMConfig, the call fails at once with RemoteException.
        assertThrows(RemoteException.class, dm::doCIDMSession);
    }

    @Test
    public void abortedSessionIsRetriedOnTheAlarm() throws Exception {
        IDMService dm = dm();
        // No server is running yet, so the session aborts.
        assertEquals(ABORTED, session(() -> run(dm::doDMSession)));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The abort schedules an alarm; sending its PendingIntent reruns the session.
        var retry = shadowOf(am).getNextScheduledAlarm().operation;
        serve();
        assertEquals(COMPLETE, session(() -> run(retry::send)));
        // With an empty script, the retried session sends only its opening message.
        assertEquals(1, server.received().size());
    }

    @Test
    public void wrongSessionIdAbortsAndTheNextSessionStillRuns() throws Exception {
        IDMService dm = dm();
        // Answers with a well-formed header whose session id is ZZ, paired with an empty body.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        bad.createContext("/", x -> {
            byte[] b = ("<SyncML><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto><SessionID>ZZ</SessionID><MsgID>1</MsgID>"
                    + "<Target><LocURI>a</LocURI></Target><Source><LocURI>b</LocURI></Source></SyncHdr><SyncBody><Final/></SyncBody></SyncML>").getBytes();
            x.getResponseHeaders().set("Content-Type", "application/vnd.syncml.dm+xml");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        bad.start();
        assertEquals(ABORTED, session(() -> run(dm::doDMSession)));
        bad.stop(0);
        // The abort is written to conn_error.log, and the saved tree must still end with its
        // closing tag.
        assertTrue(new File(app.getFilesDir(), "conn_error.log").exists());
        assertTrue(treeXml().trim().endsWith("</rdmtree>"));
        // Port 18080 was freed by stop(0) above, so serve() can bind it again.
        serve();
        assertEquals(COMPLETE, session(() -> run(dm::doDMSession)));
    }

    /** A reply that ends inside its header's Target or Source ends the session as a parse error. */
    @Test
    public void truncatedReplyAbortsTheSession() throws Exception {
        IDMService dm = dm();
        String hdr = "<SyncML><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto><SessionID>ZZ</SessionID><MsgID>1</MsgID>";
        // Two replies: one cut inside the header's Target LocURI, and one cut inside its Source
        // LocURI.
        for (String cut : new String[] {hdr + "<Target><LocURI>a", hdr + "<Target><LocURI>a</LocURI></Target><Source><LocURI>b"}) {
            HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            bad.createContext("/", x -> {
                x.getResponseHeaders().set("Content-Type", "application/vnd.syncml.dm+xml");
                // The content length is the character count, which matches the byte count for this
                // ASCII text.
                x.sendResponseHeaders(200, cut.length());
                x.getResponseBody().write(cut.getBytes());
                x.close();
            });
            bad.start();
            try {
                assertEquals(ABORTED, session(() -> run(dm::doDMSession)));
            } finally {
                bad.stop(0);
            }
        }
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "conn_error.log").toPath()));
        // The number of split pieces minus one counts the occurrences: one MsgParseException per
        // aborted session.
        assertEquals(2, log.split("MsgParseException").length - 1);
    }

    /** A reply that holds no SyncML message (an error page, typed or not as SyncML) aborts; the next session still runs. */
    @Test
    public void replyWithoutSyncMLAbortsAndTheNextSessionStillRuns() throws Exception {
        IDMService dm = dm();
        // The same HTML body is sent once with an HTML type and once with the SyncML type.
        for (String type : new String[] {"text/html", "application/vnd.syncml.dm+xml"}) {
            HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            bad.createContext("/", x -> {
                byte[] b = "<html><body>Service unavailable</body></html>".getBytes();
                x.getResponseHeaders().set("Content-Type", type);
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            });
            bad.start();
            assertEquals(ABORTED, session(() -> run(dm::doDMSession)));
            bad.stop(0);
        }
        serve();
        assertEquals(COMPLETE, session(() -> run(dm::doDMSession)));
    }

    @Test
    public void buttonWithoutServiceOnlySaysSo() {
        // Clears the telephony device id before the activity starts; the lock-screen button must
        // then only show the toast.
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        ShadowLooper.idleMainLooper();
        client.findViewById(R.id.btn_show_lock_screen).performClick();
        assertEquals("No Service exists", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Lets lambdas and method references that throw checked exceptions, such as dm::doDMSession,
     * be passed to run.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Wraps any checked exception in an AssertionError, so it fails the test from inside a
     * Runnable.
     */
    static void run(Call c) {
        try {
            c.run();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
