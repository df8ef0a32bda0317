/*
 * Tests the client's handling of server UI alerts. Each session's server message carries Alerts
 * built by alert. Each dialog activity the service starts is caught and answered by a scripted
 * consumer, and the Status items in the client's reply are checked with answered. Its own session
 * loop watches started activities while waiting for COMPLETE and drives each dialog's lifecycle.
 * goneBeforeNext chooses whether an answered dialog is destroyed at once or only after the next
 * one starts.
 */
package com.teltario.cm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.teltario.cm.mmi.dialog.DMDialog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Server UI alerts 1100-1104: the dialog each one opens, and the Status the user's answer gives. */
public class UiAlertTest extends TestBase {
    static final int OK = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;

    /** An Alert as OMA DM 1.2 gives it: option string, text (titled "Title id"), choices. */
    static String alert(int id, int code, String opts, String text, String... choices) {
        // The & in the options is XML-escaped, so MINDT=5&MAXDT=30 is sent as
        // MINDT=5&amp;MAXDT=30. Item one holds the options, item two the text with a Meta Type for
        // the title, and one item follows per choice.
        StringBuilder s = new StringBuilder("<Alert><CmdID>" + id + "</CmdID><Data>" + code + "</Data><Item><Data>"
                + opts.replace("&", "&amp;") + "</Data></Item><Item><Meta><Type>Title " + id + "</Type></Meta><Data>"
                + text + "</Data></Item>");
        for (String c : choices) {
            s.append("<Item><Data>").append(c).append("</Data></Item>");
        }
        return s.append("</Alert>").toString();
    }

