// Stand-in for the faba5 Android utils library's ActivityBase: the members this app calls.
package com.faba5.android.utils.ui.base;

import android.app.Activity;
import android.widget.Toast;

import com.faba5.android.utils.ui.UiMessage;

public class ActivityBase extends Activity {

    public void showMessage(UiMessage message) {
        Toast.makeText(this, message.getText(), Toast.LENGTH_LONG).show();
    }

    /** Toasts the string resource, prefixed with "title: " when a title is given. */
    public void showMessage(String title, int resId, int duration) {
        String text = getString(resId);
        Toast.makeText(this, title != null ? title + ": " + text : text, duration).show();
    }
}
