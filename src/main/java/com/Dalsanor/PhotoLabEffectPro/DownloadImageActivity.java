/*
 * Pages through the images in AppConfig's shared lists, starting at the page named by the INDEX
 * intent extra. currentUri and currentPath follow the selected page so Share knows what to send.
 * Previous and next taps move the pager and add to a shared interaction counter that triggers an
 * interstitial. Entering the screen and leaving it also request interstitials. A Facebook banner
 * goes into banner_container. An AdMob banner goes into adBar, which stays hidden until
 * AdLoadListener posts message 123 to adHandler. Sizes scale from a 720x1280 reference layout.
 */
package com.Dalsanor.PhotoLabEffectPro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Full-screen pager over the shared image list in AppConfig; uriList and stringList are read at
 * the same index, so the two lists must stay aligned and equally long.
 */
public class DownloadImageActivity extends Activity implements OnClickListener{
    
	/**
	 * A shared singleton that holds the image lists, font, screen size and interaction counters.
	 */
	AppConfig config = AppConfig.getInstance();
	ImageView backButton;
	TextView titleText;
	
	FrameLayout adBar;
	FrameLayout topFrame;
	LinearLayout bottomFrame;
	
	ViewPager pager;
	
	Uri currentUri;
	String currentPath;
	
	Button startButton, shareButton, previousButton, nextButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_screen);
		// Keeps the display awake while images are being viewed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initViews();
		
		// The adapter must be set before setCurrentItem, because ViewPager ignores item changes
		// when it has no adapter.
		pagerAdapter = new ImagePagerAdapter();
		pager.setAdapter(pagerAdapter);
		Bundle b = getIntent().getExtras();
		// No bounds check: an INDEX outside stringList throws on the lookups below, and a missing
		// extras bundle throws here.
		int index = b.getInt("INDEX");
		pager.setCurrentItem(index);
		
		// The page listener is attached only after the first setCurrentItem, so onPageSelected
		// never fires for the start page and the current values are set here directly.
		currentUri = config.uriList.get(index);
		currentPath = config.stringList.get(index);
		
		
		setupAds();
		
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageSelected(int position) {
				currentUri = config.uriList.get(position);
				currentPath = config.stringList.get(position);
			}
		});
		
		config.showInterstitial(getApplicationContext(), true);
		
		// Any failure while building the Facebook banner is swallowed, so the screen still opens
		// without that banner.
		try {
			bannerAd = new AdView(DownloadImageActivity.this, getResources().getString(R.string.banner_id_fb),
					AdSize.BANNER_HEIGHT_50);
			LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.banner_container);
			bannerContainer.addView(bannerAd);
			bannerAd.loadAd();
		} catch (Exception e) {
		}
	}
	
	private void initViews() {
		topFrame = (FrameLayout) findViewById(R.id.top_frame);
		backButton = (ImageView) findViewById(R.id.back);
		titleText = (TextView) findViewById(R.id.title_text);
		pager = (ViewPager) findViewById(R.id.pager);
		previousButton = (Button) findViewById(R.id.previous);
		nextButton = (Button) findViewById(R.id.next);
		adBar = (FrameLayout) findViewById(R.id.ad_bar);
		bottomFrame = (LinearLayout) findViewById(R.id.bottom_frame);
		startButton = (Button) findViewById(R.id.start);
		// The start button is hidden here and no code in this class shows it again.
		startButton.setVisibility(View.GONE);
		shareButton = (Button) findViewById(R.id.share);
		
		titleText.setTypeface(config.font);
		shareButton.setTypeface(config.font);
		startButton.setTypeface(config.font);
		// Text is scaled against a 720px-wide reference. For example, a 1080px-wide screen gives
		// 45*1080/720 = 67px after integer division.
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * config.screenWidth / 720);
		shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44 * config.screenWidth / 720);
		startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44 * config.screenWidth / 720);
		
		setupLayoutParams();
		
		backButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}

	private void setupLayoutParams() {
		// Height is scaled against a 1280px reference: a 1920px-tall screen gives 90*1920/1280 =
		// 135px. The top and bottom frames share one params object.
		int h = 90 * config.screenHeight / 1280;
		LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,h);
		topFrame.setLayoutParams(rparams);
		bottomFrame.setLayoutParams(rparams);
		
		int bh = 110 * config.screenHeight / 1280;
		// Both button dimensions derive from screen height, so the 80:110 shape stays the same
		// whatever the screen width.
		int bw = 80 * config.screenHeight / 1280;
		
		FrameLayout.LayoutParams bparams = new FrameLayout.LayoutParams(bw, bh, Gravity.CENTER | Gravity.LEFT);
        previousButton.setLayoutParams(bparams);
        bparams = new FrameLayout.LayoutParams(bw, bh, Gravity.CENTER | Gravity.RIGHT);
        nextButton.setLayoutParams(bparams);
        
        h = 65 * config.screenHeight / 1280;
        bparams = new FrameLayout.LayoutParams(h, h, Gravity.CENTER | Gravity.LEFT);
        bparams.leftMargin = 20 * config.screenWidth/720;
        backButton.setLayoutParams(bparams);
        
        ImageView line = (ImageView) findViewById(R.id.line);
        // The divider is 2px wide on a 720px-wide screen.
        h = 2 * config.screenWidth / 720;
        LinearLayout.LayoutParams nparams = new LinearLayout.LayoutParams(h, LayoutParams.MATCH_PARENT);
        line.setLayoutParams(nparams);
	}
	
	@Override
	public void onClick(View v) {
		// The shared stream is built from the file path in currentPath, not from currentUri.
		if(v == shareButton){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/text");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"+currentPath));
			intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id="+getPackageName());
			startActivity(Intent.createChooser(intent, "Share Image by..."));
		}
		else if(v == previousButton){
			// ViewPager clamps the target to the valid range, so a tap on the first or last page
			// does not move the page but still counts toward the interstitial.
			pager.setCurrentItem(pager.getCurrentItem()-1);
			onPageNavigated();
		}
		else if(v == nextButton){
			pager.setCurrentItem(pager.getCurrentItem()+1);
			onPageNavigated();
		}
		else if(v == backButton){
			// Requests an interstitial and then closes this screen.
			config.showInterstitial(getApplicationContext(), false);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The activity finishes first, then an interstitial is requested.
		super.onBackPressed();
		config.showInterstitial(getApplicationContext(), false);
	}
	
	ImagePagerAdapter pagerAdapter;
	Handler adHandler;
	private com.facebook.ads.AdView bannerAd;
	private void setupAds() {
		// The bar stays hidden so an empty ad slot never takes space before the banner loads.
		adBar.setVisibility(View.GONE);
		// The handler is created on the main thread during onCreate, so handling message 123
		// safely changes view visibility. Returning false lets the Handler's own handleMessage run
		// too.
		adHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				switch (message.what) {
				case 123:
					adBar.setVisibility(View.VISIBLE);
					break;
				}
				return false;
			}
		});
		
		// This must run after adHandler is assigned. Otherwise the listener receives null and the
		// bar is never shown.
		loadBannerAd(adBar);
		
	}
	
	private void loadBannerAd(FrameLayout ad){
		com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
		adView.setAdUnitId(getResources().getString(R.string.banner_id));
		// SMART_BANNER lets the ad size follow the screen width.
		adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
		adView.setAdListener(new AdLoadListener(DownloadImageActivity.this,adHandler));
		ad.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	// Counts page navigations and triggers an ad once the limit is passed
	private void onPageNavigated() {
        // The counter lives in the shared config, so it persists after this activity closes. With
        // a limit of 3, the fourth tap shows the ad and resets the count to 0.
        config.interactionCount++;
        if(config.interactionCount > config.interactionLimit){
            config.interactionCount = 0;
            config.showInterstitial(getApplicationContext(), false);    
        }
    }
	
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Page count follows stringList only; uriList must be at least as long for
			// onPageSelected.
			return config.stringList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			// The view is inflated without attaching, because it is added to the container
			// explicitly at the end.
			final View page = getLayoutInflater().inflate(R.layout.image_list_item, view, false);
			assert page != null;
			FrameLayout mainFrame = (FrameLayout) page.findViewById(R.id.main_frame);
			final ImageView imageView = (ImageView) page.findViewById(R.id.image);
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, Gravity.CENTER);
			mainFrame.setLayoutParams(params);
			
			params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, Gravity.CENTER);
			// Each of the four margins is 7px on a 1280px-tall screen and is always scaled by
			// height.
			params.topMargin = 7 * config.screenHeight /1280;
			params.bottomMargin = 7 * config.screenHeight /1280;
			params.leftMargin = 7 * config.screenHeight /1280;
			params.rightMargin = 7 * config.screenHeight /1280;
			imageView.setLayoutParams(params);
			
			// Loads the file at this position's path and shows a placeholder while it decodes. fit
			// and centerInside scale the image to the view's measured size without cropping. Both
			// callbacks do nothing.
			Picasso.with(getApplicationContext()).load(new File(config.stringList.get(position)))
            .placeholder(R.drawable.loading2).fit().centerInside().into(imageView, new Callback() {
				@Override
				public void onError() {
				}
				
				@Override
				public void onSuccess() {
				}
			});
			
			view.addView(page, 0);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem returned for this position.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself serves as the key object, so a direct match is enough.
			return view.equals(object);
		}

	}
}
