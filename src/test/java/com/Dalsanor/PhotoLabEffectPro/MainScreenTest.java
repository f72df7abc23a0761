/*
 * Tests MainScreen's buttons and the lock flags it sets up in AppConfig. Each test starts from a
 * cleared singleton and a fully set-up activity kept in controller, so a test can also recreate
 * it. Started intents are read back from Robolectric's shadows instead of being launched. Camera
 * and gallery results lead to CropScreen. Store links open a market URI, or fall back to a web URL
 * when activity checks make the market intent fail.
 */
package com.Dalsanor.PhotoLabEffectPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Prefix of the web store page that links fall back to; a package name follows it.
     */
    static final String STORE = "http://play.google.com/store/apps/details?id=";
    ActivityController<MainScreen> controller;
    MainScreen home;

    @Before
    public void startHome() {
        AppConfig.instance = null;
        controller = Robolectric.buildActivity(MainScreen.class).setup();
        home = controller.get();
    }

    @Test
    public void firstStartBuildsAndSavesTheLockFlagsAndLaterStartsReadThemBack() {
        String[] flags = AppConfig.getInstance().flags;
        assertEquals(150, flags.length);
        for (int i = 0; i < flags.length; i++) {
            // Expects 150 flags. Indexes 4, 9, 14, 18, 23, 28, 34, 40 and every index from 49 on
            // are locked ("1"), 109 in all; the rest are "0".
            boolean locked = Arrays.asList(4, 9, 14, 18, 23, 28, 34, 40).contains(i) || i >= 49;
            assertEquals("flag " + i, locked ? "1" : "0", flags[i]);
        }
        // The saved lock string is Arrays.toString of the flags, e.g. "[0, 0, 0, 0, 1, ...]".
        assertEquals(Arrays.toString(flags), MainApplication.readLock());

        flags[9] = "0";
        MainApplication.saveLock(Arrays.toString(flags));
        // The flags are nulled without clearing the singleton, so the next MainScreen start must
        // read them back from the saved string, where effect 9 is now unlocked.
        AppConfig.getInstance().flags = null;
        Robolectric.buildActivity(MainScreen.class).setup();
        assertEquals(Arrays.asList(flags), Arrays.asList(AppConfig.getInstance().flags));
        assertEquals("0", AppConfig.getInstance().flags[9]);
    }

    @Test
    public void theCameraTakesAPhotoIntoANewImageEntryAndHandsItToTheCropScreen() {
        home.cameraButton.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera request uses code 200 and passes, as EXTRA_OUTPUT, a new entry under the
        // external images URI.
        assertEquals(200, camera.requestCode);
        Uri entry = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(entry.toString(), entry.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));

        // Empties the recorded started intents, so the null check below sees only what the
        // cancelled result started.
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());

        // The result carries no data, so the crop screen must receive the entry the camera was
        // given.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals(CropScreen.class.getName(), crop.getComponent().getClassName());
        assertEquals(entry, crop.getData());

        home.cameraButton.performClick();
        entry = shadowOf(home).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The result is delivered to the recreated activity, so the entry from before the rotation
        // must still be known there.
        MainScreen recreated = controller.recreate().get();
        recreated.onActivityResult(200, Activity.RESULT_OK, null);
        assertEquals("the photo's entry outlives a rotation", entry, shadowOf(recreated).getNextStartedActivity().getData());
    }

    @Test
    public void theGalleryPicksAnImageAndHandsItToTheCropScreen() {
        home.galleryButton.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals(CropScreen.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked, crop.getData());
    }

    /** Starts what a tap opens; with no store app the web page must be opened instead. */
    Uri opened(View button, boolean storeApp) {
        // With checkActivities on, starting an intent that nothing resolves throws, so a market
        // URI fails and the code must use the web link. With it off, any intent is accepted.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(!storeApp);
        button.performClick();
        return shadowOf(home).getNextStartedActivity().getData();
    }

    @Test
    public void shareRateMoreAndThePromoBannersOpenTheStoreOrItsWebPage() {
        // A browser registered for http and https lets the web fallback links resolve while
        // activity checks are on.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, web);

        home.shareButton.performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        String message = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.startsWith("Hey, I have found best Photo Lab Art Effect App."));
        // The shared text must end with a newline, then the web store link for this package.
        assertTrue(message, message.endsWith("\n" + STORE + home.getPackageName()));

        assertEquals("market://details?id=" + home.getPackageName(), opened(home.rateButton, true).toString());
        assertEquals(STORE + home.getPackageName(), opened(home.rateButton, false).toString());
        // More opens a publisher search rather than a single app's page.
        assertEquals("market://search?q=pub:Samplesoft", opened(home.moreButton, true).toString());
        assertEquals("https://play.google.com/store/search?q=pub:Samplesoft", opened(home.moreButton, false).toString());
        // The two promo banners link to other apps' store pages, one through the market scheme and
        // one through the web fallback.
        assertEquals("market://details?id=com.Samplesoft.magicphotoeffect", opened(home.valentineGifLayout, true).toString());
        assertEquals(STORE + "com.Samplesoft.monster", opened(home.valentineLetterLayout, false).toString());
    }

    @Test
    public void backShowsTheExitDialogWhoseWordsDismissExitOrRate() {
        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The rate word must have an animation attached once the dialog is open.
        assertNotNull("the rate word pulses", exit.findViewById(R.id.rate).getAnimation());

        exit.findViewById(R.id.later).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        // The later presses keep using the Dialog object from the first press, so back must show
        // that same instance again.
        home.onBackPressed();
        exit.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());

        home.onBackPressed();
        exit.findViewById(R.id.exit).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aLoadedBannerShowsTheAdBarAndANullHandlerIsIgnored() {
        assertEquals(View.GONE, home.adBar.getVisibility());
        // A loaded banner shows adBar through adHandler; the looper is idled so the handler's work
        // runs before the check.
        new AdLoadListener(home, home.adHandler).onAdLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.adBar.getVisibility());

        // A listener without a handler must not throw when an ad loads; completing without an
        // exception is the only check.
        new AdLoadListener(home, null).onAdLoaded();
    }
}
