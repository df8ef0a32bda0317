package com.teltario.cm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.teltario.dmlib.vdm.VdmConfig;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class DmSessionTest extends TestBase {
    static final String URL = "http://127.0.0.1:18080/loc2";

    @Test
    public void wbxmlSession() throws Exception {
        session(true);
    }

    @Test
    public void xmlSession() throws Exception {
        session(false);
    }

    void session(boolean wbxml) throws Exception {
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        ShadowLooper.idleMainLooper();
        serve("<Get><CmdID>2</CmdID><Item><Target><LocURI>./DevInfo/Mod</LocURI></Target></Item></Get>"
                + "<Replace><CmdID>3</CmdID><Item><Target><LocURI>./LOCMO/ReportURL</LocURI></Target><Data>" + URL
                + "</Data></Item></Replace><Add><CmdID>4</CmdID><Item><Target><LocURI>./DevInfo/Ext/Note</LocURI></Target>"
                + "<Meta><Format>chr</Format></Meta><Data>added</Data></Item></Add>"
                + "<Exec><CmdID>5</CmdID><Item><Target><LocURI>./LOCMO/OneShot</LocURI></Target></Item></Exec><Final/>");
        VdmConfig.getInstance().setEncodeWBXMLMsg(wbxml);
        assertEquals(COMPLETE, session(() -> client.findViewById(R.id.dmButton).performClick()));
        assertTrue(((TextView) client.findViewById(R.id.status)).getText().toString().contains("DM Session Completed"));
        List<String> got = server.received();
        assertEquals(2, got.size());
        assertTrue(got.get(0).matches(".*<Data>1201</Data>.*./DevInfo/DevId</LocURI>.*IMEI:" + IMEI + ".*"));
        String two = got.get(1);
        assertTrue(two.contains("<CmdRef>2</CmdRef><Cmd>Get</Cmd><TargetRef>./DevInfo/Mod</TargetRef><Data>200</Data>"));
        assertTrue(two.matches(".*<Results>.*<LocURI>./DevInfo/Mod</LocURI>.*" + Build.MODEL + ".*</Results>.*"));
        assertTrue(two.contains("<CmdRef>3</CmdRef><Cmd>Replace</Cmd><TargetRef>./LOCMO/ReportURL</TargetRef><Data>200</Data>"));
        assertTrue(two.contains("<CmdRef>4</CmdRef><Cmd>Add</Cmd><Data>200</Data>"));
        assertTrue(two.contains("<CmdRef>5</CmdRef><Cmd>Exec</Cmd><TargetRef>./LOCMO/OneShot</TargetRef><Data>1200</Data>"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(URL, started.getStringExtra("com.teltario.cm.location.replreurl"));
        assertTrue(treeXml().contains(URL));
        assertTrue(treeXml().matches("(?s).*<name>Note</name>.*<value>added</value>.*"));
    }
}
