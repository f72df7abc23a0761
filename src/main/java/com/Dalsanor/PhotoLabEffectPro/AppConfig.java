/*
 * Holds app-wide state in one lazily created shared instance: the screen size used to scale
 * 720×1280 design dimensions, the current bitmap, text settings, URI and string lists, store link
 * prefixes, and an encrypted configuration read from assets. Interstitial ads are rate-limited by
 * a shared interstitialReady flag. Showing or loading an ad starts a 20-second CountDownTimer that
 * clears the flag, and only that timer's finish sets it again. getConfig reads the asset named by
 * configAssetName, decrypts it with AESHelper using that same name as the key, and caches a
 * non-empty result.
 */
package com.Dalsanor.PhotoLabEffectPro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import service.AESHelper;

public class AppConfig {

    /**
     * The defaults equal the 720×1280 design base, so scaleWidth and scaleHeight return their
     * input unchanged until a real screen size is stored here.
     */
    public int screenWidth = 720;
    public int screenHeight = 1280;
    public static AppConfig instance = null;

    // 설정 에셋 이름 (복호화 키로도 사용됨)
    public String configAssetName = "";
    public final String appName = "Photo Effect";

    // 홍보 앱 (패키지, 이름)
    public String featuredPackage, featuredName;

    // 스타일 서버 경로: /<pathPrefix>/<styleId>/<pathSuffix>
    public String pathPrefix = "effects";
    public String pathSuffix = "render";

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Scales a width given for a 720-wide design, truncated by integer division. With screenWidth
     * 720 it returns the input unchanged; with 1080, 100 becomes 150.
     */
    public int scaleWidth(int currentWidth) {
        // Multiplying before dividing keeps precision. With screenWidth 1080 and input 5,
        // 1080*5/720 gives 7, whereas 1080/720*5 would give 5.
        return (screenWidth * currentWidth / 720);
    }

    /**
     * Same rule for heights against 1280. With screenHeight 1920, 100 becomes 150.
     */
    public int scaleHeight(int currentHeight) {
        return (screenHeight * currentHeight / 1280);
    }

    public Bitmap bitmap; //비트맵

    public String label = "";
    public String sampleText = "abcd";
    public String[] flags;
    public int interactionCount = 0;
    public int interactionLimit = 3;
    public int textSize = 18;
    public Typeface font;

    public ArrayList<Uri> uriList = new ArrayList<Uri>();
    public ArrayList<String> stringList = new ArrayList<String>();

    /*****
     * 광고
     *****/
    boolean interstitialReady = true;
    CountDownTimer cooldownTimer = null;
    com.google.android.gms.ads.InterstitialAd adMobInterstitial = null;
    /**
     * Blocks showInterstitial for 20 seconds. Any running timer is cancelled first, so an older
     * timer's onFinish cannot end a newer cooldown early when cooldowns overlap.
     */
    public void startCooldown() {
        try {
            if (cooldownTimer != null) {
                cooldownTimer.cancel();
                cooldownTimer = null;
            }
        } catch (Exception ex) {}

        interstitialReady = false;

        cooldownTimer = new CountDownTimer(20000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                interstitialReady = true;
            }
        };

