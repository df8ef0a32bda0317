/*
 * Checks the push paths that start DM sessions: the socket client in PushService, C2DM broadcasts
 * and message-sync notices. Each accepted package0 becomes a service start whose NIParams extra
 * must equal NI. Pushes with a repeated or expired time, and notices for other accounts, are
 * dropped. Every test shares the cached account ME, which is set before each one.
 */
package com.teltario.cm;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teltario.cm.push.PushRegistryManager;
import com.teltario.cm.push.PushService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import pushserver.PushServer;

public class PushTest extends TestBase {
    static final String PKG0 = "#D*M*C#02CAFE", ME = "me@example.com";
    /**
     * The NIParams bytes that a service start for PKG0 must carry.
     */
    static final byte[] NI = {(byte) 0xCA, (byte) 0xFE};

    @Before
    public void account() {
        CMCRegistryManager.getInstance(app).setCachedGoogleAccount(ME);
    }

    Intent started() {
        // Idles so the receivers run, then takes the next started service, or null if none was
        // started.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void pushClientRegistersRunsPushedMessagesAndRetriesOnDisconnect() throws Exception {
        PushServer server = new PushServer(0);
        PushRegistryManager.setPushServerAddress(app, "127.0.0.1");
        // Points the push client at the local test server's port.
        PushRegistryManager.setPushServerPort(app, server.port());
        // A sticky Wi-Fi CONNECTED broadcast makes the receiver start PushService, and started()
        // hands that intent to the service built here.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo",
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        var push = Robolectric.buildService(PushService.class, started()).create().startCommand(0, 1);
        // Once connected, the client registers with the device IMEI.
        assertEquals(IMEI, server.registered.poll(5, SECONDS));
        // another start, as from a connectivity broadcast after a sticky restart: the running client goes on
        push.startCommand(0, 2);
        // No second registration arrives within a second.
        assertNull(server.registered.poll(1, SECONDS));

        // package0 with the account in the 4th N/V pair
        long t = System.currentTimeMillis();
        server.send("PACKAGE0:" + PKG0 + ";;TIME:" + t + ";;N1:a;;V1:1;;N4:google_id;;V4:" + ME);
        assertArrayEquals(NI, await(() -> shadowOf(app).getNextStartedService()).getByteArrayExtra("NIParams"));
        // Every message needs a time not seen before, so t, t+1 and t+2 keep the three distinct; a
        // PACK0 prefix with the account in the first pair is accepted too.
        server.send("PACK0:" + PKG0 + ";;TIME:" + (t + 1) + ";;N1:google_id;;V1:" + ME);
        assertArrayEquals(NI, await(() -> shadowOf(app).getNextStartedService()).getByteArrayExtra("NIParams"));
        // pushed messages go to this app's own receiver alone
        assertEquals(List.of(app.getPackageName()), shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.teltario.android.push.intent.RECEIVE".equals(i.getAction())).map(Intent::getPackage).distinct().collect(Collectors.toList()));
        Intent[] ping = new Intent[1]; // a receiver, as the push thread adds to the host's broadcast list meanwhile
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                ping[0] = i;
            }
        }, new IntentFilter("com.example.PING"));
        // An ACTION message is rebroadcast with each N/V pair as a string extra, here d set to 4.
        server.send("ACTION:com.example.PING;;TIME:" + (t + 2) + ";;N1:a;;V1:1;;N4:d;;V4:4");
        assertEquals("4", await(() -> ping[0]).getStringExtra("d"));

        // Closing the server drops the connection, which stops the service; destroying it then
        // schedules the retry alarm.
        server.close();
        assertNotNull(await(() -> shadowOf(app).getNextStoppedService()));
        push.destroy();
        assertEquals("com.teltario.dm.push.retry", shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void pushServiceStoppedBeforeAnyConnectivityBroadcastSetsNoRetry() {
        // With no connectivity broadcast first, destroy leaves no alarm scheduled.
        Robolectric.buildService(PushService.class).create().destroy();
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    Intent c2dm(long time) {
        // The same PKG0 and account go in as extras, with push_time as a decimal string.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("package0", PKG0)
                .putExtra("google_id", ME).putExtra("push_time", "" + time));
        return started();
    }

    @Test
    public void c2dmMessageStartsSessionOnceAndNotWhenExpired() {
        long t = System.currentTimeMillis();
        assertArrayEquals(NI, c2dm(t).getByteArrayExtra("NIParams"));
        assertNull(c2dm(t)); // repeated TIME
        assertNull(c2dm(1)); // expired
    }

    @Test
    public void msgSyncNoticeGoesOnOnlyForThisDevicesAccount() {
        String sync = "com.teltario.msgsync.NOTIFICATION";
        long t = System.currentTimeMillis();
        // The notices go out at times t and t+1; only the one for ME is rebroadcast, carrying
        // google_id ME.
        for (String account : new String[] {"other@example.com", ME}) {
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("act", sync)
                    .putExtra("n1", "google_id").putExtra("v1", account).putExtra("push_time", "" + t++));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(List.of(ME), shadowOf(app).getBroadcastIntents().stream().filter(i -> sync.equals(i.getAction()))
                .map(i -> i.getStringExtra("google_id")).collect(Collectors.toList()));
    }
}
