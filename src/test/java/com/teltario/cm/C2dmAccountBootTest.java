/*
 * Robolectric tests of C2DM registration, account-id reporting and the boot path. They broadcast
 * account-change, push and boot intents, run Google's C2dmService and CMService by hand on the
 * intents those broadcasts started, and check what the DM server receives. They also check the
 * registry caches and the retry alarms. The helpers pick the newest started service or sent
 * broadcast for an action, and TestBase's serve, session and await run a DM session and poll for
 * results that arrive on other threads.
 */
package com.teltario.cm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import c2dm.C2dmService;
import com.aws.account.service.AccountService;
import com.teltario.cm.util.SimpleAES;
import com.teltario.dmlib.vdm.lawmo.LawmoState;

import java.util.Objects;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

public class C2dmAccountBootTest extends TestBase {
    /**
     * Intent actions and account names shared by the tests.
     */
    static final String ME = "me@example.com", KID = "kid@example.com", REGISTER = "com.google.android.c2dm.intent.REGISTER",
            ACCOUNTS = "android.accounts.LOGIN_ACCOUNTS_CHANGED", SEND_REG = "com.teltario.dm.DMService.sendRegID",
            SEND_ASUS = "com.teltario.cm.CMService.sendAsusID";
    CMCRegistryManager reg;

    @Before
    public void googleAccount() {
        reg = CMCRegistryManager.getInstance(app);
        // Every test starts with one Google account on the device.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ME, "com.google"));
    }

    /** The latest started service with this action. */
    Intent started(String action) {
        // Idles the main looper first, so services started by pending broadcasts are listed; a
        // null action matches a start that has no action.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getAllStartedServices().stream().filter(i -> Objects.equals(action, i.getAction()))
                .reduce((a, b) -> b).orElse(null);
    }

    Intent broadcast(String action) {
        // get() throws when no broadcast with this action was sent, which fails the test.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).reduce((a, b) -> b).get();
    }

    /** The alarm with this action (set on the engine's thread after a session ends). */
    Intent alarm(String action) throws InterruptedException {
        // await keeps polling until a scheduled alarm's saved intent has the action, because the
        // alarm is set after the session ends.
        return await(() -> shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .map(a -> shadowOf(a.operation).getSavedIntent()).filter(i -> action.equals(i.getAction())).findFirst().orElse(null));
    }

