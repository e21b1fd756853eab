package com.evnetia.android.cmis.evnetia_folio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.activities.MainActivity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.security.IKeyChainAliasCallback;
import android.security.KeyChain;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a unit test: "starts" the app under Robolectric (its host here) for a person and prints what is on screen (views, then
 * the toast since the last print, an open dialog, a shown drop-down such as suggestions, activities the app started).
 * Its name does not match surefire's default includes, so a plain `mvn test` skips it.
 * -Dapp.interactive=true reads commands from standard input: type ID TEXT | click ID|TEXT | select ID N | pick ID N | menu N | back
 * | alias NAME | shot FILE | show | quit (click: an id, dialog first, else a shown text; a list row as a list item).
 * -Dapp.screenshot=FILE writes a PNG (real pixels only with -Drobolectric.graphicsMode=NATIVE).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    private static final PrintStream OUT = System.out;
    private static int toasts;
    private static Intent keyChooser;

    @Test
    public void launch() throws Exception {
        // The device as after an earlier login of bob to the stand-in, so that the login history has a suggestion.
        String url = "http://127.0.0.1:" + Integer.getInteger("app.cmisPort", 8080) + "/browser";
        CmisApplication.getInstance().getDatabase().getWritableDatabase().execSQL(
                "INSERT INTO basic_login (user, server, loginmethod, date) VALUES (?, ?, 1, 1)", new Object[] {"bob", url});
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().visible().windowFocusChanged(true).get();
        idle();
        show(a);
        String shot = System.getProperty("app.screenshot", "");
        if (!shot.isEmpty()) screenshot(a, shot);
        if (Boolean.getBoolean("app.interactive")) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            OUT.print("> "); OUT.flush();
            for (String line; (line = in.readLine()) != null; ) {
                String[] p = line.trim().split("\\s+", 3);
                try {
                    switch (p[0]) {
                        case "": break;
                        case "quit": case "exit": return;
                        case "show": idle(); show(a); break;
                        case "menu": shadowOf(a).clickMenuItem(Integer.parseInt(p[1])); idle(); show(a); break;
                        case "type": find(a, p[1]).requestFocus(); ((EditText) find(a, p[1])).setText(p.length > 2 ? p[2] : ""); idle(); show(a); break;
                        case "click": click(find(a, line.trim().split("\\s+", 2)[1])); idle(); show(a); break;
                        case "pick":
                            if (!((AutoCompleteTextView) find(a, p[1])).isPopupShowing()) throw new IllegalStateException("no suggestions shown");
                            click(ShadowListPopupWindow.getLatestListPopupWindow().getListView().getChildAt(Integer.parseInt(p[2]))); idle(); show(a); break;
                        case "back": if (dialog() != null) dialog().onBackPressed(); else Shadow.directlyOn(a, Activity.class, "onBackPressed"); idle(); show(a); break;
                        case "alias": // as the chooser does when a person picks certificate NAME
                            if (keyChooser == null) throw new IllegalStateException("no certificate chooser started");
                            IKeyChainAliasCallback.Stub.asInterface(keyChooser.getExtras().getBinder(KeyChain.EXTRA_RESPONSE)).alias(p[1]);
                            keyChooser = null; idle(); show(a); break;
                        case "select": ((Spinner) find(a, p[1])).setSelection(Integer.parseInt(p[2])); idle(); show(a); break;
                        case "shot": screenshot(a, p[1]); break;
                        default: OUT.println("commands: show | type ID TEXT | click ID|TEXT | select ID N | pick ID N | menu N | back | alias NAME | shot FILE | quit");
                    }
                } catch (RuntimeException e) {
                    OUT.println("error: " + e);
                }
                OUT.print("> "); OUT.flush();
            }
        }
    }

    /** Runs what is posted to the main thread while the session's background work (a login) goes on. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** An id of the app or of android, in an open dialog first, then in the activity; else the first shown view with text x. */
    private static View find(Activity a, String x) {
        View[] roots = {dialog() != null ? dialog().getWindow().getDecorView() : a.getWindow().getDecorView(), a.getWindow().getDecorView()};
        for (View root : roots) for (String pkg : new String[] {a.getPackageName(), "android"}) {
            int id = a.getResources().getIdentifier(x, "id", pkg);
            if (id != 0 && root.findViewById(id) != null) return root.findViewById(id);
        }
        ArrayList<View> shown = new ArrayList<View>();
        for (View root : roots) root.findViewsWithText(shown, x, View.FIND_VIEWS_WITH_TEXT);
        for (View v : shown) if (((TextView) v).getText().toString().equals(x)) return v;
        throw new IllegalArgumentException("no view with id or text " + x);
    }

    /** A view in a list row clicks the row as a list item (a preference row opens its dialog); any other view is clicked. */
    private static void click(View v) {
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = row.getParent() instanceof ListView ? (ListView) row.getParent() : null;
        if (list == null) v.performClick(); else list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
    }

    static void show(Activity a) {
        OUT.println("=== " + a.getClass().getSimpleName() + " title=\"" + a.getTitle() + "\" ===");
        dump(a.getWindow().getDecorView(), 0, a.getResources());
        if (ShadowToast.shownToastCount() > toasts) OUT.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        toasts = ShadowToast.shownToastCount();
        if (dialog() != null) { OUT.println("=== dialog ==="); dump(dialog().getWindow().getDecorView(), 0, a.getResources()); }
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        if (popup != null && popup.isShowing()) { OUT.println("=== drop-down ==="); dump(popup.getListView(), 0, a.getResources()); }
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            Intent in = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            OUT.println("started " + i.getAction() + (in == null ? "" : " of " + in.getAction() + " type=" + in.getType()
                    + " text=\"" + in.getStringExtra(Intent.EXTRA_TEXT) + "\""));
            if ("com.android.keychain.CHOOSER".equals(i.getAction())) keyChooser = i;
        }
        OUT.flush();
    }

    private static void dump(View v, int depth, Resources res) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID && v.getId() >>> 24 != 0) {
            try { sb.append(" #").append(res.getResourceEntryName(v.getId())); } catch (Resources.NotFoundException e) { /* no name */ }
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            sb.append(" text=\"").append(t.getText()).append('"');
            if (t.getText().length() == 0 && t.getHint() != null) sb.append(" hint=\"").append(t.getHint()).append('"');
        }
        if (v instanceof Checkable && ((Checkable) v).isChecked()) sb.append(" checked");
        if (v instanceof TextView && !v.isEnabled()) sb.append(" disabled");
        if (v instanceof Spinner) sb.append(" selected=\"").append(((Spinner) v).getSelectedItem()).append('"');
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        OUT.println(sb);
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, res);
        }
    }

    static void screenshot(Activity a, String file) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File(file);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        OUT.println("screenshot " + f.getAbsolutePath() + " (" + w + "x" + h + ", graphicsMode="
                + System.getProperty("robolectric.graphicsMode", "LEGACY(default)") + ")");
    }
}
