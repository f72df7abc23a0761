/*
 * Lists the files in the public Pictures folder's "Photo Effect" directory as a grid of square
 * thumbnails, and opens DownloadImageActivity with the tapped position. onCreate binds and sizes
 * the views, sets up a Google AdMob banner that stays hidden until its listener reports back,
 * fills the grid, then adds a Facebook banner. The file paths live in the shared AppConfig
 * instance's stringList, which the adapter reads for both its count and each thumbnail. A tap's
 * position therefore indexes that shared list as loadImages left it.
 */
package com.Dalsanor.PhotoLabEffectPro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Collections;

public class DownloadGrid extends Activity implements OnClickListener{

	GridView gridView;
    ImageAdapter adapter;
    TextView topText, noDataText;
    ImageView backButton;
    FrameLayout topFrame; 
    FrameLayout adBar;
    /**
     * Static and public, and replaced on every initAds call. The AdLoadListener built in
     * loadBannerAd posts to it so the ad bar can be revealed on the main thread.
     */
    public static Handler handler;
	private AdView facebookAdView;

    AppConfig appState = AppConfig.getInstance();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.download_grid);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        bindViews();
        
        initAds();
        
        loadImages();
        
        appState.showInterstitial(getApplicationContext(), true);
        
        // Any failure while building or loading the Facebook banner is swallowed, so the grid
        // still works without it.
        try {
        facebookAdView = new AdView(this, getResources().getString(R.string.banner_id_fb), AdSize.BANNER_HEIGHT_50);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.banner_container);
        adContainer.addView(facebookAdView);
        facebookAdView.loadAd();
        }
        catch (Exception e)
        {
            
        }
    }

    private void bindViews()
    { 
    	
    	topFrame = (FrameLayout) findViewById(R.id.top_frame);
    	backButton = (ImageView) findViewById(R.id.back);
    	topText = (TextView) findViewById(R.id.top_text);
    	noDataText = (TextView) findViewById(R.id.no_data);
    	adBar = (FrameLayout) findViewById(R.id.ad_bar);
        gridView = (GridView) findViewById(R.id.gridView);
        
        // Runs after the findViewById calls above, since it sets layout params on those views.
        layoutViews();
        
        topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.screenWidth * 45 / 720);
        noDataText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.screenWidth * 40 / 720);
        
        topText.setTypeface(appState.font);
        noDataText.setTypeface(appState.font);

        backButton.setOnClickListener(this);
    }
    
    private void layoutViews() 
    {
        // screenHeight 1280 gives a 90 px top bar.
        int topHeight = appState.screenHeight * 90 / 1280;
        LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, topHeight);
        topFrame.setLayoutParams(linearParams);
         
        // layout the back button inside the topFrame
        int buttonSize = appState.screenHeight * 65 / 1280;
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(buttonSize, 
      		  																buttonSize, 
      		  																Gravity.LEFT | 
      		  																Gravity.CENTER_VERTICAL);
        // screenWidth 720 gives a 20 px left margin, and 1080 gives 30 px.
        int margin = appState.screenWidth * 20 / 720;
        frameParams.leftMargin = margin;
        backButton.setLayoutParams(frameParams);

        // screenHeight 1280 gives 10 px between rows.
        gridView.setVerticalSpacing(appState.screenHeight * 10 / 1280);
    }
    
    private void loadImages()
    {
        // load images from disk and insert them to the grid view
        
    	appState.stringList.clear();
    	
    	// The folder is read again on each onCreate; stringList was cleared just above, so paths
    	// are not doubled across visits.
    	String targetPath = Environment.getExternalStoragePublicDirectory
                        		(Environment.DIRECTORY_PICTURES) + File.separator + "Photo Effect";
    	
        // Read all files sorted into the values-array
        File directory = new File(targetPath);

        if (directory.isDirectory()) 
        {
        	File[] files = directory.listFiles();
	        // listFiles returns null when the folder cannot be read, which falls through to the
	        // empty-list case.
	        if (files != null && files.length > 0) 
	        {
	            for (int i = 0; i < files.length; i++) 
	            {
	                Uri imageUri;
	            	String fullName = files[i].getAbsolutePath();
	                appState.stringList.add(fullName);
	                File imageFile = new File(fullName);
	                imageUri = Uri.fromFile(imageFile);
	                appState.uriList.add(imageUri);
	            }
	        }
        }
        
        if(appState.stringList.size() > 0) 
        {
        	// listFiles gives no set order, and this reversal is the only reordering done.
        	// Positions in the grid, and the INDEX sent on tap, refer to this reversed stringList.
        	Collections.reverse(appState.stringList);
            adapter = new ImageAdapter();
            gridView.setAdapter(adapter);
        	gridView.setVisibility(View.VISIBLE);
        	noDataText.setVisibility(View.GONE);
        }
        else
        {
        	gridView.setVisibility(View.GONE);
        	noDataText.setVisibility(View.VISIBLE);
        }
    }
    
    private class ImageAdapter extends BaseAdapter
    {

        public int getCount() 
        {
            return appState.stringList.size();
        }

        /**
         * Returns the position itself, not the path; nothing here reads it.
         */
        public Object getItem(int position) 
        {
            return position;
        }

        public long getItemId(int position) 
        {
            return position;
        }

        class ViewHolder
        {
        	FrameLayout imageFrame;
        	ImageView imageView;
        }

        /**
         * Inflation, sizing and colouring happen only for a new row view. Recycled views reuse the
         * ViewHolder stored as the tag and only get a new image and click listener.
         */
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            { 
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.image_list_item, parent, false);
            
                holder = new ViewHolder();
                holder.imageFrame = (FrameLayout) convertView.findViewById(R.id.main_frame);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);

                FrameLayout.LayoutParams linearParams;
                // Square cells of screenWidth/2.2: 327 px at 720, so two take 654 of 720 px.
                linearParams = new FrameLayout.LayoutParams((int)(appState.screenWidth/2.2), 
                										(int)(appState.screenWidth/2.2), Gravity.CENTER);
                holder.imageFrame.setLayoutParams(linearParams);
                
                linearParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
                					  					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                // screenHeight 1280 gives a 4 px inset on each side. The coloured frame set below
                // shows through it as a border.
                linearParams.topMargin = (appState.screenHeight * 4 / 1280);
                linearParams.bottomMargin = (appState.screenHeight * 4 / 1280);
                linearParams.leftMargin = (appState.screenHeight * 4 / 1280);
                linearParams.rightMargin = (appState.screenHeight * 4 / 1280);
                holder.imageView.setLayoutParams(linearParams);

                holder.imageFrame.setBackgroundColor(getResources().getColor(R.color.button_color));
                
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
			// fit() waits until the ImageView is measured and resizes the file to its square
			// bounds. centerCrop fills the cell and trims the longer side, and the placeholder
			// shows until decoding ends. Both callbacks are empty, so a failed load leaves the
			// placeholder.
			Picasso.with(getApplicationContext())
			.load(new File(appState.stringList.get(position)))
			.placeholder(R.drawable.loading2)
			.fit()
			.centerCrop()
			.into(holder.imageView, new Callback()
			{
			        @Override
			        public void onSuccess() {
			        }

			        @Override
			        public void onError() {
			        }
			});
			
			// A listener is set on each bind, so a recycled view opens the position it now shows
			// and not the one it was built for.
			convertView.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                	Intent intent = new Intent(DownloadGrid.this, DownloadImageActivity.class);
                	intent.putExtra("INDEX", position);
                	startActivity(intent);
                }
            });
			
            return convertView;
        }
    }
    
    /**
     * Needs adBar bound first. The bar starts hidden so no empty space shows before an ad arrives.
     */
    private void initAds()
    {
    	// hide the adbar by setting its visibility to gone
    	adBar.setVisibility(View.GONE);
    	
    	// handler that listens to Google AdMob events
    	handler = new Handler(new Handler.Callback() 
        {
			@Override
			public boolean handleMessage(Message msg) 
			{
				// when a new AdMob event is received
				if(msg.what == 123)
				{
					// show the adbar
					adBar.setVisibility(View.VISIBLE);
				}
				
				return false;
			}

        });
    	
    	// load the Google AdMob bannerView
    	loadBannerAd(adBar);
    }
    
    private void loadBannerAd(FrameLayout adBar)
    {
        //create a new bannerView: Google Admob
        com.google.android.gms.ads.AdView bannerView = new com.google.android.gms.ads.AdView(this);
        
        //set its ad unit id (from res/string resoures)
        bannerView.setAdUnitId(getResources().getString(R.string.banner_id));
        
        //set its ad size and add its AdListener
        bannerView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        // The handler must already be assigned here, which is why initAds creates it before
        // calling this method.
        bannerView.setAdListener(new AdLoadListener(this, handler));
    
        //add this to the frame layout
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                                   FrameLayout.LayoutParams.WRAP_CONTENT, 
                                                   FrameLayout.LayoutParams.WRAP_CONTENT, 
                                                   Gravity.CENTER_HORIZONTAL);
        adBar.addView(bannerView, params);
        
        //Start loading the ad in the background.
        bannerView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }

	/**
	 * Only the back button is registered with this listener. It requests an interstitial with
	 * false and closes the screen, the same as the system back key.
	 */
	public void onClick(View v) 
	{
		if(v == backButton)
		{
        	appState.showInterstitial(getApplicationContext(), false);
			finish();
		}
	}

	@Override
	public void onBackPressed() 
	{
		// The activity finishes first; the interstitial request with false follows, as with the
		// on-screen back button.
		super.onBackPressed();
		
    	appState.showInterstitial(getApplicationContext(), false);
	}
}