        cooldownTimer.start();
    }

    //광고 보여주는 기준
    public void showInterstitial(Context context, boolean isShow) {
        // Nothing happens while a cooldown is running. With isShow true the AdMob path is taken,
        // though reloadAdMob itself acts only half the time. Otherwise each call has a 1 in 4
        // chance of the AdMob path acting and a 1 in 4 chance of loading a Facebook ad.
        if (interstitialReady) {
            if (isShow) {
                reloadAdMob(context);
            } else {
                if (new Random().nextInt(2) == 1)
                    reloadAdMob(context);
                else {
                    if (new Random().nextInt(2) == 1)
                        loadFacebookAd(context);
                }
            }
        }
    }

    public void reloadAdMob(final Context context) {
        // Acts on half of calls. The cooldown starts first, then the previously loaded ad is shown
        // before loadAdMob replaces adMobInterstitial with a new, not yet loaded ad for the next
        // call. When nothing was loaded earlier, the call only starts a load.
        if (new Random().nextInt(2) == 1) {
            startCooldown();

            try {
                if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
                    adMobInterstitial.show();
                }
            } catch (Exception ex) {
            }

            loadAdMob(context);
        }
    }

    //AdMob 광고 로드
    public void loadAdMob(final Context context) {
        adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
        adMobInterstitial.setAdUnitId(context.getResources().getString(R.string.interstitial_id));
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adMobInterstitial.loadAd(adRequest);
    }

    //페이스북 광고 보기
    public void loadFacebookAd(Context context) {
        try {
            // Unlike the AdMob path, this ad is shown as soon as it finishes loading, and the
            // cooldown starts only then, so a load error leaves interstitialReady unchanged.
            final InterstitialAd interstitial = new InterstitialAd(context, context.getResources().getString(R.string.interstitial_id_fb));
            interstitial.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }
                @Override
                public void onInterstitialDismissed(Ad ad) {
                }
                @Override
                public void onError(Ad ad, AdError adError) {
                }
                @Override
                public void onAdLoaded(Ad ad) {
                    interstitial.show();
                    startCooldown();
                }
                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });

            interstitial.loadAd();
        } catch (Exception ex) {

        }
    }

    /**
     * Returns false for a null context. Otherwise it is true only when the mobile or the Wi-Fi
     * network reports CONNECTED.
     */
    public boolean isNetworkConnected(Context ctx) {
        if (ctx == null) return false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks mobile before Wi-Fi, and null-checks each getNetworkInfo result before reading
        // its state.
        return (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) || (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED);
    }

    public AppConfig() {

    }

    // 상점별 링크

    int storeType = 0;
    public final String playStoreUrl = "market://details?id=";
    public final String playStoreWebUrl = "http://play.google.com/store/apps/details?id=";
    public final String samsungStoreUrl = "samsungapps://ProductDetail/";
    public final String samsungWebUrl = "http://www.samsungapps.com/appquery/appDetail.as?appId=";
    public final String amazonUrl = "amzn://apps/android?p=";
    public final String amazonWebUrl = "http://www.amazon.com/gp/mas/dl/android?p=";

    /**
     * storeType 0 picks the market-scheme prefix and 1 and 2 the other two app-scheme prefixes.
     * Any other value yields an empty string.
     */
    public String getStoreDeepLink() {
        return storeType == 0 ? playStoreUrl :
                storeType == 1 ? amazonUrl :
                        storeType == 2 ? samsungStoreUrl :
                                "";
    }

    /**
     * Returns the web-link counterpart under the same storeType mapping, also empty for unknown
     * values.
     */
    public String getStoreWebLink() {
        return storeType == 0 ? playStoreWebUrl :
                storeType == 1 ? amazonWebUrl :
                        storeType == 2 ? samsungWebUrl :
                                "";
    }

    String cachedConfig = "";
    public String getConfig(Context context) {
        // An empty string marks the cache as unfilled. An empty result from a failed read or
        // decryption is therefore not kept, and the asset is read and decrypted again on the next
        // call.
        if (cachedConfig.equals(""))
            cachedConfig = decryptConfig(readAssetText(context));

        return cachedConfig;
    }

    public String decryptConfig(String data) {
        String result = "";

        try {
            // configAssetName serves both as the asset to open and as the decryption key. Any
            // exception is printed and leaves the result empty.
            result = AESHelper.decrypt(configAssetName, data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public String readAssetText(Context context) {
        String text = "";

        try {
            InputStream is = context.getAssets().open(configAssetName);

            // The buffer is sized from available() and filled by a single read, and the bytes are
            // decoded as UTF-8. An IOException is printed and the empty text is returned.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            text = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return text;
    }
}
