/*
 * Robolectric tests for importing and exporting sound archives: a .wna file is a zip holding a
 * scene plist, WND audio and a picture. The tests cover opening singles and mixes, warning and
 * error dialogs, batch import, resolving a mix's missing sounds, export and sharing by mail and
 * message, staging a scene for the market app, and scene images loaded through Picasso. Fixtures
 * are built in memory by wnd, sound, scene and archive and written to a TemporaryFolder. They
 * reach the app as ACTION_VIEW intents sent to the resumed SleepActivity through newIntent.
 * Imports finish asynchronously, so each step waits on engine state or on the text of the latest
 * AlertDialog before it goes on.
 */
package com.zenvira.whitenoise.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zenvira.AppTest;
import com.zenvira.whitenoise.app.SleepActivity;
import com.zenvira.whitenoise.common.SoundScene;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private WhiteNoiseEngine engine;
    private org.robolectric.android.controller.ActivityController<SleepActivity> main;
    private SleepActivity activity;

    @Before
    public void setUp() {
        // Storage is mounted, the shared folder exists and permissions are granted before the
        // engine and the activity exist, so both start with writable external storage.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // made by Log.init at start on a device whose storage is mounted
        new File(com.zenvira.library.utils.Utils.getPreferredDataDirWithFile(app, "shared", null)).mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Synchronous init must be set before sharedInstance so the stock scenes are loaded when
        // setUp returns.
        WhiteNoiseEngine.setInitInBackground(false);
        engine = WhiteNoiseEngine.sharedInstance(app);
        // The controller is kept so open can send new intents to the same resumed activity.
        main = Robolectric.buildActivity(SleepActivity.class).setup();
        activity = main.get();
    }

    @After
    public void tearDown() {
        engine.destroy();
    }

    /** A user-import WND file holding a short PCM sound. */
    static byte[] wnd(int version) {
        // The header is the 4 magic bytes plus nine little-endian ints, 4 + 36 = 40 bytes,
        // followed by 4000 PCM bytes that allocate leaves zero. Only the first int after the magic
        // varies, taken from version.
        int pcm = 4000;
        ByteBuffer b = ByteBuffer.allocate(40 + pcm).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'W', 'N', 'D', 0}).putInt(version).putInt(1).putInt(1);
        b.putInt(22050).putInt(1).putInt(1).putInt(40).putInt(pcm).putInt(pcm);
        return b.array();
    }

    /**
     * The filename is the lowercased name, so "Brook" gives "brook", which matches the entry names
     * that single puts in the archive.
     */
    static String sound(String uid, String name) {
        return "<dict><key>uid</key><string>" + uid + "</string><key>label</key><string>" + name
                + "</string><key>title</key><string>" + name + "</string><key>filename</key><string>"
                + name.toLowerCase() + "</string></dict>";
    }

    /**
     * single passes contentType 0 and mix passes 1. extra is raw plist text spliced in before the
     * sounds array, which lets mix add its own uid and label.
     */
    static byte[] scene(int contentType, int version, String extra, String... sounds) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>contentType</key><integer>"
                + contentType + "</integer><key>version</key><integer>" + version + "</integer>" + extra
                + "<key>sounds</key><array>" + String.join("", sounds) + "</array></dict></plist>").getBytes();
    }

    /** A .wna archive: a zip of the scene plist, audio and pictures. */
    File archive(String name, Object... entries) throws Exception {
        // Entries alternate between a name and its bytes; an odd count fails on entries[i + 1]
        // with ArrayIndexOutOfBoundsException.
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        return file;
    }

    File single(String name, int version) throws Exception {
        String file = name.toLowerCase();
        byte[] photo;
        try (java.io.InputStream in = app.getAssets().open("sounds/ocean.jpg")) {
            photo = in.readAllBytes();
        }
        // For "Brook" this gives Brook.wna holding brook.plist (uid "brook-uid"), brook.wnd and
        // brook.jpg, the picture being the ocean.jpg asset.
        return archive(name + ".wna", file + ".plist", scene(0, version, "", sound(file + "-uid", name)),
                file + ".wnd", wnd(1), file + ".jpg", photo);
    }

    /** A mix of the stock Rain and a Creek sound that is not installed. */
    File mix() throws Exception {
        // The first sound's uid is one the tests treat as the stock Rain. "creek-uid" is not
        // installed, which triggers the missing-sounds warning.
        return archive("Calm.wna", "calm.plist", scene(1, 1, "<key>uid</key><string>calm-uid</string><key>label</key><string>Calm</string>",
                sound("2f1c6a52-0001-4d1e-9a11-000000000001", "Rain"), sound("creek-uid", "Creek")));
    }

    /**
     * Opening a single starts playback, so playback is stopped before the scene is returned.
     */
    private SoundScene installSingle(String name) throws Exception {
        open(single(name, 1));
        waitFor(() -> engine.findSoundSceneWithId(name.toLowerCase() + "-uid") != null);
        engine.stopSound();
        return engine.findSoundSceneWithId(name.toLowerCase() + "-uid");
    }

    private void click(AlertDialog dialog, int which) {
        // Idling after the click runs whatever the button's listener posted to the main looper.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(File wna) {
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(wna)));
    }

    private AlertDialog dialogWith(String text) {
        // Waits until the newest dialog is showing and its message contains text. The assert then
        // fails with the actual message if the wait gave up.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()), String.valueOf(shadowOf(dialog).getMessage()).contains(text));
        return dialog;
    }

    @Test
    public void openingASingleInstallsAndPlaysIt() throws Exception {
        // A single opened this way must be installed into the singles list, become the active
        // scene, play, and be recorded as installed under its archive file name.
        open(single("Brook", 1));
        waitFor(() -> engine.findSoundSceneWithId("brook-uid") != null && engine.isPlaying());
        SoundScene brook = engine.findSoundSceneWithId("brook-uid");
        assertTrue(engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_SINGLES).contains(brook));
        assertEquals(brook, engine.getActiveScene());
        assertTrue(engine.isPlaying());
        assertTrue(WhiteNoiseShare.isFileInstalled(app, "Brook.wna"));
    }

    @Test
    public void mixWarningsAndImportErrors() throws Exception {
        // Confirming the missing-sounds warning still imports the mix into the mixes list.
        open(mix());
        AlertDialog missing = dialogWith("needs sounds that are not installed");
        click(missing, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> engine.findSoundSceneWithId("calm-uid") != null);
        assertTrue(engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_MIXES).contains(engine.findSoundSceneWithId("calm-uid")));

        // A second import of the same mix warns again and then reports that it already exists.
        // Confirming must still leave just one "calm-uid" entry.
        open(mix());
        click(dialogWith("needs sounds that are not installed"), DialogInterface.BUTTON_POSITIVE);
        click(dialogWith("already exists"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_MIXES).stream().filter(m -> m.getUUID().equals("calm-uid")).count());

        // A scene with version 3 is refused as too new. An archive with only a plist and no audio
        // or picture is refused as invalid and is not installed.
        open(single("Future", 3));
        dialogWith("needs a newer version");
        open(archive("Broken.wna", "broken.plist", scene(0, 1, "", sound("broken-uid", "Broken"))));
        dialogWith("not a valid sound or mix");
        assertEquals(null, engine.findSoundSceneWithId("broken-uid"));
    }

    @Test
    public void batchImportCountsFailuresAndMissingSoundsResolve() throws Exception {
        // Two files go into Download: a valid single and an archive holding only bad.txt. The
        // summary must count 1 of 2 imported.
        File downloads = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        java.nio.file.Files.copy(single("Fern", 1).toPath(), new File(downloads, "Fern.wna").toPath());
        java.nio.file.Files.copy(archive("Bad.wna", "bad.txt", new byte[]{1}).toPath(), new File(downloads, "Bad.wna").toPath());
        activity.askImportBatch(WhiteNoiseShare.getImportAbsoluteFileList(app));
        click(dialogWith("Import 2 files?"), DialogInterface.BUTTON_POSITIVE);
        dialogWith("1 of 2 files were imported.");
        assertNotNull(engine.findSoundSceneWithId("fern-uid"));

        // the mix's missing Creek is found as an archive in the app's folder, and listed once
        open(mix());
        click(dialogWith("needs sounds that are not installed"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> engine.findSoundSceneWithId("calm-uid") != null);
        // Creek's archive is placed in the public data folder only after the mix is in. The mix is
        // then made active so resolveMissingSounds works on it.
        File appFolder = new File(com.zenvira.library.utils.Utils.getPublicDataDir(app));
        appFolder.mkdirs();
        java.nio.file.Files.copy(single("Creek", 1).toPath(), new File(appFolder, "Creek.wna").toPath());
        engine.setActiveList(WhiteNoiseEngine.SOUNDLIST_MIXES);
        engine.setActiveIndex(engine.findIndexForScene(engine.findSoundSceneWithId("calm-uid"), WhiteNoiseEngine.SOUNDLIST_MIXES));
        activity.resolveMissingSounds();
        click(dialogWith("The mix needs sounds"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> engine.findSoundSceneWithId("creek-uid") != null && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // every archive imported (each listed once), so no summary is shown
        assertFalse(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("files were imported"));
        // After resolving, the active mix has no missing sounds left.
        assertEquals(0, SoundInfoUtils.findMissingSoundsInScene(app, engine.getActiveScene()).size());
    }

    @Test
    public void exportImportsBackAndSharesByMailAndMessage() throws Exception {
        SoundScene brook = installSingle("Brook");
        // With false the scene is exported to the public data folder under createShareName. The
        // wait ends once the file has content and the progress dialog has closed.
        WhiteNoiseShare.performExportSoundScene(activity, brook, false);
        File exported = new File(com.zenvira.library.utils.Utils.getPublicDataDir(app), WhiteNoiseShare.createShareName(brook, ".wna"));
        waitFor(() -> exported.length() > 0 && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(exported.length() > 0);
        // Removing the scene and importing a copy of the export proves the archive round-trips
        // with its uid and title.
        engine.removeScene(brook, true);
        assertEquals(null, engine.findSoundSceneWithId("brook-uid"));
        File copy = new File(folder.getRoot(), "Copy.wna");
        java.nio.file.Files.copy(exported.toPath(), copy.toPath());
        open(copy);
        waitFor(() -> engine.findSoundSceneWithId("brook-uid") != null);
        SoundScene back = engine.findSoundSceneWithId("brook-uid");
        assertEquals("Brook", back.getTitle());

        // With true the export is attached to a chooser wrapping ACTION_SEND, whose stream is
        // served by the app's FileProvider authority.
        WhiteNoiseShare.performExportSoundScene(activity, back, true);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zenvira.whitenoise.app.fileprovider", attached.getAuthority());
        assertTrue(attached.getPath().endsWith(".wna"));

        // The message share carries the title in its text and attaches an image stream.
        WhiteNoiseShare.performShareMessage(activity, back, true);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Brook"));
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareToMarketChecksThenStagesTheScene() throws Exception {
        SoundScene brook = installSingle("Brook");
        String action = app.getString(com.zenvira.whitenoise.library.R.string.share_to_market);
        // The first attempt only shows a toast. After the Remote Config default "share_disabled"
        // is set to "false", the next attempt asks for the market app to be installed.
        WhiteNoiseShare.performShareAction(activity, action, brook);
        assertEquals("Uploading to the market is not available.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaults(java.util.Map.of("share_disabled", "false"));
        WhiteNoiseShare.performShareAction(activity, action, brook);
        dialogWith("Install the market app");

        // The fake market package gets version code 19 and a launcher activity. The third attempt
        // stages dot-prefixed plist, jpg and wnd copies named by uid, then starts the market app
        // with the uid in the "share" extra.
        android.content.pm.PackageInfo market = new android.content.pm.PackageInfo();
        market.packageName = com.zenvira.library.utils.Utils.getMarketPackageName();
        market.versionCode = 19;
        shadowOf(app.getPackageManager()).installPackage(market);
        android.content.ComponentName marketMain = new android.content.ComponentName(market.packageName, market.packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(marketMain);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(marketMain, launcher);
        WhiteNoiseShare.performShareAction(activity, action, brook);

        File staged = new File(com.zenvira.library.utils.Utils.getSharedDirWithFile("brook-uid", null));
        assertTrue(new File(staged, ".brook-uid.plist").exists());
        assertTrue(new File(staged, ".brook-uid.jpg").exists());
        assertTrue(new File(staged, ".brook-uid.wnd").exists());
        Intent handed = shadowOf(app).getNextStartedActivity();
        assertEquals(market.packageName, handed.getComponent().getPackageName());
        assertEquals("brook-uid", handed.getStringExtra("share"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void sceneImagesLoadThroughPicassoAtTheirSize() throws Exception {
        SoundScene rain = engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_SINGLES).get(0);
        android.graphics.Bitmap[] loaded = new android.graphics.Bitmap[2];
        // Picasso's get() loads synchronously and may not run on the main thread, so the loads run
        // on their own thread, which the test waits up to 10 s for.
        Thread loader = new Thread(() -> {
            try {
                // "s=40" asks for a square thumbnail 40 dp on a side, which must equal
                // getPixelsForDensity(app, 40) in pixels.
                loaded[0] = com.squareup.picasso.Picasso.get().load("whitenoise://thumb/" + rain.getUUID() + "?s=40&rounded=0").get();
                loaded[1] = com.squareup.picasso.Picasso.get().load("whitenoise://image/" + rain.getUUID() + "?vw=30&vh=50").get();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        loader.start();
        loader.join(10000);
        int size = (int) com.zenvira.library.utils.Utils.getPixelsForDensity(app, 40);
        assertEquals(size, loaded[0].getWidth());
        assertEquals(size, loaded[0].getHeight());
        // the picture is made at the screen's photo size (320x480 at 160 dpi), sampled towards the view
        assertEquals(320, loaded[1].getWidth());
        assertEquals(480, loaded[1].getHeight());

        // CircleTransformation crops a 320x480 picture to a 320 square. The corner pixel must be
        // transparent and the centre pixel opaque.
        android.graphics.Bitmap circle = new com.zenvira.whitenoise.library.helpers.CircleTransformation()
                .transform(loaded[1].copy(android.graphics.Bitmap.Config.ARGB_8888, false));
        assertEquals(320, circle.getWidth());
        assertEquals(320, circle.getHeight());
        assertEquals(0, android.graphics.Color.alpha(circle.getPixel(0, 0)));
        assertEquals(255, android.graphics.Color.alpha(circle.getPixel(160, 160)));
    }
}
