/*
 * Reads a configuration of ";;"-separated strings from the asset "tm" and uses its numbered
 * entries to theme and lay out a startup dialog, or to skip straight to the next activity. The raw
 * text is Base64-decoded when it has no ";;". onCreate must fill configStrings first, because
 * nearly every method indexes into it. It then derives pixel sizes from the screen, may unpack zip
 * assets and load a font, and reads the "prefD" preferences. When preference "remove" is 0, a
 * dialog is built whose buttons and image run comma-separated action codes from the config.
 * Otherwise an optional countdown message is shown and startNextActivity runs, which may first
 * check an APK entry's size.
 */
package com.d;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class StartupActivity extends Activity {
    /**
     * Cached in onCreate before applyTheme and toHtml read it to pick API-specific calls.
     */
    private int sdkVersion;
    /**
     * Filled once in onCreate and read by index everywhere; every index this class reads is odd.
     * It is null if the asset could not be read, so the first index read throws.
     */
    private String[] configStrings;
    /**
     * Smaller display side in pixels; the base for unitSize, the image sizes and the landscape and
     * portrait caps in showDialog.
     */
    private int screenSize;
    private int unitSize;
    private int imageWidth;
    private int imageHeight;
    private Typeface typeface;
    /**
     * Assigned at the end of showDialog; action codes 0 and 3 dismiss it, and they only come from
     * views inside it.
     */
    private AlertDialog dialog;
    /**
     * Set in onCreate before showDialog; holds the ints "remove", "count1" and "count2".
     */
    private SharedPreferences prefs;
    /**
     * Kept as a field so showDialog can add it either before or after the image, depending on flag
     * 53.
     */
    private TextView bodyText;

    /**
     * Shared by the three buttons (ids 81 to 83) and the image (id 84).
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click on the view whose id equals config 121 uses up one of "count2" (default
            // config 123). At 1 it sets "remove" instead, so later launches skip the dialog. With
            // 123 = 3, the clicks store 2, then 1, then set "remove".
            if (getConfigInt(121) == v.getId()) {
                int c = prefs.getInt("count2", getConfigInt(123));

                if (c == 1) {
                    savePref("remove", 1);
                } else {
                    savePref("count2", c - 1);
                }
            }

            // Each id maps to a triple of config indices: action list, URL, info text. Id 84, the
            // image, uses the triple starting at 47.
            switch (v.getId()) {
                case 81:
                    runButtonActions(71, 73, 75);
                    break;
                case 82:
                    runButtonActions(85, 87, 89);
                    break;
                case 83:
                    runButtonActions(99, 101, 103);
                    break;
                case 84:
                    runButtonActions(47, 49, 51);
                    break;
                default:
                    return;
            }
        }
    };

    /**
     * actionsIndex points at a comma-separated list of action codes, run in order. urlIndex is the
     * URL for code 2 and infoIndex the info text for code 1. A code that is not an integer throws
     * NumberFormatException, and unknown codes are ignored.
     */
    private void runButtonActions(int actionsIndex, int urlIndex, int infoIndex) {
        for (String action : splitBy(configStrings[actionsIndex], ",")) {
            switch (Integer.valueOf(action)) {
                case 0:
                    // Code 0 closes the dialog and goes back, which exits the process; for the
                    // image's list (47) it does nothing.
                    if (actionsIndex != 47) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                    break;
                case 1:
                    showInfo(configStrings[infoIndex]);
                    break;
                case 2:
                    openUrl(configStrings[urlIndex]);
                    break;
                case 3:
                    // Dismissed before startNextActivity, which finishes this activity.
                    dialog.dismiss();
                    startNextActivity();
                    break;
                case 4:
                    // Only marks the dialog to be skipped on the next launch; the current dialog
                    // stays open.
                    savePref("remove", 1);
                    break;
            }
        }
    }

    /**
     * Size in sp from the config, reduced by 3 below the large size class; 16 becomes 13.
     */
    private void applyTextSize(TextView tv, int sizeIndex) {
        int ts = getConfigInt(sizeIndex);

        if (!isLargeScreen()) ts -= 3;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, ts);
    }

    private void bindText(TextView tv, int textIndex, int htmlIndex) {
        String s = configStrings[textIndex];

        if (isFlagEnabled(htmlIndex)) {
            tv.setText(toHtml(s));
            // Needed so that anchors in the parsed HTML respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            tv.setText(s);
        }
    }

    /**
     * Equal-width buttons: width 0 with weight 1 splits the row three ways. The outer buttons get
     * a 7 px margin on their inner side as a gap.
     */
    private void styleButton(TextView v, int id, int textIndex, int textColorIndex, int backgroundColorIndex, int enabledIndex) {
        int pad = getConfigInt(59);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);

        buttonParams.weight = 1;

        if (id == 81) buttonParams.rightMargin = 7;
        if (id == 83) buttonParams.leftMargin = 7;

        v.setLayoutParams(buttonParams);
        v.setId(id);

        v.setText(configStrings[textIndex].toUpperCase());
        v.setPadding(5, pad, 5, pad);
        v.setTextColor(parseHexColor(configStrings[textColorIndex]));
        v.setBackgroundColor(parseHexColor(configStrings[backgroundColorIndex]));
        v.setSingleLine();
        v.setGravity(Gravity.CENTER);

        // Config 107 is a digit string choosing which views get the custom typeface: 1 title, 2
        // body, 3 buttons, 4 toasts. onCreate loads the font only when it is not "0".
        v.setTypeface(configStrings[107].contains("3") ? typeface : Typeface.DEFAULT_BOLD);

        applyTextSize(v, 57);

        // When the flag is not 1, its raw value goes to setVisibility, so it must be a View
        // constant (0 visible, 4 invisible, 8 gone). The button stays unclickable either way.
        if (isFlagEnabled(enabledIndex)) {
            v.setOnClickListener(clickListener);
        } else {
            v.setVisibility(getConfigInt(enabledIndex));
            v.setClickable(false);
        }
    }

    private void savePref(String name, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        // apply writes to disk asynchronously, but later reads through prefs already see the new
        // value.
        editor.putInt(name, value);
        editor.apply();
    }

    private void showToasts(String toastText, String color1, String color2) {
        // Shows the same toast config-117 times; zero or a negative count shows none.
        int toastCount = getConfigInt(117);

        for (int i = 0; i < toastCount; i++) {
            showToast(toastText, color1, color2);
        }
    }

    /**
     * Deletes every entry of fileDir whose File is not equal, by path, to one in keeperFiles;
     * non-.obb files are removed too.
     */
    private void deleteStaleFiles(String fileDir, ArrayList<File> keeperFiles) {
        File path = new File(fileDir);
        if (path.exists()) {
            File[] files = path.listFiles();
            for (File f : files) {
                boolean keep = false;

                for (File keeperFile : keeperFiles) {
                    if (f.equals(keeperFile)) {
                        keep = true;
                        break;
                    }
                }

                if (!keep) {
                    f.delete();
                }
            }
        }
    }

    private boolean isFlagEnabled(int index) {
        // True only for exactly 1; a non-numeric entry throws NumberFormatException.
        return getConfigInt(index) == 1;
    }

    private String[] splitBy(String s, String split) {
        // split takes a regex; the ";;", "," and "-" passed here have no special meaning in it.
        return s.split(split);
    }

    private int getConfigInt(int index) {
        return Integer.valueOf(configStrings[index]);
    }

    private int scaledDimension(String sourceDimension) {
        // Config units to pixels: "10" with unitSize 26 gives 260.
        return (unitSize * Integer.parseInt(sourceDimension));
    }

    /**
     * Copies each entry of the asset archive under path, skipping files already on disk, so later
     * runs only write what is missing.
     */
    private void extractZip(String path, String zipName) throws IOException {
        ArrayList<File> obbArray = new ArrayList<>();
        InputStream in = new BufferedInputStream(openAsset(zipName));
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry ze;
        int size;
        byte [] buffer = new byte[8192];

        while ((ze = zin.getNextEntry()) != null) {
            File unzipFile = new File(path, ze.getName());

            // Recorded before the exists check, so .obb files already extracted are still kept by
            // the cleanup below.
            if (unzipFile.toString().contains(".obb")) {
                obbArray.add(unzipFile);
            }

            if (unzipFile.exists()) {
                continue;
            }

            // A file entry needs its parent directory; a directory entry is created itself.
            File dirForUnzipFile = ze.isDirectory() ? unzipFile : unzipFile.getParentFile();

            if (!dirForUnzipFile.isDirectory() && !dirForUnzipFile.mkdirs()) {
                throw new FileNotFoundException("Failed to ensure directory: " + dirForUnzipFile.getAbsolutePath());
            }

            if (ze.isDirectory()) {
                continue;
            }

            FileOutputStream fout = new FileOutputStream(unzipFile);

            // ZipInputStream.read returns -1 at the end of the current entry, so this loop copies
            // one entry only.
            while ((size = zin.read(buffer)) != -1) {
                fout.write(buffer, 0, size);
            }

            fout.close();
        }

        zin.close();

        // Runs only if the archive named at least one .obb; then every other file in path is
        // deleted.
        if (!obbArray.isEmpty()) {
            deleteStaleFiles(path, obbArray);
        }
    }

    private void showToast(String toastText, String color1, String color2) {
        CharSequence toastMessage = toastText;

        // Flag 111 parses the text as HTML; flag 119 centres the toast on screen.
        if (isFlagEnabled(111)) {
            toastMessage = toHtml(toastText);
        }

        Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);

        if (isFlagEnabled(119)) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }

        View toastView = toast.getView();

        toastView.setPadding(12, 14, 12, 14);
        // color1 is the background and color2 the text colour, both hex without "#".
        toastView.setBackgroundColor(parseHexColor(color1));
        toast.show();

        TextView text = toastView.findViewById(android.R.id.message);
        text.setTextColor(parseHexColor(color2));

        applyTextSize(text, 109);

        text.setTypeface(configStrings[107].contains("4") ? typeface : Typeface.DEFAULT_BOLD);
        text.setGravity(Gravity.CENTER);
    }

    private int parseHexColor(String s) {
        // Config colours omit the "#", e.g. "ff0000" or "80ff0000"; a malformed value throws
        // IllegalArgumentException.
        return Color.parseColor("#" + s);
    }

    /**
     * The dialog is a vertical layout: a weighted content area with body text and image, then a
     * button area. That area holds an optional counter line and a row of three buttons.
     */
    @SuppressLint({"RtlHardcoded", "ResourceType", "SetTextI18n"})
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (isFlagEnabled(5)) {
            // Makes back and outside taps no-ops, so the cancel listener below never fires.
            builder.setCancelable(false);
        }

        if (isFlagEnabled(7)) {
            TextView titleText = new TextView(this);
            bindText(titleText, 9, 21);

            titleText.setTypeface(configStrings[107].contains("1") ? typeface : Typeface.DEFAULT_BOLD);
            titleText.setBackgroundColor(parseHexColor(configStrings[11]));
            int tPad = getConfigInt(17);
            titleText.setPadding(tPad, tPad, tPad, tPad);
            titleText.setTextColor(parseHexColor(configStrings[13]));

            applyTextSize(titleText, 19);

            builder.setCustomTitle(titleText);

            if (isFlagEnabled(15)) {
                titleText.setGravity(Gravity.CENTER);
            }
        }

        LinearLayout dialogView = new LinearLayout(this);
        LinearLayout.LayoutParams dvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dialogView.setLayoutParams(dvParams);
        dialogView.setBackgroundColor(parseHexColor(configStrings[23]));
        dialogView.setOrientation(LinearLayout.VERTICAL);

        LinearLayout contentView = new LinearLayout(this);
        LinearLayout.LayoutParams cvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);

        cvParams.weight = 1;

        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setGravity(Gravity.CENTER);
        contentView.setPadding(10, 10, 10, 10);

        boolean showBodyText;

        // The assignment records whether a body exists; the placement checks further down use it.
        if (showBodyText = isFlagEnabled(25)) {
            bodyText = new TextView(this);
            LinearLayout.LayoutParams bodyTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);

            bodyTextParams.weight = 1;

            bodyText.setLayoutParams(bodyTextParams);
            bindText(bodyText, 27, 29);
            bodyText.setBackgroundColor(parseHexColor(configStrings[35]));
            bodyText.setMovementMethod(new ScrollingMovementMethod());

            applyTextSize(bodyText, 31);

            bodyText.setTextColor(parseHexColor(configStrings[33]));

            if (configStrings[107].contains("2")) {
                bodyText.setTypeface(typeface);
            }

            if (isFlagEnabled(37)) {
                bodyText.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                bodyText.setGravity(Gravity.LEFT);
            }
        }

        // Flag 53 set puts the body above the image; otherwise it is added after the image.
        if (showBodyText && isFlagEnabled(53)) {
            contentView.addView(bodyText);
        }

        if (isFlagEnabled(39)) {
            try {
                ImageView imageView = new ImageView(this);
                // Default is an imageWidth square. With a body in portrait, flag 43 switches the
                // height to imageHeight. In landscape, small screens give the image a weighted
                // share of the height. Large screens use imageHeight, plus 5 units unless flag 43
                // is set: 398 + 5 × 26 = 528.
                int h = imageWidth, w = imageWidth;
                boolean useWeight = false;

                if (showBodyText) {
                    if (isPortrait()) {
                        if (isFlagEnabled(43)) {
                            h = imageHeight;
                        }
                    } else {
                        if (!isLargeScreen()) {
                            useWeight = true;
                            h = 0;
                        } else {
                            if (!isFlagEnabled(43)) {
                                h = imageHeight + 5 * unitSize;
                            } else {
                                h = imageHeight;
                            }
                        }
                    }
                } else if (configStrings[45].contains("-")) {
                    // "landscapeW,landscapeH-portraitW,portraitH" in units
                    String[] whs = splitBy(configStrings[45], "-");
                    String[] landscape = splitBy(whs[0], ",");
                    String[] portrait = splitBy(whs[1], ",");

                    if (isPortrait()) {
                        int wPortrait = scaledDimension(portrait[0]);
                        h = scaledDimension(portrait[1]);
                        // Portrait width is capped at the screen side minus 4 units; 1080 - 104 =
                        // 976.
                        int maxSizePortrait = screenSize - (unitSize * 4);
                        w = wPortrait;
                        if (wPortrait > maxSizePortrait) {
                            w = maxSizePortrait;
                        }
                    } else {
                        w = scaledDimension(landscape[0]);
                        int hLandscape = scaledDimension(landscape[1]);
                        int maxSizeLandscape;
                        // Landscape height is capped at the screen side minus 18 units on small
                        // screens (1080 - 468 = 612) and minus 12 units on large ones.
                        if (!isLargeScreen()) {
                            maxSizeLandscape = screenSize - (unitSize * 18);
                            h = hLandscape;
                            if (hLandscape > maxSizeLandscape) {
                                h = maxSizeLandscape;
                            }
                        } else {
                            maxSizeLandscape = screenSize - (unitSize * 12);
                            h = hLandscape;
                            if (hLandscape > maxSizeLandscape) {
                                h = maxSizeLandscape;
                            }
                        }
                    }
                } else {
                    // "0" means wrap_content; any other value without "-" keeps the square
                    // default.
                    if (configStrings[45].equals("0")) {
                        w = h = LinearLayout.LayoutParams.WRAP_CONTENT;
                    }
                }

                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(w, h);

                if (useWeight)
                    imageParams.weight = 1;

                imageView.setLayoutParams(imageParams);
                // Routes image clicks to the action triple at 47.
                imageView.setId(84);
                imageView.setPadding(10, 10, 10, 10);

                // Any failure loading the asset named by config 41 is caught and reported by
                // toast; the dialog is built without the image.
                InputStream stream = getAssets().open(configStrings[41]);
                Drawable drawable = Drawable.createFromStream(stream, null);
                stream.close();

                imageView.setImageDrawable(drawable);
                imageView.setOnClickListener(clickListener);
                contentView.addView(imageView);
            } catch (Throwable e) {
                e.printStackTrace();
                showError("Картинка не найдена!");
            }
        }

        if (showBodyText && !isFlagEnabled(53)) {
            contentView.addView(bodyText);
        }

        dialogView.addView(contentView, cvParams);

        LinearLayout buttonsContainer = new LinearLayout(this);
        LinearLayout.LayoutParams bcParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        buttonsContainer.setOrientation(LinearLayout.VERTICAL);
        buttonsContainer.setGravity(Gravity.CENTER);

        // Hidden only when the buttons are off and no counter is configured.
        if (!isFlagEnabled(55) && getConfigInt(121) == 0) {
            buttonsContainer.setVisibility(View.GONE);
        }

        buttonsContainer.setBackgroundColor(parseHexColor(configStrings[61]));
        // The top padding is dropped when the counter line sits at the top.
        buttonsContainer.setPadding(10, (getConfigInt(121) != 0) ? 0 : 10, 10, 10);

        if (getConfigInt(121) != 0) {
            TextView limitView = new TextView(this);
            LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            limitView.setGravity(Gravity.CENTER);
            // Config 129 text followed by the remaining "count2" value, read with the same default
            // as the click handler.
            limitView.setText(configStrings[129] + prefs.getInt("count2", getConfigInt(123)));
            limitView.setTextColor(parseHexColor(configStrings[127]));

            applyTextSize(limitView, 125);

            buttonsContainer.addView(limitView, lvParams);
        }

        if (isFlagEnabled(55)) {
            LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER);

            TextView bTextView1 = new TextView(this);
            // Arguments are id, then config indices for label, text colour, background and enabled
            // flag.
            styleButton(bTextView1, 81, 65, 67, 69, 63);

            TextView bTextView2 = new TextView(this);
            styleButton(bTextView2, 82, 79, 81, 83, 77);

            TextView bTextView3 = new TextView(this);
            styleButton(bTextView3, 83, 93, 95, 97, 91);

            linearLayout.addView(bTextView1);
            linearLayout.addView(bTextView2);
            linearLayout.addView(bTextView3);

            buttonsContainer.addView(linearLayout, llParams);
        }

        dialogView.addView(buttonsContainer, bcParams);
        builder.setView(dialogView);
        // A cancel is handled like back, so it also exits the process.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onBackPressed();
            }
        });

        // Stored before show so the click actions can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    //наличие в ассетах
    private boolean assetExists(String name) {
        // Opens and closes the asset only to test that it exists.
        InputStream stream = openAsset(name);
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
        }
        return (stream != null);
    }

    private InputStream openAsset(String name) {
        try {
            return getAssets().open(name);
        } catch (IOException e) {
            return null;
        }
    }

    //Проверка ориентации
    private boolean isPortrait() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    private int getSmallerScreenSide() {
        // Before API 17 it uses the resource metrics; from 17, getRealMetrics gives the full
        // display size.
        DisplayMetrics dm = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? getResources().getDisplayMetrics() : new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        }

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        return (width <= height) ? width : height;
    }

    private String decodeBase64(String s) {
        try {
            // Uses the platform default charset; any decoding failure returns an empty string
            // instead of throwing.
            return new String(Base64.decode(s.getBytes(), Base64.DEFAULT));
        } catch (Exception e) {
            return "";
        }
    }

    //открывалка внешней ссылки
    private void openUrl(String url) {
        try {
            // Any failure, such as no app able to handle the URI, shows an error toast instead of
            // propagating.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable e) {
            showError("Ошибка чтения ссылки!");
        }
    }

    private String[] loadConfigFromAssets() {
        try {
            InputStream inputStream = getAssets().open("tm");
            // Reads the whole asset in one read sized by available(). Any failure returns null,
            // and onCreate then throws at its first index.
            byte[] buffer = new byte[inputStream.available()];

            inputStream.read(buffer);
            inputStream.close();

            String rawConfig = new String(buffer);
            // Plain text is recognised by containing the ";;" separator; anything else is decoded
            // as Base64.
            String sConfig = rawConfig.contains(";;") ? rawConfig : decodeBase64(rawConfig);

            return splitBy(sConfig, ";;");
        } catch (Throwable e) {
            return null;
        }
    }

    //Распаковка файлов из ассета
    private void extractExpansionFiles() {
        try {
            // Each archive name is config 145 plus a suffix from 139, 141 or 143. Missing archives
            // are skipped, and an IOException stops the remaining ones.
            String assetPath = configStrings[145];
            String obb1 = assetPath + configStrings[139];
            String obb2 = assetPath + configStrings[141];
            String obb3 = assetPath + configStrings[143];

            // The three targets are the app's data directory, the parent of its external files
            // directory, and its OBB directory.
            if (assetExists(obb1)) extractZip(getFilesDir().getParent(), obb1);
            if (assetExists(obb2)) extractZip(getExternalFilesDir(null).getParent(), obb2);
            if (assetExists(obb3)) extractZip(getObbDir().getAbsolutePath(), obb3);
        } catch (IOException e) {
            showError("Распаковка не удалась!");
        }
    }

    private void showError(String errorMessage) {
        // Errors always use a red background with white text.
        showToasts(errorMessage, "ff0000", "ffffff");
    }

    private int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    private void showInfo(String infoMessage) {
        // Background from config 115, text colour from 113.
        showToasts(infoMessage, configStrings[115], configStrings[113]);
    }

    /**
     * Runs before super.onCreate so that setTheme and the fullscreen flag apply. Below Honeycomb
     * the theme from the manifest is kept.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyTheme() {
        if (isFlagEnabled(1)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        int theme;

        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            theme = android.R.style.Theme_Material_Light_NoActionBar;
        } else if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            theme = android.R.style.Theme_Holo_Light_NoActionBar;
        } else {
            return;
        }

        setTheme(theme);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public Spanned toHtml(String text) {
        return sdkVersion >= Build.VERSION_CODES.N ?
                Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text);
    }

    public boolean isLargeScreen() {
        int screenLayoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // True for the large and xlarge size classes.
        return screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void startNextActivity() {
        if (isApkIntact()) {
            // Launches the implicit action named "<package>.StartApp".
            startActivity(new Intent(getPackageName() + ".StartApp"));
        } else if (getConfigInt(153) == 1) {
            // When the check fails and config 153 is 1, the exception propagates out of the
            // caller. When it fails otherwise, the activity just finishes without launching.
            throw new ArithmeticException("divide by zero");
        }

        finish();
    }

    public boolean isApkIntact() {
        // With flag 147 off, the check always passes.
        if (!isFlagEnabled(147)) {
            return true;
        }

        long size = 0;

        try {
            ZipFile zipFile = new ZipFile(getPackageManager().getApplicationInfo(getPackageName(), 0).sourceDir);

            // Compares the uncompressed size of the APK entry named by config 149 with config 151.
            // A missing entry or read error leaves size at 0; a non-numeric 151 throws.
            size = zipFile.getEntry(configStrings[149]).getSize();
            zipFile.close();
        } catch (Throwable ignored) {
        }

        return size == Long.valueOf(configStrings[151]);
    }

    @Override
    public void onBackPressed() {        //перехват бэк
        super.onBackPressed();
        // Ends the whole process, not just this activity.
        System.exit(0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Config and SDK level must be set before applyTheme reads them, and the theme before
        // super.onCreate.
        sdkVersion = getSdkVersion();
        configStrings = loadConfigFromAssets();

        applyTheme();
        super.onCreate(savedInstanceState);

        LinearLayout mainLayout = new LinearLayout(this);

        mainLayout.setBackgroundColor(parseHexColor(configStrings[3]));
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(mainLayout);

        screenSize = getSmallerScreenSide();

        // Example for a 1080 px side: margin 40, maxIsize 320, resIsize 106, unitSize 26,
        // imageWidth 664, imageHeight 398.
        int marginSize = screenSize / 27;
        int maxIsize = screenSize / 3 - marginSize;
        int resIsize = maxIsize / 3;

        unitSize = resIsize / 4;
        imageWidth = resIsize * 3 + maxIsize + unitSize;
        imageHeight = maxIsize + unitSize * 3;

        // Unpacking runs synchronously on the main thread before the dialog appears.
        if (isFlagEnabled(137)) {
            extractExpansionFiles();
        }

        if (!configStrings[107].equals("0")) {
            try {
                // A missing font falls back to the default typeface, with an error toast.
                typeface = Typeface.createFromAsset(getAssets(), configStrings[105]);
            } catch (Throwable e) {
                typeface = Typeface.DEFAULT;
                showError("Шрифт не найден!");
            }
        }

        prefs = getSharedPreferences("prefD", MODE_PRIVATE);

        // Once "remove" is set, each launch uses up one "count1" (default config 133) and shows
        // info 135. With 133 = 2, the message appears on two launches, then never again.
        if (prefs.getInt("remove", 0) == 0) {
            showDialog();
        } else {
            if (isFlagEnabled(131)) {
                int count1 = prefs.getInt("count1", getConfigInt(133));

                if (count1 != 0) {
                    savePref("count1", count1 - 1);
                    showInfo(configStrings[135]);
                }
            }

            startNextActivity();
        }
    }
}
