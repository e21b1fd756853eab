package com.evnetia.android.cmis.evnetia_folio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.evnetia.android.cmis.client.activities.MainActivity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a unit test: "starts" the app under Robolectric (its host here) for a person and prints what is on screen.
 * Its name does not match surefire's default includes, so a plain `mvn test` skips it.
 * -Dapp.interactive=true reads commands from standard input: type ID TEXT | click ID | select ID N | menu N | shot FILE | show | quit
 * -Dapp.screenshot=FILE writes a PNG (real pixels only with -Drobolectric.graphicsMode=NATIVE).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    private static final PrintStream OUT = System.out;

    @Test
    public void launch() throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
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
                        case "type": ((EditText) find(a, p[1])).setText(p.length > 2 ? p[2] : ""); idle(); show(a); break;
                        case "click": find(a, p[1]).performClick(); idle(); show(a); break;
                        case "select": ((Spinner) find(a, p[1])).setSelection(Integer.parseInt(p[2])); idle(); show(a); break;
                        case "shot": screenshot(a, p[1]); break;
                        default: OUT.println("commands: show | type ID TEXT | click ID | select ID N | menu N | shot FILE | quit");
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

    private static View find(Activity a, String idName) {
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        View v = id == 0 ? null : a.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view with id " + idName);
        return v;
    }

    static void show(Activity a) {
        OUT.println("=== " + a.getClass().getSimpleName() + " title=\"" + a.getTitle() + "\" ===");
        dump(a.getWindow().getDecorView(), 0, a.getResources());
        OUT.flush();
    }

    private static void dump(View v, int depth, Resources res) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try { sb.append(" #").append(res.getResourceEntryName(v.getId())); } catch (Resources.NotFoundException e) { /* no name */ }
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            sb.append(" text=\"").append(t.getText()).append('"');
            if (t.getText().length() == 0 && t.getHint() != null) sb.append(" hint=\"").append(t.getHint()).append('"');
        }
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
