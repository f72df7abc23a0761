/*
 * Tests AppConfig on its own under Robolectric: screen-size scaling, the store links for each
 * store type, the interstitial cooldown timed on the main looper, and how getConfig keeps a
 * decoded config. Each test works on the fresh config field or on a subclass of AppConfig. The
 * cooldown test advances the looper clock, so its idle durations set the timing it checks.
 */
package com.Dalsanor.PhotoLabEffectPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    AppConfig config = new AppConfig();

    @Test
    public void sizesScaleAgainstA720x1280Design() {
        config.screenWidth = 1080;
        config.screenHeight = 1920;
        // 1080 * 100 / 720 = 150 and 1920 * 100 / 1280 = 150, so both axes scale by 1.5 against
        // the design size.
        assertEquals(150, config.scaleWidth(100));
        assertEquals(150, config.scaleHeight(100));
        config.screenWidth = 320;
        assertEquals(44, config.scaleWidth(100)); // 32000 / 720, truncated
    }

    @Test
    public void storeLinksFollowTheStoreType() {
        // Rows are indexed by storeType. Column 0 is the expected deep link and column 1 the web
        // link; type 3 expects empty strings for both.
        String[][] links = {
                {"market://details?id=", "http://play.google.com/store/apps/details?id="},
                {"amzn://apps/android?p=", "http://www.amazon.com/gp/mas/dl/android?p="},
                {"samsungapps://ProductDetail/", "http://www.samsungapps.com/appquery/appDetail.as?appId="},
                {"", ""}};
        for (int type = 0; type < links.length; type++) {
            config.storeType = type;
            assertEquals(links[type][0], config.getStoreDeepLink());
            assertEquals(links[type][1], config.getStoreWebLink());
        }
    }

    @Test
    public void noInterstitialIsLoadedForTwentySecondsAfterTheCooldownStarts() {
        Context context = RuntimeEnvironment.getApplication();
        config.startCooldown();
        // 19.9 s of looper time is just short of the 20 s cooldown, so none of the 32 calls may
        // create an interstitial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19900));
        for (int i = 0; i < 32; i++) config.showInterstitial(context, true);
        assertNull(config.adMobInterstitial);

        // Another 200 ms makes 20.1 s. Up to 64 calls are allowed, so the test does not depend on
        // which call performs the load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = 0; i < 64 && config.adMobInterstitial == null; i++) config.showInterstitial(context, true);
        assertTrue("loads once the 20 s are over", config.adMobInterstitial != null);
        assertFalse("and starts a new cooldown", config.interstitialReady);
    }

    @Test
    public void anUndecodableConfigGivesEmptyAndIsTriedAgainWhileADecodedOneIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        final String[] decoded = {""};
        final int[] tries = {0};
        // Counts decryptConfig calls. It returns decoded[0] once that is set and uses the real
        // decryption while it is empty.
        AppConfig counting = new AppConfig() {
            @Override
            public String decryptConfig(String data) {
                tries[0]++;
                return decoded[0].isEmpty() ? super.decryptConfig(data) : decoded[0];
            }
        };
        counting.configAssetName = "array.json";
        assertEquals("", counting.getConfig(context));
        assertEquals("", counting.getConfig(context));
        // Two calls give two tries: an empty result is not kept, so each getConfig decrypts again.
        assertEquals(2, tries[0]);

        decoded[0] = "127.0.0.1";
        assertEquals("127.0.0.1", counting.getConfig(context));
        assertEquals("127.0.0.1", counting.getConfig(context));
        // Two more calls add only one try: the first non-empty result is kept, and the second call
        // reuses it.
        assertEquals(3, tries[0]);
    }
}