    /** Google's C2DM service takes the request and answers. */
    void google(String action) {
        Robolectric.buildService(C2dmService.class, started(action)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    void cm(String action) {
        // Hands the newest start intent for the action straight to the CMService from TestBase.
        service().onStartCommand(started(action), 0, 1);
    }

    /** A pushed message asking the device to report an account. */
    void ask(String act, String account) {
        // Sends a pushed message whose name/value pair n1/v1 names the account to report, stamped
        // with the current time.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("act", act).putExtra("n1", "account")
                .putExtra("v1", account).putExtra("push_time", "" + System.currentTimeMillis()));
    }

    static String ext(String msg, String node) {
        // Returns the Data that follows the Ext node's LocURI in a client message.
        return find(msg, "Ext/" + node + "<.*?<Data>(.*?)<");
    }

    @Test
    public void c2dmRegistrationIdReachesTheServer() throws Exception {
        app.sendBroadcast(new Intent(ACCOUNTS));
        // An account change registers with one sender, while the client's button registers with
        // another.
        assertEquals("c2dm-sender@push.example", started(REGISTER).getStringExtra("sender"));
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        client.findViewById(R.id.btn_c2dm_reg).performClick();
        assertEquals("c2dm-sender@mail.example", started(REGISTER).getStringExtra("sender"));
        serve();
        assertEquals(COMPLETE, session(() -> { google(REGISTER); cm(SEND_REG); }));
        // The id the client sends must be the one Google's REGISTRATION broadcast delivered.
        String id = broadcast("com.google.android.c2dm.intent.REGISTRATION").getStringExtra("registration_id"),
                one = server.received().get(0);
        assertEquals(id, ext(one, "C2DMRegID"));
        assertEquals(CMApp.class.getName(), ext(one, "C2DMRegAppName"));
        assertEquals("1", ext(one, "C2DMSenderID"));
        // the server asks for the Google account the registration cached
        assertEquals(COMPLETE, session(() -> { ask("com.teltario.cm.report.google", ME); cm(SEND_REG); }));
        assertEquals(id, ext(server.received().get(1), "C2DMRegID"));
        assertEquals(ME, ext(server.received().get(1), "GoogleID"));
        // The confirmed Google account is stored after the session, so the test waits for it.
        assertEquals(ME, await(reg::getGoogleAccount));
    }

    @Test
    public void registrationErrorBacksOffAbortedSendsRetryUnregisterClears() throws Exception {
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network the registration fails: the stored id "old" is cleared and an ACCOUNTS
        // alarm is set with ErrorCode.
        shadowOf(net).setActiveNetworkInfo(null);
        reg.setC2DMRegId("old");
        app.sendBroadcast(new Intent(ACCOUNTS));
        google(REGISTER);
        assertEquals("", reg.getC2DMRegId());
        Intent retry = alarm(ACCOUNTS);
        assertTrue(retry.getBooleanExtra("ErrorCode", false));
        // online again: the alarm registers; the DM server is down, so the send aborts and its alarm sends again
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Cleared so started() sees only the services the retry starts.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(retry);
        // serve() was not called in this test, so the DM server is unreachable and the send ends
        // ABORTED.
        assertEquals(ABORTED, session(() -> { google(REGISTER); cm(SEND_REG); }));
        String id = reg.getC2DMRegId();
        assertFalse(id.isEmpty());
        shadowOf(app).clearStartedServices();
        // The retry alarm restarts the send with the id the registry now holds.
        app.sendBroadcast(alarm("com.teltario.dm.c2dm.intent.RETRY_SEND_REG_ID"));
        assertEquals(id, started(SEND_REG).getStringExtra("registration_id"));
        // the account id send retries the same way
        reg.setCachedAsusAccount(KID);
        assertEquals(ABORTED, session(() -> { ask("com.teltario.cm.report.asus", KID); cm(SEND_ASUS); }));
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(alarm("com.teltario.cm.vibe.intent.RETRY_SEND_VIBE_ID"));
        assertEquals(KID, started(SEND_ASUS).getStringExtra("vibe_id"));

        Robolectric.buildActivity(CMClient.class).setup().get().findViewById(R.id.btn_c2dm_unreg).performClick();
        google("com.google.android.c2dm.intent.UNREGISTER");
        // Unregistering clears the stored registration id.
        assertEquals("", reg.getC2DMRegId());
    }

    @Test
    public void accountIdsReachTheServer() throws Exception {
        Robolectric.buildActivity(CMClient.class).setup().get().findViewById(R.id.btn_send_account_info).performClick();
        ShadowLooper.idleMainLooper();
        byte[] blob = broadcast("com.teltario.webstorage.id").getByteArrayExtra("AccountInfo");
        // The broadcast carries encrypted account info; its first field, lowercased, is what the
        // client caches.
        String id = SimpleAES.getAccountInfo(blob)[0].toLowerCase();
        assertEquals(id, reg.getCachedAsusAccount());
        serve();
        assertEquals(COMPLETE, session(() -> { ask("com.teltario.cm.report.asus", id); cm(SEND_ASUS); }));
        assertEquals(id, ext(server.received().get(0), "AsusID"));
        assertEquals(id, await(reg::getAsusAccount));
        // with no cached id the account app is asked; QueryWebStorageService goes on only with a non-empty id
        reg.setCachedAsusAccount(null);
        // The test account service answers with this blob once QueryWebStorageService binds to it.
        AccountService.userAuthData = blob;
        ComponentName acc = new ComponentName("com.aws.account", AccountService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(acc);
        shadowOf(app.getPackageManager()).addIntentFilterForService(acc, new IntentFilter("com.aws.account.service.AccountServiceInterface"));
        ask("com.teltario.cm.report.asus", id);
        Intent request = started("com.aws.account.service.AccountServiceInterface");
        ServiceController<QueryWebStorageService> query = Robolectric.buildService(QueryWebStorageService.class, request).create();
        query.get().onStartCommand(request, 0, 1);
        // it waits for the account service's answer, then stops
        assertFalse(shadowOf(query.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper();
        // An empty id in the blob leaves no cache; any other id is cached.
        assertEquals(id.isEmpty() ? null : id, reg.getCachedAsusAccount());
        assertTrue(shadowOf(query.get()).isStoppedBySelf());
        query.destroy();
        // a start without the request binds nothing, so it unbinds nothing (Android throws for an unknown connection)
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        // Android would throw on unbinding an unknown connection, so destroy must not unbind after
        // a start that bound nothing.
        Robolectric.buildService(QueryWebStorageService.class).create().startCommand(0, 1).destroy();
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(false);

        for (String type : new String[] {"ASUS", "GOOGLE"}) {
            app.sendBroadcast(new Intent("com.teltario.pl.parentlock").putExtra("account_type", type).putExtra("parent_account", KID));
            // Each parent-account broadcast leads to its own session.
            assertEquals(COMPLETE, session(() -> cm("com.teltario.cm.asus.ParentAccountReceiver")));
        }
        // Index 0 is the earlier AsusID session in this test, so the ASUS and GOOGLE sessions are
        // at 1 and 2.
        String asus = server.received().get(1), google = server.received().get(2);
        assertEquals(KID, ext(asus, "AsusID"));
        assertEquals("1", ext(asus, "ParentAccAsus"));
        assertEquals(KID, ext(google, "GoogleID"));
        assertEquals("1", ext(google, "ParentAccGoogle"));
    }

    @Test
    public void bootWaitsForIdCachesAccountRestartsLockedServiceResendsPendingId() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no device id the boot handling is put off, and the alarm's delay count starts at 1.
        shadowOf(tm).setDeviceId(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent delayed = alarm("com.teltario.cm.DMService.delayBootCompleted");
        assertEquals(1, delayed.getIntExtra("com.asud.cm.extra.delayCount", 0));
        // Nothing is cached while the device id is missing.
        assertNull(reg.getCachedGoogleAccount());
        // ready by the delayed broadcast: a partially locked device whose Google id was never confirmed
        shadowOf(tm).setDeviceId(IMEI);
        reg.setTreeVersion(4);
        reg.setLawmoState(LawmoState.Partially_Locked);
        reg.setC2DMRegId("rid");
        reg.setSendingGoogleAccount(ME);
        app.sendBroadcast(delayed);
        ShadowLooper.idleMainLooper();
        // Once the id is readable, the delayed broadcast caches the Google account that was being
        // sent.
        assertEquals(ME, reg.getCachedGoogleAccount());
        // The boot start of CMService has no action, hence null.
        Intent boot = started(null);
        assertTrue(boot.getBooleanExtra("com.asud.cm.fromBootComplete", false));
        service();
        serve();
        assertEquals(COMPLETE, session(() -> cm(SEND_REG)));
        assertEquals("rid", ext(server.received().get(0), "C2DMRegID"));
        // The pending registration id and the unconfirmed Google account are sent together in the
        // first session after boot.
        assertEquals(ME, ext(server.received().get(0), "GoogleID"));
        assertEquals(ME, await(reg::getGoogleAccount));
    }
}
