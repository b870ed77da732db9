/*
 * Starts whatever activity the package's launch intent names, prints the toasts and the latest
 * dialog's visible texts, and saves that dialog as a PNG; when no dialog shows, it prints the
 * action that was started instead.
 */
package com.d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for Android's launcher, the host's part of a start: it starts the app from the launch
 * intent that the package manager gives for com.d, prints the texts that the dialog and its toasts
 * show, and draws the dialog to target/startup.png. Run it with the start command of README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Robolectric.buildActivity(activity, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println("toast: " + ((TextView) toast.getView().findViewById(android.R.id.message)).getText());
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            Intent next = shadowOf(app).getNextStartedActivity();
            System.out.println("no dialog; started: " + (next == null ? "nothing" : next.getAction()));
            return;
        }

        View decor = dialog.getWindow().getDecorView();
        printTexts(decor);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/startup.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn: target/startup.png");
    }

    private static void printTexts(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0) {
            System.out.println("text: " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
