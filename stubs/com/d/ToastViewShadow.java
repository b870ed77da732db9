/*
 * Puts each text toast's text in an android.R.id.message TextView inside a layout, where tests
 * read it.
 */
package com.d;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the host's toast view. A device gives a text toast of an app that targets SDK 29
 * or lower a view: a layout holding a TextView with id android.R.id.message. Robolectric gives it
 * none, so this shadow, named in robolectric.properties, adds that view.
 */
@Implements(Toast.class)
public class ToastViewShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);

        message.setId(android.R.id.message);
        message.setText(text);
        layout.addView(message);
        toast.setView(layout);
        return toast;
    }
}
