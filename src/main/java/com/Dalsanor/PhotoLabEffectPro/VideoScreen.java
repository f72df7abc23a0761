/*
 * Reuses the exit dialog layout as an unlock prompt backed by a rewarded video. The ad starts
 * loading at creation. Watch shows it if it is ready. Otherwise Watch shows a progress dialog,
 * reloads the ad and polls through requestVideo about once a second, up to nine times. The reward
 * callback sets RESULT_OK and finishes. Close sets RESULT_CANCELED. Any pending poll timer is
 * cancelled in onDestroy.
 */
package com.Dalsanor.PhotoLabEffectPro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Rewarded-video gate; it finishes with RESULT_OK only when a reward is granted, and with
 * RESULT_CANCELED when the user closes it.
 */
public class VideoScreen extends Activity{
    
    RewardedVideoAd rewardedAd;
    AppConfig config = AppConfig. getInstance();
    ProgressDialog progressDialog;
    /**
     * Counts poll ticks and is reset to zero on each Watch tap that has to wait.
     */
    int retryCount = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit);
        // Field initializers run before onCreate, so rewardListener is already non-null here. It
        // is attached before loadAd so load callbacks reach it.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(rewardListener);
        rewardedAd.loadAd(getResources().getString(R.string.video_id), new com.google.android.gms.ads.AdRequest.Builder().build());
        
        LinearLayout main = (LinearLayout)findViewById(R.id.main_linear);
        TextView title = (TextView)findViewById(R.id.title);
        TextView desc = (TextView)findViewById(R.id.desc);
        LinearLayout buttonLinear = (LinearLayout)findViewById(R.id.button_linear);
        TextView exit = (TextView) findViewById(R.id.exit);
        TextView rate = (TextView) findViewById(R.id.rate);
        TextView later = (TextView) findViewById(R.id.later);
        
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * config.screenWidth / 720);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * config.screenWidth / 720);
        exit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * config.screenWidth / 720);
        rate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * config.screenWidth / 720);
        later.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * config.screenWidth / 720);
        
        // A 100px row on a 1280px-tall screen.
        int h = 100 * config.screenHeight / 1280;
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h);
        llp.bottomMargin = 15 * config.screenHeight / 1280;
        title.setLayoutParams(llp);
        h = 100 * config.screenHeight / 1280;
        // The button row is 670 of 720 reference pixels wide, leaving room for the side margins.
        int w = 670 * config. screenWidth / 720;
        llp = new LinearLayout.LayoutParams(w, h);
        llp.bottomMargin = 15 * config.screenHeight / 1280;
        llp.topMargin = 55 * config.screenHeight / 1280;
        buttonLinear.setLayoutParams(llp);
        // Weight 1 splits the row equally among the visible buttons. exit is GONE, so rate and
        // later share the row.
        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, 1.0f);
        exit.setLayoutParams(llp);
        later.setLayoutParams(llp);
        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, 1.0f);
        llp.rightMargin = 20 * config.screenWidth / 720;
        rate.setLayoutParams(llp);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        flp.leftMargin = flp.rightMargin =10 * config.screenWidth / 720;
        main.setLayoutParams(flp);
        
        
        // The exit button is hidden and its click listener does nothing.
        exit.setVisibility(View.GONE);
        title.setText("Unlock Effect!");
        desc.setText("Watch video to unlock new Awesome art effect.");
        rate.setText("Watch");
        later.setText("Close");
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(config.isNetworkConnected(getApplicationContext())){
                    if(rewardedAd.isLoaded()){
                        rewardedAd.show();
                    }
                    else{
                        // The dialog stays up until polling ends, whether or not a video becomes
                        // available.
                        progressDialog = ProgressDialog.show(VideoScreen.this, "", "Loading...");
                        retryCount = 0;
                        // The load at creation may have failed, or its video been shown already.
                        rewardedAd.loadAd(getResources().getString(R.string.video_id), new com.google.android.gms.ads.AdRequest.Builder().build());
                        requestVideo();
                    }
                }
                else{
                    Toast.makeText(VideoScreen.this, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller treats RESULT_CANCELED as not unlocked.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
    
    CountDownTimer countDownTimer;
    // Polls once a second until the video is loaded, giving up after several tries
    void requestVideo(){
        cancelTimer();
        // A single one-second countdown. Its onFinish calls requestVideo again, so polling forms a
        // chain of short timers. cancelTimer at the start keeps only one chain alive.
        countDownTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {
            }
            @Override
            public void onFinish() {
                // Increments once per tick. It gives up once the count exceeds 8, on the ninth
                // tick, roughly nine seconds after the tap.
                retryCount++;
                if(rewardedAd.isLoaded()){
                    cancelTimer();
                    try{
                        // Any exception from dismiss is ignored so the video can still be shown.
                        progressDialog.dismiss();
                    }catch (Exception e){}
                    rewardedAd.show();
                }
                else{
                    if(retryCount > 8){
                        try{
                            progressDialog.dismiss();
                        }catch (Exception e){}
                        // No timer remains after this point, and a new Watch tap starts polling
                        // again.
                        Toast.makeText(VideoScreen.this, "Sorry! No video available. Please try again!", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        requestVideo();
                    }
                }
            }
        }.start();
    }
    
    @Override
    protected void onDestroy() {
        // Stops any pending tick so onFinish does not run against a destroyed activity.
        cancelTimer();
        super.onDestroy();
    }
    
    private void cancelTimer() {
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
    
    RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {
        
        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
        }
        
        @Override
        public void onRewarded(RewardItem reward) {
            // This is the only path that sets RESULT_OK. Closing the video without a reward leaves
            // the screen open, because onRewardedVideoAdClosed is empty.
            setResult(RESULT_OK);
            finish();
        }
        
        @Override
        public void onRewardedVideoAdLoaded() {
        }
        
        @Override
        public void onRewardedVideoAdOpened() {
        }
        
        @Override
        public void onRewardedVideoStarted() {
        }
        
        @Override
        public void onRewardedVideoAdClosed() {
        }
        
        @Override
        public void onRewardedVideoAdLeftApplication() {
        }
    };
}
