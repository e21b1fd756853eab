/*
 * Logs into a local server whose stored app configuration lists two order items, then checks the
 * main screen and the order-by dialog opened from the settings. The main screen shows the server,
 * repository and user, and refills them on message 2005 or on a resume that was marked for
 * repaint. The dialog lists the configured items, checks the saved one with its direction,
 * disables the direction buttons for one item, saves nothing on Cancel and saves on OK. A server
 * with no configuration gets default items instead.
 */
package com.evnetia.android.cmis.client.preferences;

import static com.evnetia.android.cmis.client.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cmis.server.CmisBrowserServer;
import com.evnetia.android.cmis.client.ClientPreferences;
import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.auth.MainFragment;
import com.evnetia.android.cmis.evnetia_folio.R;
import com.faba5.android.utils.config.mobile.model.OrderSettings;
import com.faba5.android.utils.config.mobile.model.OrderSettings.OrderItem;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenOrderTest {
    /**
     * Item B disables both direction buttons in the dialog, while item A leaves them enabled.
     */
    private static final OrderItem A = new OrderItem("cmis:name", "Name", true, false);
    private static final OrderItem B = new OrderItem("cmis:lastModificationDate", "Date", false, true);
    private CmisBrowserServer server;
    private ActivityController<MainActivity> c;
    private MainActivity a;
    private ClientPreferences p;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        p = CmisApplication.getInstance().getPreferences();
        // The configuration is stored before the app starts and logs in, so the session uses these
        // two items.
        p.saveMobileAppConfiguration(OrderSettings.fromJson(server.getUrl(), new JSONObject().put("orderItems",
                new JSONArray().put(OrderItem.toJson(A)).put(OrderItem.toJson(B)))));
        c = startApp();
        a = c.get();
        login(a, server.getUrl(), "alice", "alice-secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String t(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Menu item 1 opens the settings, shown as a `PreferenceFragment` in the content frame.
     */
    private PreferenceFragment settings() {
        shadowOf(a).clickMenuItem(1);
        idle();
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.fl_content);
    }

    /**
     * Clicking the first preference row opens the order-by dialog, which is then taken as the
     * latest alert dialog.
     */
    private AlertDialog open(PreferenceFragment f) {
        ((ListView) f.getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    // connection shown; message 2005 and a marked resume reload it
    @Test
    public void mainScreenShowsSessionAndRefreshes() {
        assertEquals("Server: " + server.getUrl(), t(R.id.tv_server));
        assertEquals("Repository: Main Repository (main)", t(R.id.tv_repository));
        MainFragment f = (MainFragment) a.getCurrentFragment();
        TextView u = a.findViewById(R.id.tv_user);
        // The label is cleared before each refresh so that each check shows the screen was
        // actually redrawn.
        u.setText("");
        f.getHandler().sendEmptyMessage(2005);
        idle();
        assertEquals("User: alice", t(R.id.tv_user));
        u.setText("");
        // A plain pause and resume does not redraw. Only after `enableRepaintOnResume` does a
        // resume refill the label, and it also resets the flag.
        c.pause().resume();
        idle();
        assertEquals("", t(R.id.tv_user));
        p.enableRepaintOnResume();
        c.pause().resume();
        idle();
        assertEquals("User: alice", t(R.id.tv_user));
        assertFalse(p.isRepaintOnResume());
    }

    private void pick(PreferenceFragment f, int dir, OrderItem e) {
        AlertDialog d = open(f);
        ((RadioGroup) d.findViewById(R.id.rg_orderby)).getChildAt(0).performClick();
        d.findViewById(dir).performClick();
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(e, p.getOrderByDefinition());
    }

    // items listed, first checked by default, fixed item disables direction; Cancel saves nothing, dismiss refreshes
    @Test
    public void dialogListsItemsAndCancelSavesNothing() {
        AlertDialog d = open(settings());
        RadioGroup g = d.findViewById(R.id.rg_orderby);
        RadioButton asc = d.findViewById(R.id.rb_ascending), desc = d.findViewById(R.id.rb_descending);
        assertEquals(2, g.getChildCount());
        assertEquals("Name", ((RadioButton) g.getChildAt(0)).getText().toString());
        assertEquals("Date", ((RadioButton) g.getChildAt(1)).getText().toString());
        // With nothing saved, the first item is checked, with ascending checked and enabled.
        assertEquals(g.getChildAt(0).getId(), g.getCheckedRadioButtonId());
        assertTrue(asc.isChecked() && asc.isEnabled());
        // Selecting B checks descending and disables both direction buttons.
        g.getChildAt(1).performClick();
        assertTrue(desc.isChecked());
        assertFalse(asc.isEnabled() || desc.isEnabled());
        Handler h = ((MainFragment) a.getCurrentFragment()).getHandler();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Tasks are run one at a time, at most 50, so the 2005 message is seen while still queued;
        // `idle` would deliver it first.
        for (int i = 0; i < 50 && !h.hasMessages(2005); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(h.hasMessages(2005));
        idle();
        // Cancel saves nothing, although dismissing the dialog still asks the main screen to
        // refresh.
        assertNull(p.getOrderByDefinition());
    }

    // the saved item is checked with its own direction
    @Test
    public void dialogChecksSavedItemAndDirection() {
        // The saved item is B reversed, so B is checked with ascending checked, and both buttons
        // stay disabled. Moving to A enables them, and coming back to B checks ascending again.
        p.saveOrderByDefinition(OrderItem.reverse(B));
        AlertDialog d = open(settings());
        RadioGroup g = d.findViewById(R.id.rg_orderby);
        RadioButton asc = d.findViewById(R.id.rb_ascending);
        assertEquals(g.getChildAt(1).getId(), g.getCheckedRadioButtonId());
        assertTrue(asc.isChecked());
        assertFalse(asc.isEnabled());
        g.getChildAt(0).performClick();
        assertTrue(asc.isEnabled());
        g.getChildAt(1).performClick();
        assertTrue(asc.isChecked());
    }

    // OK saves the item, reversed only when the other direction is chosen
    @Test
    public void okSavesChoiceReversedForOtherDirection() {
        // Choosing the same direction twice saves the same value each time. Reversal is judged
        // against the item's own direction, not toggled on each save.
        PreferenceFragment f = settings();
        pick(f, R.id.rb_ascending, A);
        pick(f, R.id.rb_descending, OrderItem.reverse(A));
        pick(f, R.id.rb_descending, OrderItem.reverse(A));
        pick(f, R.id.rb_ascending, A);
    }

    // a server with no stored configuration offers the default items; a stored item not offered
    // checks none and OK then saves nothing
    @Test
    public void defaultItemsAndStoredItemNotOffered() throws Exception {
        // This second server has no stored configuration, so the dialog offers three default
        // items.
        CmisBrowserServer other = startServer();
        a.navigate(MainActivity.NAVIGATE_LOGIN);
        idle();
        login(a, other.getUrl(), "bob", "bob-secret");
        OrderItem x = new OrderItem("x:custom", "Custom", true, false);
        p.saveOrderByDefinition(x);
        PreferenceFragment f = settings();
        AlertDialog d = open(f);
        RadioGroup g = d.findViewById(R.id.rg_orderby);
        assertEquals(3, g.getChildCount());
        // A saved item that is not offered leaves nothing checked, and OK then keeps it unchanged.
        assertEquals(-1, g.getCheckedRadioButtonId());
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(x, p.getOrderByDefinition());
        d = open(f);
        ((RadioGroup) d.findViewById(R.id.rg_orderby)).getChildAt(2).performClick();
        press(d, AlertDialog.BUTTON_POSITIVE);
        // Choosing the third default item saves the content length item, labelled `Size`.
        assertEquals(new OrderItem("cmis:contentStreamLength", "Size", false, false), p.getOrderByDefinition());
        other.stop();
    }
}
