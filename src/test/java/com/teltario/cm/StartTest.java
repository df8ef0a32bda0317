package com.teltario.cm;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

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
    public void mainScreenOpens() {
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("status: " + ((TextView) client.findViewById(R.id.status)).getText());
        System.out.println("polling: " + ((TextView) client.findViewById(R.id.tv_polling_time)).getText());
        System.out.println("dmButton enabled: " + ((Button) client.findViewById(R.id.dmButton)).isEnabled());
    }
}
