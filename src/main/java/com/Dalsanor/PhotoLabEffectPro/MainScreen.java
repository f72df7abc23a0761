/*
 * Runs the app's home screen. In onCreate it fills the shared AppConfig singleton with the font,
 * screen size and a 150-entry flag table saved through MainApplication, then binds and sizes the
 * menu and starts a banner ad and a full-screen ad. Images picked from the gallery chooser, or
 * captured by the camera into a new MediaStore row, reach CropScreen through onActivityResult. Two
 * promotion slots start with built-in apps; when online, FetchAppsTask asks a server for
 * replacements and refreshAppBanners applies them on the main thread. Encrypted strings come from
 * assets through readAssetJson and decrypt, chosen by setting jsonFileName just before each read.
 */
package com.Dalsanor.PhotoLabEffectPro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import service.AESHelper;
import service.Post;

/**
 * Acts as the click listener for its own buttons and promotion slots. onClick tells views apart by
 * comparing them with the bound fields, so a field must be bound in bindViews before a tap on it
 * can match.
 */
public class MainScreen extends Activity implements OnClickListener {

    /**
     * Menu views filled by bindViews. Effect, editor, camera and gallery are the large buttons of
     * the first row; saved, rate, share and more are the smaller second row.
     */
    ImageView effectIcon, editorIcon, cameraIcon, galleryIcon, savedIcon, rateIcon, shareIcon, moreIcon;
    TextView titleText, effectText, editorText, galleryText, cameraText;
    TextView savedText, rateText, shareText, moreText;
    LinearLayout effectButton, editorButton, cameraButton, galleryButton;
    LinearLayout savedButton, rateButton, shareButton, moreButton;


    /**
     * The two promotion slots. Index 0 of appNames, appPackages and appLogos belongs to the gif
     * slot and index 1 to the letter slot.
     */
    ImageView valentineGifIcon, valentineLetterIcon;
    TextView valentineLetterText, valentineGifText;
    LinearLayout valentineFrame, valentineGifLayout, valentineLetterLayout;


    FrameLayout adBar;
    /**
     * Shared singleton. onCreate must write font and screen size before bindViews and
     * showExitDialog read them.
     */
    AppConfig config = AppConfig.getInstance();

    TextView downloadTitle;
    /**
     * onCreate completes this text by appending the store page address built from the package
     * name; the share button sends the finished text.
     */
    String shareMessage = "Hey, I have found best Photo Lab Art Effect App. You will get best free Photo Effects from this app."
            + " Download from here";

    /**
     * Created in setupAdBar before the banner loads, because AdLoadListener is given this handler
     * when it is constructed.
     */
    Handler adHandler;

    Animation scaleAnim;

    Dialog exitDialog;

    TextView dialogRateText;

    boolean ready = true;

    /**
     * Two entries each, one per promotion slot. onCreate sets only the packages; FetchAppsTask
     * overwrites all three. appLogos stays null until then and is read only by refreshAppBanners,
     * which runs only after a successful fetch.
     */
    String appPackages[] = new String[2];
    String appLogos[] = new String[2];
    String appNames[] = new String[2];

