/*
 * Drives StartupActivity under Robolectric against the built apk: each test rewrites chosen fields
 * of the apk's ;;-separated assets/tm, adds the result as a later asset path, launches the
 * activity and inspects the latest dialog, the toasts and the started intents. launch(changes)
 * always starts from the shipped tm, while launch() with no arguments reuses whatever tm was added
 * last, so one configuration can drive several launches in a row. Launches and clicks idle the
 * main looper so that posted work has run before anything is asserted. Around every test,
 * System.exit is turned into a SecurityException so that an exit can be asserted.
 */
package com.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The shipped tm with the values at the given indices changed: index, value, index, value... */
    private String tm(String... changes) throws Exception {
        // The fields are read from the apk on every call, so changes never pile up across calls.
        String[] fields;
        try (ZipFile apk = new ZipFile("target/startup.apk")) {
            fields = new String(apk.getInputStream(apk.getEntry("assets/tm")).readAllBytes(), StandardCharsets.UTF_8).split(";;");
        }
        for (int i = 0; i < changes.length; i += 2) {
            // Changes must come as index/value pairs: an odd count, a non-numeric index or an
            // index past the last field throws.
            fields[Integer.parseInt(changes[i])] = changes[i + 1];
        }
        return String.join(";;", fields);
    }

    /** Adds the files as assets in a zip of their own; an asset path added later wins over the apk's. */
    private void addAssets(Map<String, byte[]> files) throws Exception {
        // Each call adds one more zip, so assets from earlier calls stay visible unless a later
        // zip repeats their path.
        File zip = Files.createTempFile("assets", ".zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry("assets/" + file.getKey()));
                out.write(file.getValue());
            }
        }
        app.getAssets().addAssetPath(zip.getPath());
    }

    /**
     * A call with no arguments resolves to the no-argument overload below, so the shipped tm is
     * re-added only when at least one change is given.
     */
    private StartupActivity launch(String... changes) throws Exception {
        addAssets(Map.of("tm", tm(changes).getBytes(StandardCharsets.UTF_8)));
        return launch();
    }

    private StartupActivity launch() {
        // setup() creates, starts and resumes the activity and makes it visible; idling afterwards
        // runs the work it posted to the main thread.
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Dialog dialog() {
        // Returns the most recent dialog of the whole test, so after a launch that shows none it
        // is still the earlier one; the tests use assertSame on it to prove that no new dialog
        // appeared.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(int id) {
        dialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> dialogTexts() {
        return texts(dialog().getWindow().getDecorView(), new ArrayList<>());
    }

    private static List<String> texts(View v, List<String> out) {
        // Walks depth-first in child order; isShown drops views that are hidden themselves or
        // through a parent, so a GONE button's label is left out of the list.
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The message view exists only because ToastViewShadow adds it; toasts come back in
            // the order they were shown.
            out.add(((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString());
        }
        return out;
    }

    private String startedAction() {
        // Pops the next recorded start, so each call consumes one intent; null means nothing more
        // was started.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getAction();
    }

    private static void assertExits(Runnable r) {
        try {
            r.run();
            fail("the app did not exit");
        } catch (SecurityException e) {
            // Only an exit with status 0 counts; any other status fails here, and a runnable that
            // returns normally fails above.
            assertEquals("exit 0", e.getMessage());
        }
    }

    /** System.exit would end the test's JVM: it throws instead. */
    @Before
    public void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
    }

    @After
    public void noSecurityManager() {
        System.setSecurityManager(null);
    }

    @Test
    public void launch_readsPlainOrBase64Config_setsFullscreen_sizesImageFromScreen() throws Exception {
        StartupActivity activity = launch();
        List<String> plain = dialogTexts();
        assertEquals(Arrays.asList("Welcome", "Thank you for playing! Read the rules before you start.", "EXIT", "INFO", "PLAY"), plain);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Smaller side 320: margin 11, maxIsize 95, resIsize 31, unitSize 7, image 93 + 95 + 7.
        assertEquals(195, dialog().findViewById(84).getLayoutParams().width);

        // Base64 flag 0 is DEFAULT, which wraps long output into lines, so the activity has to
        // read an encoded config that contains line breaks; field 1 set to 0 is matched by the
        // clear fullscreen flag below.
        addAssets(Map.of("tm", Base64.encode(tm("1", "0").getBytes(StandardCharsets.UTF_8), 0)));
        activity = launch();
        // The same texts show that the encoded form yields the same dialog as the plain one.
        assertEquals(plain, dialogTexts());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void dialog_hidesButtonsByFlag_ordersBodyAndImage_shrinksTextOnSmallScreens() throws Exception {
        // The second launch in this test starts again from the shipped tm, so these three changes
        // no longer apply there.
        launch("63", "8", "9", "<b>Hi</b>", "21", "1");
        View exit = dialog().findViewById(81);
        assertEquals(View.GONE, exit.getVisibility());
        assertFalse(exit.isClickable());
        List<String> texts = dialogTexts();
        // Element 1 is skipped; the markup in field 9 leaves only Hi in the text, and the hidden
        // EXIT label is absent.
        assertEquals(Arrays.asList("Hi", "INFO", "PLAY"), Arrays.asList(texts.get(0), texts.get(2), texts.get(3)));
        ViewGroup content = (ViewGroup) dialog().findViewById(84).getParent();
        // With these changes the view with id 84 comes first and the text after it; the second
        // launch reverses that order.
        assertEquals(84, content.getChildAt(0).getId());
        assertEquals(15f, ((TextView) content.getChildAt(1)).getTextSize(), 0.01f);
        assertNotSame(Typeface.DEFAULT_BOLD, ((TextView) dialog().findViewById(82)).getTypeface());

        launch("53", "1", "107", "0");
        assertSame(Typeface.DEFAULT_BOLD, ((TextView) dialog().findViewById(82)).getTypeface());
        content = (ViewGroup) dialog().findViewById(84).getParent();
        assertTrue(content.getChildAt(0) instanceof TextView);
        assertEquals(84, content.getChildAt(1).getId());
    }

    @Test
    public void infoAndLink_showTheInfoToastAsOftenAsConfigured_thenOpenTheUrl() throws Exception {
        // The value 3 at field 117 gives three identical toasts from one click, after which the
        // link opens.
        launch("117", "3");
        click(82);
        assertEquals(Arrays.asList("Version 1.0", "Version 1.0", "Version 1.0"), toasts());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/about", view.getDataString());
    }

    @Test
    public void continue_startsTheGameThroughStartApp() throws Exception {
        StartupActivity activity = launch();
        click(83);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.d.StartApp", next.getAction());
        // resolveActivity looks the action up in the manifest, which maps com.d.StartApp to
        // GameActivity.
        assertEquals(GameActivity.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exit_onAButtonExits_onTheImageDoesNothing() throws Exception {
        launch("47", "0");
        // A click on view 84 must leave the dialog showing.
        click(84);
        assertTrue(dialog().isShowing());
        assertExits(() -> click(81));
    }

    @Test
    public void removal_byAction4_thenMessageOnAsManyLaunchesAsConfigured_andTheGameStarts() throws Exception {
        // The loop's launch() calls reuse this tm, so all three later launches run the same
        // configuration: none shows a new dialog, each finishes and hands over to com.d.StartApp,
        // yet only two toast, matching the 2 at field 133.
        launch("71", "4", "131", "1", "133", "2", "135", "Loading");
        click(81);
        Dialog removed = dialog();
        for (int i = 0; i < 3; i++) {
            StartupActivity activity = launch();
            assertSame(removed, dialog());
            assertTrue(activity.isFinishing());
            assertEquals("com.d.StartApp", startedAction());
        }
        assertEquals(Arrays.asList("Loading", "Loading"), toasts());
    }

    @Test
    public void counter_countsDownOnTheCountedView_andRemovesTheDialogAtOne() throws Exception {
        // Field 121 names view 84 as the counted one and field 123 starts the count at 2; the
        // click on 82 in between must not count, since the next launch still shows 1.
        launch("121", "84", "123", "2", "47", "0");
        assertTrue(dialogTexts().contains("Clicks left: 2"));
        click(84);
        click(82);
        launch();
        assertTrue(dialogTexts().contains("Clicks left: 1"));
        click(84);
        Dialog last = dialog();
        // At 1, a counted click removes the dialog, so this launch shows no new one and finishes.
        StartupActivity activity = launch();
        assertSame(last, dialog());
        assertTrue(activity.isFinishing());
    }

    /**
     * Each entry holds "new " plus its name, so a file that still reads old proves it was not
     * overwritten.
     */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("new " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void expansion_unzipsIntoThreeFolders_keepsExistingFiles_cleansAroundObb() throws Exception {
        ShadowEnvironment.addExternalDir("obbvolume");
        // data.zip must land in the parent of filesDir, external.zip in the parent of the external
        // files dir and obb.zip in the obb dir, as the asserts below check.
        File data = new File(app.getFilesDir().getParent());
        File external = app.getExternalFilesDir(null).getParentFile();
        File obb = app.getObbDir();
        // kept.txt must survive although data.zip carries one, and stale.txt must be gone once
        // obb.zip is unpacked.
        Files.write(new File(data, "kept.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(obb, "stale.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));

        Map<String, byte[]> assets = new LinkedHashMap<>();
        assets.put("tm", tm("137", "1").getBytes(StandardCharsets.UTF_8));
        assets.put("expansion/data.zip", zip("kept.txt", "dir/a.txt"));
        assets.put("expansion/external.zip", zip("b.txt"));
        assets.put("expansion/obb.zip", zip("main.obb"));
        addAssets(assets);
        launch();

        assertEquals("old", new String(Files.readAllBytes(new File(data, "kept.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(data, "dir/a.txt").isFile());
        assertTrue(new File(external, "b.txt").isFile());
        assertTrue(new File(obb, "main.obb").isFile());
        assertFalse(new File(obb, "stale.txt").exists());
        // An empty list shows that a successful unpack raises no toast.
        assertEquals(Arrays.asList(), toasts());
    }

    @Test
    public void expansion_showsTheErrorForABrokenArchive() throws Exception {
        byte[] whole = zip("a.txt");
        addAssets(Map.of("tm", tm("137", "1").getBytes(StandardCharsets.UTF_8),
                "expansion/data.zip", Arrays.copyOf(whole, 40)));
        launch();
        assertEquals(Arrays.asList("Распаковка не удалась!"), toasts());
    }

    @Test
    public void integrityCheck_passesOnTheRightSize_elseFinishesOrThrows() throws Exception {
        long size;
        try (ZipFile apk = new ZipFile("target/startup.apk")) {
            // getSize is the uncompressed size of the manifest entry in the built apk; the check
            // passes only when field 151 holds exactly this number.
            size = apk.getEntry("AndroidManifest.xml").getSize();
        }
        launch("147", "1", "151", String.valueOf(size));
        click(83);
        assertEquals("com.d.StartApp", startedAction());

        StartupActivity activity = launch("147", "1", "151", String.valueOf(size + 1));
        click(83);
        assertNull(startedAction());
        assertTrue(activity.isFinishing());

        // With fields 151 and 153 both at 1, the ArithmeticException comes out of the click
        // itself, and nothing is started.
        launch("147", "1", "151", "1", "153", "1");
        try {
            click(83);
            fail("no exception");
        } catch (ArithmeticException expected) {
        }
        assertNull(startedAction());
    }

    @Test
    public void backAndCancel_exitTheApp() throws Exception {
        StartupActivity activity = launch();
        assertExits(activity::onBackPressed);
        launch();
        assertExits(() -> {
            // Dialog.cancel delivers its cancel message through a handler, so the idle is needed
            // for the exit to happen.
            dialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    @Test
    public void errors_showRedToasts_forMissingImageFontAndUnopenableLink() throws Exception {
        launch("41", "missing.png", "105", "missing.ttf");
        // From here on, Robolectric throws ActivityNotFoundException when no activity matches a
        // started intent, so the link in the next launch cannot be opened.
        shadowOf(app).checkActivities(true);
        launch("85", "2");
        click(82);
        // Toasts from both launches accumulate in order: the font and image errors from the first,
        // the link error from the second.
        assertEquals(Arrays.asList("Шрифт не найден!", "Картинка не найдена!", "Ошибка чтения ссылки!"), toasts());
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // Each error toast's view background must be a ColorDrawable of opaque red.
            assertEquals(0xffff0000, ((ColorDrawable) toast.getView().getBackground()).getColor());
        }
    }
}
