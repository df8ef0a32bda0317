/*
 * Checks OMA client provisioning through the IDmPersister binder. An Application with an address
 * and AppAuth entries is sent as a raw transaction. The DM tree must then hold a matching DM
 * account, and the session that follows must reach the test server at that address with those
 * credentials. auth and application build the input, and provision binds the service, sends the
 * parcel and returns the session result.
 */
package com.teltario.cm;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.teltario.provisioning.oma.AppAuth;
import com.teltario.provisioning.oma.Application;

import dmserver.DmServer;

import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class ProvisioningTest extends TestBase {
    static final String URL = "http://127.0.0.1:18080/prov";
    IBinder binder;

    static AppAuth auth(String level, String name, String secret, String data) {
        Parcel p = Parcel.obtain();
        // Writes the five fields as strings in the order the CREATOR reads them; rewinding to
        // position 0 lets reading start at the first one.
        for (String s : new String[] {level, "BASIC", name, secret, data}) {
            p.writeString(s);
        }
        p.setDataPosition(0);
        return AppAuth.CREATOR.createFromParcel(p);
    }

    /** Binds CMService by the IDmPersister action, as a CP client does, and sends app as the Proxy writes it. */
    int provision(Application app) throws Exception {
        // The implicit intent is resolved by ShadowHostContext, which posts onServiceConnected;
        // idling the main looper runs that post, so binder is set before transact.
        this.app.bindService(new Intent("com.teltario.provisioning.IDmPersister"), new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) {
                binder = b;
            }

            public void onServiceDisconnected(ComponentName n) {
            }
        }, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        // Mirrors what the AIDL proxy writes: the interface token, 1 for a non-null Application,
        // then its fields. Transaction code 1 is the first interface method.
        data.writeInterfaceToken("com.teltario.provisioning.IDmPersister");
        data.writeInt(1);
        app.writeToParcel(data, 0);
        return session(() -> {
            try {
                binder.transact(1, data, reply, 0);
            } catch (Exception e) {
                // Any binder failure fails the test.
                throw new AssertionError(e);
            }
        });
    }

    static Application application(String address) {
        Application a = new Application();
        a.name = "ProvDM";
        a.provider_ID = "prov.server";
        a.address = address;
        return a;
    }

    @Test
    public void provisioningWritesDmAccAndNextSessionGoesToNewServer() throws Exception {
        Application a = application(URL);
        a.appauthList.add(auth("APPSRV", "prov.server", "srvpw", "c3J2bm9uY2U="));
        a.appauthList.add(auth("CLIENT", "dev", "devpw", "ZGV2bm9uY2U="));
        // The server expects prov.server with srvpw, the APPSRV credentials being provisioned.
        server = new DmServer(18080, "prov.server", "srvpw", List.of());
        assertEquals(COMPLETE, provision(a));
        // Whitespace is stripped so the regexes match across the tree's lines.
        String tree = treeXml().replaceAll("\\s", "");
        // Counting split pieces gives the number of Addr nodes, which must be exactly one.
        assertEquals(1, tree.split("<name>Addr<").length - 1);
        assertTrue(tree.matches(".*<name>ServerID</name>.*?<value>prov.server<.*<name>Name</name>.*?<value>ProvDM<.*<name>Addr</name>.*?<value>"
                + URL + "<.*<name>PortNbr</name>.*?<value>18080<.*"));
        // ServerID holds type chr, with only empty elements between its name and type.
        assertTrue(tree.matches(".*<name>ServerID</name>(<\\w+/>)*<type>chr</type><value>prov.server<.*"));
        // Everything after the AppAuth name, split at CLIENT: the part before holds the server
        // entry, the part after holds the client entry.
        String[] appAuth = find(tree, "<name>AppAuth</name>(.*)").split("<name>CLIENT</name>");
        assertTrue(appAuth[0].matches(".*<value>prov.server<.*<value>srvpw<.*<value>c3J2bm9uY2U=<.*"));
        assertTrue(appAuth[1].matches(".*<value>dev<.*<value>devpw<.*<value>ZGV2bm9uY2U=<.*"));
        // the server's credentials pass at once: no challenge
        assertEquals(1, server.received().size());
        String msg = server.received().get(0);
        assertTrue(msg.contains("<Target><LocURI>" + URL + "</LocURI>"));
        // The Cred Data is Base64 of name:secret, here dev:devpw.
        assertEquals("dev:devpw", new String(Base64.getDecoder().decode(find(msg, "<Cred>.*?<Data>(.*?)</Data>"))));
    }

    @Test
    public void addressWithoutPathGetsTheSession() throws Exception {
        // An address with no path still gets the session on port 18080.
        Application a = application("http://127.0.0.1:18080");
        a.appauthList.add(auth("APPSRV", "prov.server", "srvpw", "c3J2bm9uY2U="));
        server = new DmServer(18080, "prov.server", "srvpw", List.of());
        assertEquals(COMPLETE, provision(a));
        assertEquals(1, server.received().size());
    }

    @Test
    public void applicationWithoutAddressOrAppAuthKeepsServerAddressAndCredentials() throws Exception {
        service();
        String tree = treeXml(), addr = find(tree, "<name>Addr</name>.*?<value>(.*?)<");
        // The server takes the secret already in the tree, because an Application without AppAuth
        // must leave the credentials unchanged.
        server = new DmServer(18080, "prov.server", find(tree, "AAuthSecret<.*?<value>(.*?)<"), List.of());
        assertEquals(COMPLETE, provision(application(null)));
        assertEquals(1, server.received().size());
        // With no address provisioned, the session still goes to the old Addr, while ServerID
        // becomes prov.server.
        assertTrue(server.received().get(0).contains("<Target><LocURI>" + addr + "</LocURI>"));
        assertTrue(treeXml().contains("<value>prov.server</value>"));
    }
}