    Post postService = new Post();
    /**
     * Name of the asset readAssetJson opens. Each caller sets it right before reading: array3.json
     * in onCreate, array2.json in refreshAppBanners, and array1.json inside FetchAppsTask on the
     * worker thread.
     */
    public String jsonFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        try {
            // If another activity already sits below this one in the task, this instance closes at
            // once, and the return skips all setup, so the menu is only built when it starts the
            // task.
            if (!isTaskRoot()) {
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        config.font = Typeface.createFromAsset(getAssets(),
                "ProximaNovaSoft.otf");

        config.configAssetName = "array.json";

        // Pixel screen size drives every size below: widths scale from a 720 px reference and
        // heights from 1280 px.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        config.screenHeight = metrics.heightPixels;
        config.screenWidth = metrics.widthPixels;

        shareMessage = shareMessage + "\nhttp://play.google.com/store/apps/details?id="
                + getPackageName();


        config.flags = new String[150];

        // When readLock returns an empty string, a default table is built. Indices 4, 9, 14, 18,
        // 23, 28, 34, 40 and every index from 49 to 149 get "1"; the remaining 41 get "0", giving
        // 109 ones. Arrays.toString stores it as "[0, 0, 0, 0, 1, 0, ...]".
        if (MainApplication.readLock().equals("")) {
            for (int i = 0; i < config.flags.length; i++) {

                if (i == 4 || i == 9 || i == 14 || i == 18 || i == 23 || i == 28 || i == 34
                        || i == 40|| i >= 49) {
                    config.flags[i] = "1";
                } else {
                    config.flags[i] = "0";
                }

            }

            MainApplication.saveLock(Arrays.toString(config.flags));
        } else {
            // Reverses the stored form: "[0, 1, 1]" loses its brackets and spaces to become
            // "0,1,1", then splits into {"0", "1", "1"}. The array length then follows what was
            // stored, not the 150 allocated above.
            config.flags = MainApplication.readLock().replace("[", "").replace("]", "").replace(" ", "").split(",");
        }

        // Requested before the views exist; the listener shows the ad whenever loading finishes.
        showInterstitialAd(this.getApplicationContext());


        // Must follow the font and screen size assignments above, because bindViews reads both.
        bindViews();

        // Needs adBar, which bindViews has just bound.
        setupAdBar();

        config.getConfig(getApplicationContext());
        config.loadAdMob(getApplicationContext());

        jsonFileName = "array3.json";
        // The decrypted contents of array3.json become the default featured package; FetchAppsTask
        // may replace it with entry 2 of the server data. A failed read or decrypt leaves an empty
        // string here.
        config.featuredPackage = decrypt(readAssetJson(this.getApplicationContext()));


        valentineGifText.setSelected(true);
        valentineLetterText.setSelected(true);

        downloadTitle.setText("Download our Awesome apps");

        valentineGifText.setText("Magic Photo\nLab Effect");
        valentineLetterText.setText("Monster Land\n- Make Your Zombie\nVideo, GIF, Picture Face");

        valentineGifIcon.setBackgroundResource(R.drawable.icon_magic_effect);
        valentineLetterIcon.setBackgroundResource(R.drawable.icon_monster);

        // Built-in targets for the two slots, so taps open a store page before or without any
        // server answer.
        appPackages[0] = "com.Samplesoft.magicphotoeffect";
        appPackages[1] = "com.Samplesoft.monster";

        // The list is fetched only when online; offline, the built-in labels, icons and packages
        // stay.
        if (config.isNetworkConnected(getApplicationContext())) {
            new FetchAppsTask().execute(new String[0]);
        }
    }

    /**
     * Decrypts with AESHelper using the key held in this method. Any exception is printed and the
     * initial empty string is returned, so callers get "" instead of an error.
     */
    public String decrypt(String encryptedText) {

        String output = "";

        try {
            String key = "YourSecKey";

            output = AESHelper.decrypt(key, encryptedText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Reads the asset named by jsonFileName into one buffer sized by available() and decodes it as
     * UTF-8. An IOException while opening or reading yields an empty string.
     */
    public String readAssetJson(Context context) {
        String json = "";
        try {
            InputStream is = context.getAssets().open(jsonFileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return "";
        }
        return json;

    }

    /**
     * Called only from FetchAppsTask after a successful response, on the main thread, so appNames
     * and appLogos hold server values here. Any exception is swallowed, which can leave the slots
     * partly updated.
     */
    void refreshAppBanners() {
        try {


            valentineGifText.setText(appNames[0]);
            valentineLetterText.setText(appNames[1]);

            // array2.json decrypts to the prefix that each logo value is appended to. For example,
            // a logo value of icon.png loads from that prefix followed by icon.png. The asset is
            // read again for the second logo.
            jsonFileName = "array2.json";

            // Picasso shows the loader1 drawable while the image loads; both callbacks do nothing,
            // on success or on error.
            Picasso.with(getApplicationContext()).load(decrypt(readAssetJson(this.getApplicationContext())) + appLogos[0])
                    .placeholder(com.Dalsanor.PhotoLabEffectPro.R.drawable.loader1)
                    .into(valentineGifIcon, new Callback() {

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    });

            Picasso.with(getApplicationContext()).load(decrypt(readAssetJson(this.getApplicationContext())) + appLogos[1])
                    .placeholder(com.Dalsanor.PhotoLabEffectPro.R.drawable.loader1)
                    .into(valentineLetterIcon, new Callback() {

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
        } catch (Exception e) {
        }

    }


    /**
     * Builds a Facebook interstitial for the interstitial_id_fb unit and calls show from
     * onAdLoaded, so the ad appears as soon as loading completes. Load errors and setup exceptions
     * are both ignored.
     */
    public void showInterstitialAd(Context c) {

        try {


            // Declared final so the anonymous listener can call show on this same object.
            final InterstitialAd interstitialAd = new InterstitialAd(c, c.getResources().getString(R.string.interstitial_id_fb));
            interstitialAd.setAdListener(new InterstitialAdListener() {

                @Override
                public void onLoggingImpression(Ad arg0) {
                }

                @Override
                public void onError(Ad arg0, AdError arg1) {
                }

                @Override
                public void onAdLoaded(Ad arg0) {
                    interstitialAd.show();
                }

                @Override
                public void onAdClicked(Ad arg0) {
                }

                @Override
                public void onInterstitialDisplayed(Ad arg0) {
                }

                @Override
                public void onInterstitialDismissed(Ad arg0) {
                }
            });

            interstitialAd.loadAd();
        } catch (Exception e) {

        }
    }

    /**
     * Looks up every view, applies the shared font, sizes text and margins from the screen size
     * and registers this activity for clicks. On a 1080 px wide screen, button labels get
     * 1080*35/720 = 52 px because integer division drops the .5, and the title gets 90 px.
     */
    private void bindViews() {

        titleText = (TextView)findViewById(R.id.title);
        titleText.setText("Photo Lab Art Effect");

        effectIcon = (ImageView)findViewById(R.id.effect_img);
        editorIcon = (ImageView)findViewById(R.id.editor_img);

        effectText = (TextView)findViewById(R.id.effect_txt);
        editorText = (TextView)findViewById(R.id.editor_txt);

        cameraIcon = (ImageView)findViewById(R.id.camera_img);
        galleryIcon = (ImageView)findViewById(R.id.gallery_img);

        cameraText = (TextView)findViewById(R.id.camera_txt);
        galleryText = (TextView)findViewById(R.id.gallery_txt);

        adBar = (FrameLayout) findViewById(R.id.adbar);
        downloadTitle = (TextView)findViewById(R.id.download_title);

        valentineFrame = (LinearLayout)findViewById(R.id.valentine_frame);

        valentineGifLayout = (LinearLayout)findViewById(R.id.valentine_gif);
        valentineLetterLayout = (LinearLayout)findViewById(R.id.valentine_letter);

        valentineGifText = (TextView)findViewById(R.id.valentine_gif_text);
        valentineGifIcon = (ImageView)findViewById(R.id.valentine_gif_icon);

        valentineLetterText = (TextView)findViewById(R.id.valentine_letter_text);
        valentineLetterIcon = (ImageView)findViewById(R.id.valentine_letter_icon);


        cameraButton = (LinearLayout)findViewById(R.id.camera);
        galleryButton = (LinearLayout)findViewById(R.id.gallery);

        effectButton = (LinearLayout)findViewById(R.id.effect);
        editorButton = (LinearLayout)findViewById(R.id.editor);

        savedButton = (LinearLayout)findViewById(R.id.saved);
        rateButton = (LinearLayout)findViewById(R.id.rate);
        shareButton = (LinearLayout)findViewById(R.id.share);
        moreButton = (LinearLayout)findViewById(R.id.more);

        savedIcon = (ImageView)findViewById(R.id.saved_img);
        rateIcon = (ImageView)findViewById(R.id.rate_img);
        shareIcon = (ImageView)findViewById(R.id.share_img);
        moreIcon = (ImageView)findViewById(R.id.more_img);

        savedText = (TextView)findViewById(R.id.saved_txt);
        rateText = (TextView)findViewById(R.id.rate_txt);
        shareText = (TextView)findViewById(R.id.share_txt);
        moreText = (TextView)findViewById(R.id.more_txt);

        cameraText.setTypeface(config.font);
        galleryText.setTypeface(config.font);
        effectText.setTypeface(config.font);
        editorText.setTypeface(config.font);
        titleText.setTypeface(config.font);
        savedText.setTypeface(config.font);
        rateText.setTypeface(config.font);
        shareText.setTypeface(config.font);
        moreText.setTypeface(config.font);


        cameraText.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 35 / 720);
        galleryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 35 / 720);
        effectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 35 / 720);
        editorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 35 / 720);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 60 / 720);
        savedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 28 / 720);
        rateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 28 / 720);
        shareText.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 28 / 720);
        moreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 28 / 720);

        valentineGifLayout.setOnClickListener(this);
        valentineLetterLayout.setOnClickListener(this);

        valentineGifText.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 28 / 720);
        valentineLetterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 28 / 720);
        downloadTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 20 / 720);

        // Height-based padding: on a 1920 px tall screen this is 1920*8/1280 = 12 px above and
        // below.
        downloadTitle.setPadding(0, config.screenHeight * 8 / 1280, 0, config.screenHeight * 8 / 1280);


        valentineGifText.setTypeface(config.font);
        valentineLetterText.setTypeface(config.font);
        downloadTitle.setTypeface(config.font);


        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        effectButton.setOnClickListener(this);
        editorButton.setOnClickListener(this);
        savedButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);


        // The casts assume the title sits in a FrameLayout and the buttons in LinearLayouts; a
        // different parent in the layout throws ClassCastException. The params are changed in
        // place without setLayoutParams, which takes effect because this runs in onCreate before
        // the first layout pass.
        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams)titleText.getLayoutParams();
        titleParams.bottomMargin = config.screenHeight * 200 / 1280;

        //first line layout params
        LinearLayout.LayoutParams effectParam = (LinearLayout.LayoutParams)effectButton.getLayoutParams();
        effectParam.width = config.scaleWidth(250);
        effectParam.height = config.scaleHeight(180);
        effectParam.rightMargin = config.scaleWidth(20);

        LinearLayout.LayoutParams editorParam = (LinearLayout.LayoutParams)editorButton.getLayoutParams();
        editorParam.width = config.scaleWidth(250);
        editorParam.height = config.scaleHeight(180);

        LinearLayout.LayoutParams effectIconParam = (LinearLayout.LayoutParams)effectIcon.getLayoutParams();
        effectIconParam.height = effectIconParam.width = config.scaleWidth(80);
        effectIconParam.bottomMargin = config.scaleHeight(5);

        LinearLayout.LayoutParams editorIconParam = (LinearLayout.LayoutParams)editorIcon.getLayoutParams();
        editorIconParam.height = editorIconParam.width = config.scaleWidth(80);
        editorIconParam.bottomMargin = config.scaleHeight(5);

        LinearLayout.LayoutParams cameraParam = (LinearLayout.LayoutParams)cameraButton.getLayoutParams();
        cameraParam.width = config.scaleWidth(250);
        cameraParam.height = config.scaleHeight(180);
        cameraParam.rightMargin = config.scaleWidth(20);

        LinearLayout.LayoutParams galleryParam = (LinearLayout.LayoutParams)galleryButton.getLayoutParams();
        galleryParam.width = config.scaleWidth(250);
        galleryParam.height = config.scaleHeight(180);

        LinearLayout.LayoutParams cameraIconParam = (LinearLayout.LayoutParams)cameraIcon.getLayoutParams();
        cameraIconParam.width = cameraIconParam.height = config.scaleWidth(80);
        cameraIconParam.bottomMargin = config.scaleHeight(5);

        LinearLayout.LayoutParams galleryIconParam = (LinearLayout.LayoutParams)galleryIcon.getLayoutParams();
        galleryIconParam.width = galleryIconParam.height = config.scaleWidth(80);
        galleryIconParam.bottomMargin = config.scaleHeight(5);

        View buttonLinear = findViewById(R.id.button_linear);
        LinearLayout.LayoutParams buttonLinearParam = (LinearLayout.LayoutParams)buttonLinear.getLayoutParams();
        buttonLinearParam.height = config.scaleWidth(170);
        buttonLinearParam.bottomMargin = config.scaleHeight(5);

        //second line layout params
        LinearLayout.LayoutParams savedParam = (LinearLayout.LayoutParams)savedButton.getLayoutParams();
        savedParam.leftMargin = config.scaleWidth(10);
        savedParam.rightMargin = config.scaleWidth(5);

        LinearLayout.LayoutParams rateParam = (LinearLayout.LayoutParams)rateButton.getLayoutParams();
        rateParam.leftMargin = config.scaleWidth(5);
        rateParam.rightMargin = config.scaleWidth(5);

        LinearLayout.LayoutParams shareParam = (LinearLayout.LayoutParams)shareButton.getLayoutParams();
        shareParam.leftMargin = config.scaleWidth(5);
        shareParam.rightMargin = config.scaleWidth(5);

        LinearLayout.LayoutParams moreParam = (LinearLayout.LayoutParams)moreButton.getLayoutParams();
        moreParam.leftMargin = config.scaleWidth(5);
        moreParam.rightMargin = config.scaleWidth(10);

        LinearLayout.LayoutParams savedIconParam = (LinearLayout.LayoutParams)savedIcon.getLayoutParams();
        savedIconParam.width = savedIconParam.height = config.scaleWidth(80);
        savedIconParam.bottomMargin = config.scaleHeight(5);

        LinearLayout.LayoutParams rateIconParam = (LinearLayout.LayoutParams)rateIcon.getLayoutParams();
        rateIconParam.width = rateIconParam.height = config.scaleWidth(80);
        rateIconParam.bottomMargin = config.scaleHeight(5);

        LinearLayout.LayoutParams shareIconParam = (LinearLayout.LayoutParams)shareIcon.getLayoutParams();
        shareIconParam.width = shareIconParam.height = config.scaleWidth(80);
        shareIconParam.bottomMargin = config.scaleHeight(5);

        LinearLayout.LayoutParams moreIconParam = (LinearLayout.LayoutParams)moreIcon.getLayoutParams();
        moreIconParam.width = moreIconParam.height = config.scaleWidth(80);
        moreIconParam.bottomMargin = config.scaleHeight(5);


        LinearLayout.LayoutParams valentineLetterLayoutParam = (LinearLayout.LayoutParams)valentineLetterLayout.getLayoutParams();

        valentineLetterLayoutParam.leftMargin = config.screenHeight * 8 / 1280;


        LinearLayout.LayoutParams valentineGifIconParam = (LinearLayout.LayoutParams)valentineGifIcon.getLayoutParams();
        // Both promotion icons are square, 100/1280 of screen height, for example 150 px on a 1920
        // px tall screen.
        valentineGifIconParam.width = valentineGifIconParam.height = config.screenHeight * 100 / 1280;
        valentineGifIconParam.topMargin = config.screenHeight * 8 / 1280;


        LinearLayout.LayoutParams valentineLetterIconParam = (LinearLayout.LayoutParams)valentineLetterIcon.getLayoutParams();
        valentineLetterIconParam.width = valentineLetterIconParam.height = config.screenHeight * 100 / 1280;
        valentineLetterIconParam.topMargin = config.screenHeight * 8 / 1280;


        LinearLayout.LayoutParams valentineGifTextParam = (LinearLayout.LayoutParams)valentineGifText.getLayoutParams();
        valentineGifTextParam.topMargin = valentineGifTextParam.bottomMargin = config.screenHeight * 5 / 1280;


        LinearLayout.LayoutParams valentineLetterTextParam = (LinearLayout.LayoutParams)valentineLetterText.getLayoutParams();
        valentineLetterTextParam.topMargin = valentineLetterTextParam.bottomMargin = config.screenHeight * 5 / 1280;


        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        effectButton.setOnClickListener(this);
        editorButton.setOnClickListener(this);
        savedButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        titleText.setOnClickListener(this);
    }


    /**
     * Dispatches by identity against the bound fields. Gallery and camera start activities for
     * result with request codes 100 and 200, which onActivityResult maps back. Store links try the
     * market: scheme first and fall back to the web store page when no app handles it.
     */
    @Override
    public void onClick(View v) {

        if (v == cameraButton) {
            openCamera();
        } else if (v == galleryButton) {
            Intent i = new Intent(
                    Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            Intent chooserIntent = Intent.createChooser(i,
                    "Choose a Picture");
            startActivityForResult(chooserIntent, 100);
        } else if (v == savedButton) {
            Intent intent = new Intent(getApplicationContext(), DownloadGrid.class);
            startActivity(intent);
        } else if (v == shareButton) {
            // Plain-text share of shareMessage. If no app can take the chooser, the
            // ActivityNotFoundException becomes a toast instead of a crash.
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
            try {
                startActivity(Intent.createChooser(shareIntent, "Share App by..."));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "No Application can found", Toast.LENGTH_SHORT).show();
            }
        } else if (v == rateButton) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);
            }
        } else if (v == moreButton) {

            try {
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse("market://search?q=pub:Samplesoft"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://play.google.com/store/search?q=pub:Samplesoft")));
            }

        } else if (v == valentineGifLayout) {
            try {
                // The slots combine AppConfig's deep link and web link prefixes with the slot's
                // package, so a package fetched by FetchAppsTask replaces the built-in one here.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getStoreDeepLink() + appPackages[0]));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(config.getStoreWebLink() + appPackages[0]));
                startActivity(intent);
            }
        } else if (v == valentineLetterLayout) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getStoreDeepLink() + appPackages[1]));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(config.getStoreWebLink() + appPackages[1]));
                startActivity(intent);
            }
        }

    }

    private Uri imageUri;

    /**
     * Inserts an image row titled for this app into external MediaStore and returns its content
     * Uri, which the camera then writes the photo into.
     */
    private Uri createImageUri() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Media.TITLE, "Photo Effect");
        contentValues.put(Media.DESCRIPTION, "ExampleLabs");
        return getContentResolver().insert(Media.EXTERNAL_CONTENT_URI,
                contentValues);
    }

    /**
     * The Uri is kept in imageUri because for request code 200 onActivityResult reads this field,
     * not the returned intent.
     */
    private void openCamera() {
        imageUri = createImageUri();
        Intent cam_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cam_intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cam_intent, 200);
    }

    // The camera may outlast this activity (a rotation, or the process killed), so the URI is
    // kept in the saved state as well.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    /**
     * Puts back the Uri saved above, so a camera result that arrives after the activity is
     * recreated still finds the photo.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        imageUri = savedInstanceState.getParcelable("imageUri");
    }

    /**
     * Only RESULT_OK continues, so cancelled picks and captures are ignored. Both paths open
     * CropScreen with the image Uri as the intent data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                Uri selectedImage = imageReturnedIntent.getData();
                Intent intent = new Intent(getApplicationContext(), CropScreen.class);
                intent.setData(selectedImage);
                startActivity(intent);

            } else if (requestCode == 200) {
                Intent intent = new Intent(getApplicationContext(), CropScreen.class);
                intent.setData(imageUri);
                startActivity(intent);
            }
        }
    }


    /**
     * The banner area starts hidden and becomes visible only when a message with what 123 reaches
     * adHandler. The handler is created before loadBannerAd because the listener receives it.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    private void setupAdBar() {
        adBar.setVisibility(View.GONE);
        adHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 123) {
                    adBar.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        loadBannerAd(adBar);
    }

    private void loadBannerAd(FrameLayout adLayout) {

        // A smart-size banner for the banner_id unit, anchored bottom-center in the given layout;
        // AdLoadListener receives this activity and adHandler.
        AdView adView = new AdView(this);
        adView.setAdUnitId(getResources().getString(R.string.banner_id));
        adView.setAdSize(AdSize.SMART_BANNER);

        adView.setAdListener(new AdLoadListener(MainScreen.this, adHandler));

        adLayout.addView(adView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        adView.loadAd(new AdRequest.Builder().build());
    }


    /**
     * Back never closes the screen directly; leaving goes through the exit dialog's exit button.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Builds the dialog on first use and keeps it in exitDialog, so later back presses only show
     * it again. On each show, the rate text's scale animation starts if none is attached, and
     * every button clears it on dismiss so the next show restarts it.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            exitDialog = new Dialog(MainScreen.this, R.style.Theme_Transparent);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            exitDialog.setContentView(R.layout.exit);

            exitDialog.setCancelable(true);

            scaleAnim = AnimationUtils.loadAnimation(MainScreen.this, R.anim.scale_anim);


            LinearLayout mainLinear = (LinearLayout) exitDialog.findViewById(R.id.main_linear);
            TextView titleView = (TextView) exitDialog.findViewById(R.id.title);
            TextView descView = (TextView) exitDialog.findViewById(R.id.desc);
            LinearLayout buttonLinear = (LinearLayout) exitDialog.findViewById(R.id.button_linear);

            TextView exitView = (TextView) exitDialog.findViewById(R.id.exit);
            dialogRateText = (TextView) exitDialog.findViewById(R.id.rate);
            TextView laterView = (TextView) exitDialog.findViewById(R.id.later);


            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 45 / 720);
            descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 35 / 720);
            exitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 33 / 720);
            dialogRateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 33 / 720);
            laterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 33 / 720);

            titleView.setTypeface(config.font);
            descView.setTypeface(config.font);
            exitView.setTypeface(config.font);
            dialogRateText.setTypeface(config.font);
            laterView.setTypeface(config.font);

            //layout params
            int hei = config.screenHeight * 100 / 1280;

            // Title and button row heights are 100/1280 of screen height, 150 px on a 1920 px tall
            // screen. The row width is 670/720 of screen width, 1005 px on a 1080 px wide screen.
            LinearLayout.LayoutParams titleViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hei);
            titleViewParam.bottomMargin = config.screenHeight * 15 / 1280;
            titleView.setLayoutParams(titleViewParam);

            int wid = config.screenWidth * 670 / 720;


            LinearLayout.LayoutParams buttonLinearParam = new LinearLayout.LayoutParams(wid, hei);
            buttonLinearParam.bottomMargin = config.screenHeight * 15 / 1280;
            buttonLinearParam.topMargin = config.screenHeight * 55 / 1280;
            buttonLinear.setLayoutParams(buttonLinearParam);

            // Exit and later share one params object with weight 1. The rate view gets its own
            // object so that only it carries side margins.
            LinearLayout.LayoutParams exitViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            exitView.setLayoutParams(exitViewParam);
            laterView.setLayoutParams(exitViewParam);


            LinearLayout.LayoutParams rateViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            rateViewParam.leftMargin = rateViewParam.rightMargin = config.screenWidth * 20 / 720;
            dialogRateText.setLayoutParams(rateViewParam);

            FrameLayout.LayoutParams mainLinearParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            mainLinearParam.leftMargin = mainLinearParam.rightMargin = config.screenWidth * 10 / 720;
            mainLinear.setLayoutParams(mainLinearParam);


            exitView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (exitDialog != null && exitDialog.isShowing()) {
                        exitDialog.dismiss();

                        if (dialogRateText.getAnimation() != null) {
                            dialogRateText.setAnimation(null);
                        }
                    }
                    // The dialog is dismissed before finish, so no dialog window stays attached to
                    // the finished activity.
                    finish();
                }
            });

            // Rate closes the dialog and opens this app's store page, falling back from the
            // market: scheme to the web page as the main rate button does.
            dialogRateText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (exitDialog != null && exitDialog.isShowing()) {
                        exitDialog.dismiss();

                        if (dialogRateText.getAnimation() != null) {
                            dialogRateText.setAnimation(null);
                        }
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(intent);
                    }
                }
            });
            laterView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (exitDialog != null && exitDialog.isShowing()) {
                        exitDialog.dismiss();

                        if (dialogRateText.getAnimation() != null) {
                            dialogRateText.setAnimation(null);
                        }
                    }
                }
            });
        }
        // Shows the dialog only when it is not already visible, then starts the rate animation if
        // none is attached.
        if (exitDialog != null && !exitDialog.isShowing()) {
            exitDialog.show();

            if (dialogRateText.getAnimation() == null) {
                dialogRateText.startAnimation(scaleAnim);
            }
        }
    }

    /**
     * Raw AsyncTask. onCreate passes an empty String[], which execute hands on as the params
     * array, so the cast in doInBackground succeeds. The worker fills the shared arrays and
     * records success in the succeeded field; the returned value is always null, so onPostExecute
     * relies on that field.
     */
    private class FetchAppsTask extends AsyncTask {

        boolean succeeded = false;

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestAppList((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {

            applyResult((String) o);
        }

        /**
         * Posts the package name as the app parameter, passing the string decrypted from
         * array1.json as the first argument to Post.makeHttpRequest. It expects a JSON object
         * whose data array has at least two entries with name, package and logo.
         */
        protected String requestAppList(String... strings) {
            try {

                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("app", getPackageName()));

                jsonFileName = "array1.json";

                String json = postService.makeHttpRequest(decrypt(readAssetJson(MainScreen.this.getApplicationContext())), "POST", params);

                // A plain substring test, so parsing below can still throw. The outer catch then
                // prints the error and succeeded stays false, while fields already assigned keep
                // their new values.
                if (json.contains("data")) {

                    appNames[0] = new JSONObject(json).getJSONArray("data").getJSONObject(0).getString("name");
                    appPackages[0] = new JSONObject(json).getJSONArray("data").getJSONObject(0).getString("package");
                    appLogos[0] = new JSONObject(json).getJSONArray("data").getJSONObject(0).getString("logo");

                    appNames[1] = new JSONObject(json).getJSONArray("data").getJSONObject(1).getString("name");
                    appPackages[1] = new JSONObject(json).getJSONArray("data").getJSONObject(1).getString("package");
                    appLogos[1] = new JSONObject(json).getJSONArray("data").getJSONObject(1).getString("logo");

                    // Entry 2 is optional and sits in its own try, so a two-entry response still
                    // succeeds and the featured values keep their earlier ones.
                    try {
                        config.featuredPackage = new JSONObject(json).getJSONArray("data").getJSONObject(2).getString("package");
                        config.featuredName = new JSONObject(json).getJSONArray("data").getJSONObject(2).getString("name");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Set last, so it is true only when both slots were filled.
                    succeeded = true;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread through onPostExecute, where refreshAppBanners is allowed to
         * change views.
         */
        protected void applyResult(String string) {

            super.onPostExecute(string);
            if (succeeded)
                refreshAppBanners();

        }
    }
}
