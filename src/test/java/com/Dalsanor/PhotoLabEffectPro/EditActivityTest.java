/*
 * Runs EditActivity against a local StyleServer over HTTP. startApp resets the AppConfig
 * singleton, lets MainScreen build it, puts a one-colour 60 x 40 photo into it and starts the
 * server on a free port; stopServer shuts the server after each test. openEditor points an editor
 * at a given server. waitFor advances the main looper while real time passes, so background
 * requests can finish. The tests cover applying, blending and failing effects, server errors and
 * retries, the rewarded-video unlock, offline use, saving with its dialog, and VideoScreen on its
 * own.
 */
package com.Dalsanor.PhotoLabEffectPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StyleServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {

    /**
     * Every photo pixel has this colour, so any sampled pixel can be compared with
     * StyleServer.filter of it.
     */
    static final int PHOTO = Color.rgb(200, 60, 40);
    HttpServer server;
    AppConfig config;

    @Before
    public void startApp() throws IOException {
        AppConfig.instance = null;
        // MainScreen's setup prepares the AppConfig singleton, including its lock flags, before
        // the test changes it.
        Robolectric.buildActivity(MainScreen.class).setup();
        config = AppConfig.getInstance();
        // Presets the cached config to the loopback address; the busy server below is bound there
        // too.
        config.cachedConfig = "127.0.0.1";
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO);
        config.bitmap = photo;
        // Port 0 lets the system choose a free port, and openEditor reads the real one back from
        // the server's address.
        server = StyleServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    EditActivity openEditor(HttpServer styleServer) {
        EditActivity editor = Robolectric.buildActivity(EditActivity.class).setup().get();
        // The editor is built first and then redirected, so these fields must be set before any
        // effect is tapped.
        editor.serverPort = styleServer.getAddress().getPort();
        editor.minDelayMillis = 0;
        return editor;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 100 rounds. Each moves the looper clock 100 ms and sleeps 20 ms so worker
        // threads can deliver results; after about 10 s of looper time the final assertTrue fails
        // the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static int shownPixel(EditActivity editor) {
        // (30, 20) is the centre of the 60 x 40 photo.
        return ((BitmapDrawable) editor.editedImage.getDrawable()).getBitmap().getPixel(30, 20);
    }

    static void assertColour(int expected, int actual) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        // Checks blue (shift 0), green (8) and red (16) to within 8 each and ignores alpha, which
        // allows for JPEG loss and rounding in blends.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(message, Math.abs((expected >> shift & 255) - (actual >> shift & 255)) <= 8);
        }
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both the mobile and the Wi-Fi network info is how these tests make the app see
        // no connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    EditActivity applyFirstEffect() throws InterruptedException {
        EditActivity editor = openEditor(server);
        editor.styleImages[0].performClick();
        // The wait dialog must already be showing right after the click, before the server has
        // answered.
        assertTrue("wait dialog", editor.nativeDialog.isShowing());
        waitFor(() -> editor.styleBitmaps[0] != null);
        return editor;
    }

    @Test
    public void anUnlockedEffectShowsThePictureTheServerComputedFromThePhoto() throws Exception {
        EditActivity editor = applyFirstEffect();
        assertColour(StyleServer.filter(PHOTO, 58), shownPixel(editor)); // effect 0 is style58
        // Once the picture arrives, the wait dialog is gone, the blend bar is visible, and save is
        // enabled at full opacity.
        assertFalse(editor.nativeDialog.isShowing());
        assertEquals(View.VISIBLE, editor.alphaSeekBar.getVisibility());
        assertTrue(editor.saveButton.isEnabled());
        assertEquals(1f, editor.saveButton.getAlpha(), 0f);
    }

    @Test
    public void theSeekBarBlendsOriginalAndEffectAndAFailedNextEffectLeavesTheBlendToSave() throws Exception {
        EditActivity editor = applyFirstEffect();
        int effect = StyleServer.filter(PHOTO, 58);
        // At 50 the test expects each channel to be the plain average of photo and effect, e.g.
        // red = (200 + red of effect) / 2.
        editor.alphaSeekBar.setProgress(50);
        int half = Color.rgb((Color.red(PHOTO) + Color.red(effect)) / 2,
                (Color.green(PHOTO) + Color.green(effect)) / 2, (Color.blue(PHOTO) + Color.blue(effect)) / 2);
        assertColour(half, shownPixel(editor));

        // Binding and then closing a socket yields a port where nothing listens, so the next
        // effect's request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            editor.serverPort = closed.getLocalPort();
        }
        editor.styleImages[1].performClick();
        // The failed request still closes the wait dialog. The save below must then write the
        // earlier blend, not a failed effect.
        waitFor(() -> !editor.nativeDialog.isShowing());
        editor.saveButton.performClick();
        assertColour(half, BitmapFactory.decodeFile(editor.savedPath).getPixel(30, 20));
    }

    @Test
    public void serverErrorsGiveTheBusyDialogOrFiveRetriesAndTheBusyToast() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        int[] status = {404};
        // A loopback server that counts requests and answers each one with the status in status[0]
        // and a body that is not a picture.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "no picture".getBytes();
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        try {
            EditActivity editor = openEditor(busy);
            editor.styleImages[0].performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Servers are too busy, please try again later.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // A 404 gives the busy dialog after a single request, with no retry.
            assertEquals(1, requests.get());

            status[0] = 200;
            editor.styleImages[1].performClick();
            waitFor(() -> "Servers are too busy, please try again after a few minutes."
                    .equals(ShadowToast.getTextOfLatestToast()));
            // With status 200 but an undecodable body, six more requests are expected (the first
            // try and five retries) before the busy toast.
            assertEquals(1 + 6, requests.get());
        } finally {
            busy.stop(0);
        }
    }

    @Test
    public void aLockedEffectOpensTheVideoGateAndARewardUnlocksItForGood() {
        EditActivity editor = openEditor(server);
        // Effect 4 starts locked (MainScreenTest lists index 4 among the locked flags), so the tap
        // starts VideoScreen for a result with request code 701 instead of requesting the effect.
        editor.styleImages[4].performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(VideoScreen.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(701, started.requestCode);

        // A RESULT_OK reply unlocks the effect: its lock icon goes and its flag becomes "0".
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, editor.lockIcons[4].getVisibility());
        assertEquals("0", config.flags[4]);

        ActivityController<EditActivity> rotated = Robolectric.buildActivity(EditActivity.class).setup();
        rotated.get().styleImages[9].performClick();
        // The result reaches the recreated activity, so the tapped index must survive recreate for
        // effect 9 to be unlocked.
        rotated.recreate().get().onActivityResult(701, Activity.RESULT_OK, null);
        assertEquals("the chosen effect outlives a rotation", "0", config.flags[9]);

        // Rebuilding the singleton through MainScreen reads the flags back from storage, so the
        // unlock of effect 4 must have been saved.
        AppConfig.instance = null;
        Robolectric.buildActivity(MainScreen.class).setup();
        assertEquals("0", AppConfig.getInstance().flags[4]);
    }

    @Test
    public void offlineSaveAndEffectShowTheInternetMessageAndSendNothing() throws Exception {
        EditActivity editor = applyFirstEffect();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo Effect");
        // applyFirstEffect ran online. Going offline only afterwards sends the save and the next
        // effect down the offline path.
        goOffline();
        editor.saveButton.performClick();
        assertEquals(View.VISIBLE, editor.internetMessage.getVisibility());
        // Nothing is written: the Pictures/Photo Effect folder is not even created and no save
        // dialog exists.
        assertFalse(folder.exists());
        assertNull(editor.saveDialog);

        editor.styleImages[1].performClick();
        // Idling runs any work the tap posted; the effect must neither show the wait dialog nor
        // fetch a picture.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.nativeDialog.isShowing());
        assertNull(editor.styleBitmaps[1]);
    }

    @Test
    public void saveWritesThePictureAndTheSaveDialogSharesRatesAndCloses() throws Exception {
        EditActivity editor = applyFirstEffect();
        editor.saveButton.performClick();
        File saved = new File(editor.savedPath);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Photo Effect"), saved.getParentFile());
        // The expected name is photoeffect_, eight digits, an underscore, six digits, then .jpg.
        assertTrue(saved.getName(), saved.getName().matches("photoeffect_\\d{8}_\\d{6}\\.jpg"));
        Bitmap written = BitmapFactory.decodeFile(saved.getPath());
        // The saved picture keeps the photo's 60 px width and the applied effect's colour.
        assertEquals(60, written.getWidth());
        assertColour(StyleServer.filter(PHOTO, 58), written.getPixel(30, 20));

        Dialog dialog = editor.saveDialog;
        assertTrue(dialog.isShowing());
        // The title is one of five phrases, and any of them passes.
        assertTrue(Arrays.asList("Looks Awesome!", "looks Fantastic!", "Looks Fabulous!", "Looks Great!",
                "Mind Blowing Effect!").contains(editor.saveTitle.getText().toString()));

        dialog.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///" + editor.savedPath), share.getParcelableExtra(Intent.EXTRA_STREAM));

        dialog.findViewById(R.id.whatsapp_btn).performClick();
        // With that messaging app not installed under Robolectric, its button shows a toast
        // instead of starting anything.
        assertEquals("Whatsapp is not installed", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.rate_btn).performClick();
        assertEquals(Uri.parse("market://details?id=" + editor.getPackageName()),
                shadowOf(editor).getNextStartedActivity().getData());

        // Close only dismisses the dialog; home finishes the editor.
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        dialog.findViewById(R.id.home).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theVideoGateClosesPollsForAVideoAndEndsOkOnlyOnAReward() {
        VideoScreen gate = Robolectric.buildActivity(VideoScreen.class).setup().get();
        // Later ends the screen with result code 0.
        gate.findViewById(R.id.later).performClick();
        assertEquals(0, shadowOf(gate).getResultCode());
        assertTrue(gate.isFinishing());

        gate = Robolectric.buildActivity(VideoScreen.class).setup().get();
        gate.findViewById(R.id.rate).performClick();
        // After watch is tapped with no ad loaded, no toast has appeared at 5 s; by 10 s the
        // no-video toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Sorry! No video available. Please try again!", ShadowToast.getTextOfLatestToast());

        boolean[] shown = {false};
        // Replaces the rewarded ad with one that reports loaded after loadAd and records that show
        // was called.
        gate.rewardedAd = new RewardedVideoAd() {
            boolean loaded;
            @Override public void loadAd(String adUnitId, AdRequest request) { loaded = true; }
            @Override public boolean isLoaded() { return loaded; }
            @Override public void show() { shown[0] = true; }
        };
        gate.findViewById(R.id.rate).performClick();
        // Within 2 s of looper time, watch must load the ad again and show it once isLoaded is
        // true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("Watch loads the video again and shows it", shown[0]);

        goOffline();
        gate.findViewById(R.id.rate).performClick();
        // Offline, watch shows the internet toast and leaves the screen open.
        assertEquals("Please check your internet connection!", ShadowToast.getTextOfLatestToast());
        assertFalse(gate.isFinishing());

        // Only the reward callback sets RESULT_OK and finishes the screen.
        gate.rewardListener.onRewarded(null);
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
        assertTrue(gate.isFinishing());
    }
}