    /** Asserts the client's Status for the Alerts with CmdID 2, 3, ... in turn: "code item item ...". */
    static void answered(String msg, String... statuses) {
        for (int i = 0; i < statuses.length; i++) {
            // Each run of tags becomes one space, so <Data>200</Data><Item><Data>3</Data></Item>
            // reads as 200 3.
            assertEquals(statuses[i], find(msg, "<CmdRef>" + (i + 2) + "</CmdRef><Cmd>Alert</Cmd>(.*?)</Status>")
                    .replaceAll("(<[^>]*>)+", " ").trim());
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(View v, Class<T> c) {
        // A depth-first search that returns the first view of type c, or null when there is none.
        if (c.isInstance(v)) {
            return (T) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = view(((ViewGroup) v).getChildAt(i), c);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static <T extends View> T view(DMDialog d, Class<T> c) {
        return view(d.getWindow().getDecorView(), c);
    }

    /** The text of the dialog's alertTitle or message. */
    static String text(DMDialog d, String id) {
        // Looks up the framework's id by name in the android package, such as alertTitle or
        // message.
        return ((TextView) d.findViewById(d.getResources().getIdentifier(id, "id", "android"))).getText().toString();
    }

    static String field(DMDialog d, int id, String typed) {
        EditText e = d.findViewById(id);
        // Appends one character at a time so the field's filters and watchers see each keystroke.
        // The returned text may therefore lack characters that were refused.
        for (char c : typed.toCharArray()) {
            e.getText().append(c);
        }
        return e.getText().toString();
    }

    static void click(DMDialog d, int which) {
        d.getButton(which).performClick();
        // Idling runs the work posted by the click, including the dialog finishing.
        ShadowLooper.idleMainLooper();
    }

    /** Whether each answered dialog is destroyed before the next alert comes, rather than after the next dialog starts. */
    boolean goneBeforeNext;

    /**
     * Runs a session from CMClient's dmButton whose server sends serverMessage; answers each dialog it opens
     * (the activity the service starts) with the next answer, then pauses it and, as Android does, stops and
     * destroys it once the next dialog has started (or at once, with goneBeforeNext); returns the client's reply.
     */
    @SafeVarargs
    final String session(String serverMessage, Consumer<DMDialog>... answers) throws Exception {
        CMClient client = Robolectric.buildActivity(CMClient.class).setup().get();
        ShadowLooper.idleMainLooper();
        serve(serverMessage + "<Final/>");
        set(CMService.class, "mCurrentSessionState", -1);
        client.findViewById(R.id.dmButton).performClick();
        Field state = CMService.class.getDeclaredField("mCurrentSessionState");
        state.setAccessible(true);
        int n = 0;
        ActivityController<? extends DMDialog> answered = null;
        // The state is read before idling, so a session that ends during this pass gets one more
        // pass and a dialog started just before the end is not missed. The loop fails after 60 s.
        for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(20)) {
            assertTrue("session did not end", System.currentTimeMillis() < end);
            boolean done = state.getInt(null) == COMPLETE;
            ShadowLooper.idleMainLooper();
            Intent in = shadowOf(app).getNextStartedActivity();
            if (in != null) {
                // The intent names a DMDialog subclass, which is built with that intent and taken
                // through setup to resumed.
                ActivityController<? extends DMDialog> c = Robolectric.buildActivity(
                        Class.forName(in.getComponent().getClassName()).asSubclass(DMDialog.class), in).setup();
                // The earlier dialog is stopped and destroyed only now, after the next one is up.
                if (answered != null) {
                    answered.stop().destroy();
                }
                // Answers are used in order; a dialog beyond the last answer throws
                // ArrayIndexOutOfBoundsException.
                answers[n++].accept(c.get());
                ShadowLooper.idleMainLooper();
                // Every answer, including letting a timer run out, must finish the dialog.
                assertTrue(c.get().isFinishing());
                answered = c.pause();
                if (goneBeforeNext) {
                    c.stop().destroy();
                    answered = null;
                }
            } else if (done) {
                break;
            }
        }
        // The last answered dialog is still paused at the end and is stopped and destroyed here.
        if (answered != null) {
            answered.stop().destroy();
        }
        // Fewer dialogs than answers fails here.
        assertEquals(answers.length, n);
        return server.received().get(1);
    }

    /** Each alert's dialog gets its own MINDT/MAXDT timer: the fifth one times out. */
    @Test
    public void alertsAnswered() throws Exception {
        String got = session(alert(2, 1101, "MINDT=5&MAXDT=30", "Go on?")
                + alert(3, 1103, "MAXDT=60", "Pick one", "Red", "Green", "Blue")
                + alert(4, 1104, "", "Pick some", "a", "b", "c")
                + alert(5, 1102, "IT=A&ET=T&DR=abc", "Name?")
                + alert(6, 1102, "MAXDT=10&IT=N&ET=T&DR=42", "Number?")
                + alert(7, 1100, "", "Done"), d -> {
            assertEquals("Go on?", text(d, "message"));
            Button ok = d.getButton(OK);
            assertFalse(ok.isEnabled());
            // MINDT=5 keeps OK disabled until 5 s of main-looper time have passed.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertTrue(ok.isEnabled());
            click(d, OK);
        }, d -> {
            ListView l = view(d, ListView.class);
            assertEquals("Pick one", text(d, "alertTitle"));
            assertEquals("Blue", l.getItemAtPosition(2));
            // The single-choice list starts with the first item checked. Clicking position 2 gives
            // the one-based Status item 3.
            assertEquals(0, l.getCheckedItemPosition());
            l.performItemClick(null, 2, 2);
            click(d, OK);
        }, d -> {
            ListView l = view(d, ListView.class);
            // The multiple-choice list starts empty. Positions 0 and 2 give the items 1 3.
            assertEquals(0, l.getCheckedItemCount());
            l.performItemClick(null, 0, 0);
            l.performItemClick(null, 2, 2);
            click(d, OK);
        }, d -> {
            // DR=abc fills in default text, so one typed d gives abcd. The negative button answers
            // 214 with no item.
            assertEquals("abcd", field(d, R.id.plain_input_field, "d"));
            click(d, NO);
        }, d -> ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS), d -> {
            assertEquals("Title 7", text(d, "alertTitle"));
            assertEquals("Done", text(d, "message"));
            click(d, OK);
        });
        answered(got, "200", "200 3", "200 1 3", "214", "200 42", "200");
    }

    @Test
    public void inputKinds() throws Exception {
        // Each answered dialog is destroyed before the next alert, the ordering alertsAnswered
        // does not use.
        goneBeforeNext = true;
        String got = session(alert(2, 1102, "IT=D", "Date?") + alert(3, 1102, "IT=T", "Time?")
                + alert(4, 1102, "IT=I&ET=T", "IP?") + alert(5, 1102, "IT=A&ET=P", "Password?")
                + alert(6, 1102, "IT=N&ET=T", "Amount?") + alert(7, 1102, "IT=P&ET=T", "Phone?")
                + alert(8, 1103, "", "Pick one", "x", "y") + alert(9, 1102, "IT=I&ET=P", "IP?"), d -> {
            // DatePicker months are zero-based, so month 1 comes back as 02 in the reply's month,
            // day, four-digit year order.
            view(d, DatePicker.class).updateDate(2024, 1, 9);
            click(d, OK);
        }, d -> {
            TimePicker t = view(d, TimePicker.class);
            // The time comes back as HHMMSS: hour 7 and minute 5 give 070500.
            t.setHour(7);
            t.setMinute(5);
            click(d, OK);
        }, d -> {
            // an octet over 255 drops the digit typed last; a full octet, selected, gives way to the digit typed
            field(d, R.id.ip_input_field_1, "255");
            ((EditText) d.findViewById(R.id.ip_input_field_1)).getText().replace(0, 3, "1");
            assertEquals("10", field(d, R.id.ip_input_field_1, "0"));
            field(d, R.id.ip_input_field_2, "0");
            assertEquals("25", field(d, R.id.ip_input_field_3, "256"));
            field(d, R.id.ip_input_field_4, "7");
            // Traced, the four fields hold 10, 0, 25 and 7, which the reply joins with dots.
            click(d, OK);
        }, d -> {
            field(d, R.id.password_input_field, "s3cret");
            // ET=P masks the field with a password transformation, yet the reply carries the typed
            // value as is.
            assertTrue(((EditText) d.findViewById(R.id.password_input_field)).getTransformationMethod()
                    instanceof PasswordTransformationMethod);
            click(d, OK);
        }, d -> {
            field(d, R.id.plain_input_field, "-1.5");
            click(d, OK);
        }, d -> {
            // IT=P selects the phone input class.
            assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) d.findViewById(R.id.plain_input_field)).getInputType());
            field(d, R.id.plain_input_field, "+15551234");
            click(d, OK);
        }, d -> click(d, OK), /* the first choice, checked by default */ d -> {
            // masked echo: the IP fields are the ones shown and read
            for (int f : new int[] {R.id.ip_input_field_1, R.id.ip_input_field_2, R.id.ip_input_field_3, R.id.ip_input_field_4}) {
                field(d, f, "1");
            }
            click(d, OK);
        });
        // Expected Statuses follow the Alerts in CmdID order from 2.
        answered(got, "200 02092024", "200 070500", "200 10.0.25.7", "200 s3cret", "200 -1.5",
                "200 +15551234", "200 1", "200 1.1.1.1");
    }
}
