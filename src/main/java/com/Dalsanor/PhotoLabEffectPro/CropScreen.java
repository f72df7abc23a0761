package com.Dalsanor.PhotoLabEffectPro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cropper.CropImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

/**
 * Loads the image at the intent's data URI off the UI thread, lets the user crop it freely, and
 * hands the result to EditActivity through the shared AppConfig.
 */
public class CropScreen extends Activity  implements OnClickListener{
	
    ImageView backButton, 
    rateButton, verticalDivider, horizontalDivider1, horizontalDivider2;
    Button cancelButton, okButton;
    TextView titleText;
    CropImageView cropView;
    ProgressBar progressBar;
    FrameLayout adBar, imageFrame, topFrame;
    Bitmap sourceBitmap;
    Uri imageUri;
    Handler handler;
    LinearLayout bottomFrame;
    AppConfig appState = AppConfig.getInstance();
    boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.crop_screen);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        imageUri = getIntent().getData();
        bindViews();
        
        // show a progress bar while the image is loading
        progressBar.setVisibility(View.VISIBLE);
        cropView.setCropMode(CropImageView.CropMode.FREE);
        
        try 
        {
        	// load the image as AsyncTask to prevent UI lock
        	new LoadImageTask().execute();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        } 
        
    	// initialize the ads
    	initAds();
    
        // Called with true only here on entry; every exit path of this screen passes false.
        appState.showInterstitial(getApplicationContext(), true);
    }

    private void bindViews()
    {  
    	topFrame = (FrameLayout) findViewById(R.id.top_frame);
    	backButton = (ImageView) findViewById(R.id.back);	
    	titleText = (TextView) findViewById(R.id.title_text);	
    	rateButton = (ImageView) findViewById(R.id.rate);	
    	imageFrame = (FrameLayout) findViewById(R.id.image_frame);	
    	cropView = (CropImageView) findViewById(R.id.image);
    	adBar = (FrameLayout) findViewById(R.id.adbar);
    	bottomFrame = (LinearLayout) findViewById(R.id.bottom_frame);
    	cancelButton = (Button) findViewById(R.id.cancel);
    	verticalDivider = (ImageView) findViewById(R.id.line);
    	okButton = (Button) findViewById(R.id.ok);
    	progressBar = (ProgressBar) findViewById(R.id.progressBar1);
    	horizontalDivider1 = (ImageView) findViewById(R.id.line1);
    	horizontalDivider2 = (ImageView) findViewById(R.id.line2);

        // set the size of the top and bottom frames
        int topHeight = appState.screenHeight * 100 / 1280;
        LayoutParams linearParams = new LinearLayout.LayoutParams(
                                                        LayoutParams.FILL_PARENT, topHeight);
        topFrame.setLayoutParams(linearParams);
        // One params object serves both frames, so they always share the same height.
        bottomFrame.setLayoutParams(linearParams);
        
        // set the back button size
        int buttonSize = appState.screenHeight * 70 / 1280;
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(buttonSize, 
        													  buttonSize, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // screenWidth 1080 gives 1080*20/720 = 30 px.
        int leftMargin = appState.screenWidth * 20 / 720;
        frameParams.leftMargin = leftMargin;
        backButton.setLayoutParams(frameParams);
         
        // set the rate button size
        frameParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, 
        													  Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        int rightMargin = appState.screenWidth * 20 / 720;
        frameParams.rightMargin = rightMargin;
        rateButton.setLayoutParams(frameParams);
        
        // set the size of the divider
        int dividerWidth = appState.screenWidth * 4 / 720;
        linearParams = new LinearLayout.LayoutParams(dividerWidth, LayoutParams.MATCH_PARENT);
        verticalDivider.setLayoutParams(linearParams);
        // The same thickness is reused as the height of the horizontal dividers.
        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerWidth);
        horizontalDivider1.setLayoutParams(linearParams);
        horizontalDivider2.setLayoutParams(linearParams);
        
        // set the size of the progress bar
        int progressHeight = appState.screenWidth * 70 / 720;
        frameParams = new FrameLayout.LayoutParams(progressHeight, progressHeight, Gravity.CENTER);
        progressBar.setLayoutParams(frameParams);
        
        // set the image frame size
        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
        											 LayoutParams.MATCH_PARENT, 1f);
        int margin = appState.screenWidth * 15 / 720;
        linearParams.rightMargin = margin;
        linearParams.leftMargin = margin;
        linearParams.bottomMargin = margin;
        linearParams.topMargin = margin;
        imageFrame.setLayoutParams(linearParams);

        // add some padding to crop view
        cropView.setPadding(appState.screenWidth * 25 / 720, appState.screenWidth * 25 / 720, 
        		appState.screenWidth * 25 / 720, appState.screenWidth * 25 / 720);
        
        // set the size of the title text
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.screenWidth * 50 / 720);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.screenWidth * 40 / 720);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.screenWidth * 40 / 720);
        
        titleText.setTypeface(appState.font);
        cancelButton.setTypeface(appState.font);
        okButton.setTypeface(appState.font);

        backButton.setOnClickListener(this); 	
        rateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        
        rateButton.setVisibility(View.GONE);
    }
    
    public void onClick(View v)
    {
    	if(v == backButton)
    	{
        	appState.showInterstitial(getApplicationContext(), false);
    		finish();
    	}
    	else if(v == rateButton)
    	{
        	try
        	{
        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        	}
        	catch (ActivityNotFoundException anfe)
        	{
            	startActivity(new Intent(Intent.ACTION_VIEW,
            	    		  Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        	}
    	}
    	else if(v == cancelButton)
    	{
        	appState.showInterstitial(getApplicationContext(), false);
    		finish();
    	}
    	else if(v == okButton && sourceBitmap != null)
    	{
    		// The cropped bitmap is handed over through the singleton rather than the intent;
    		// finish() drops this screen so going back from EditActivity does not return here.
    		appState.bitmap = cropView.getCroppedBitmap();
    		startActivity(new Intent(getApplicationContext(), EditActivity.class));
    		finish();
    	}
    }
    
    /**
     * A null bitmap leaves the crop view empty; showResult has already hidden the progress bar by
     * then.
     */
    private void showBitmap(Bitmap bitmap)
    {
        if ( bitmap != null)
        {
            try 
            {
                cropView.setImageBitmap(bitmap);
                progressBar.setVisibility(View.GONE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
	@Override
	public void onBackPressed() 
	{
		// super runs first and finishes the activity; the interstitial call follows it.
		super.onBackPressed();
		
    	appState.showInterstitial(getApplicationContext(), false);
	}

    /**
     * The handler must be created before loadBannerAd, which passes it to AdLoadListener; the bar
     * stays hidden until that listener posts a message.
     */
    private void initAds()
    {
    	// hide the adbar by setting its visibility to gone
    	adBar.setVisibility(View.GONE);
    	
    	// handler that listens to Google AdMob events
    	handler = new Handler(new Handler.Callback() 
        {
			// Only what == 123 reveals the bar; returning false lets Handler.handleMessage also
			// run.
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
    
    /**
     * The banner is added while adBar is still GONE, so it only appears once the handler reacts.
     */
    private void loadBannerAd(FrameLayout adBar)
    {
        //create a new bannerView: Google Admob
        AdView bannerView = new AdView(this);
        
        //set its ad unit id (from res/string resoures)
        bannerView.setAdUnitId(getResources().getString(R.string.banner_id));
        
        //set its ad size and add its AdListener
        bannerView.setAdSize(AdSize.SMART_BANNER);
        bannerView.setAdListener(new AdLoadListener(this, handler));
    
        //add this to the frame layout
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                                   FrameLayout.LayoutParams.WRAP_CONTENT, 
                                                   FrameLayout.LayoutParams.WRAP_CONTENT, 
                                                   Gravity.CENTER_HORIZONTAL);
        adBar.addView(bannerView, params);
        
        //Start loading the ad in the background.
        bannerView.loadAd(new AdRequest.Builder().build());
    }
    
    /**
     * Resolves the URI to a path, decodes the image sampled down to fit within 612x816 with its
     * aspect kept, then applies the EXIF rotation; null when nothing can be decoded.
     */
    private Bitmap decodeScaledBitmap(Uri bitmapUri)
    {
    	Bitmap bitmap = null;
    	String imagePath = getPathFromUri(bitmapUri);
    	
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory
		// With inJustDecodeBounds set this returns null and only fills options.outWidth/outHeight.
		bitmap = BitmapFactory.decodeFile(imagePath, options);

		int requiredWidth = 612;
		int requiredHeight = 816;
		
		int actualWidth = options.outWidth;
		int actualHeight = options.outHeight;
		
		// determine how much to scale down the image
		
		float aspectRatio = ((float)actualWidth/(float)actualHeight);
		float pageAspectRatio = ((float)requiredWidth/(float)requiredHeight);
		
		int newWidth = actualWidth;
		int newHeight = actualHeight;
		
		// Only images larger than 612x816 in some dimension are resized; smaller ones keep their
		// size.
		if((newHeight>requiredHeight) || (newWidth>requiredWidth))
		{
			if(aspectRatio<pageAspectRatio)
			{
				// with less than required height
				newHeight = requiredHeight;
				// A 2000x4000 image (ratio 0.5 < 0.75) becomes 816 high and 816/4000*2000 = 408
				// wide.
				newWidth = (int) (((float)newHeight/(float)actualHeight)*actualWidth);
			}
			else if(aspectRatio>pageAspectRatio)
			{
				// with greater than required width
				newWidth = requiredWidth;
				// A 4000x3000 image (ratio 1.33 > 0.75) becomes 612 wide and 612/4000*3000 = 459
				// high.
				newHeight = (int) (((float)newWidth/(float)actualWidth)*actualHeight);
			}
			else
			{
				// the ratios of the images are the same
				newHeight = requiredHeight;
				newWidth = requiredWidth;
			}
		}
		
		// load the bitmap with the option
		options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);
		// The sample size is computed from the bounds pass, so it has to be set before bounds-only
		// decoding is switched off.
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// 16 KB scratch buffer the decoder uses while reading the file.
		options.inTempStorage = new byte[16 * 1024]; 
		
		try
		{
			// only v large bitmaps may throw out of memory error on this line
			bitmap = BitmapFactory.decodeFile(imagePath, options);
		}
		catch (OutOfMemoryError e) 
		{
		    e.printStackTrace();
		}
		
		// no path, or a file that is no picture: nothing to show
		if (bitmap == null)
			return null;
		
		Bitmap scaledBitmap = null;
		
		try
		{
			scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError e) 
		{
		    e.printStackTrace();
		    return null;
		}
		
		// get the exact scale of the image required to draw scaledBitmap below
	
		float ratioX = (float)newWidth / (float)options.outWidth;
		// After the full decode outWidth/outHeight hold the sampled bitmap's size, so these ratios
		// stretch it to exactly newWidth x newHeight; a 1000-wide decode drawn into 612 gives
		// ratioX 0.612.
		float ratioY = (float)newHeight / (float)options.outHeight;
		float x = newWidth/2.0f;
		float y = newHeight/2.0f;
		
		// draw the bitmap on scaledBitmap
		Matrix scaleMatrix = new Matrix();
		// Scaling pivots on the centre and the bitmap is drawn centred on the same point, so it
		// fills scaledBitmap with no offset.
		scaleMatrix.setScale(ratioX, ratioY, x, y);
		
		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2,
               			                  new Paint(Paint.FILTER_BITMAP_FLAG));
		
    	try 
    	{
    		// check for the orientation of the image
    		
    	    ExifInterface exif = new ExifInterface(imagePath);
    	    
    	    // Only ROTATE_90, ROTATE_180 and ROTATE_270 change the matrix; any other value,
    	    // including UNDEFINED when the tag is absent, leaves it as identity.
    	    int exifOrient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    	    Log.d("EXIF", "Exif: " + exifOrient);
    	    Matrix matrix = new Matrix();
    	    
    	    // if the image is taken from default camera app then rotate it properly
    	    
    	    if (exifOrient == ExifInterface.ORIENTATION_ROTATE_90) 
    	    {
    	        matrix.postRotate(90);
    	        Log.d("EXIF", "Exif: " + exifOrient);
    	    } 
    	    else if (exifOrient == ExifInterface.ORIENTATION_ROTATE_180) 
    	    {
    	        matrix.postRotate(180);
    	        Log.d("EXIF", "Exif: " + exifOrient);
    	    } 
    	    else if (exifOrient == ExifInterface.ORIENTATION_ROTATE_270) 
    	    {
    	        matrix.postRotate(270);
    	        Log.d("EXIF", "Exif: " + exifOrient);
    	    }
    	    
    	    // For 90 and 270 the copy swaps the sides, so 612x459 becomes 459x612; filtering
    	    // smooths the rotated pixels. An IOException skips this step and returns the bitmap
    	    // unrotated.
    	    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true); 
    	} 
    	catch (IOException e) 
    	{
    	    e.printStackTrace();
    	}
		
    	return scaledBitmap;
    }
    
    /**
     * Returns null for non-primary storage volumes, unrecognised document authorities, downloads
     * ids that are neither numeric nor "raw:" and schemes other than content and file.
     */
    private String getPathFromUri(Uri uri)
    {
        String path = null;
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        // DocumentProvider
        if (isKitKat && DocumentsContract.isDocumentUri(getApplicationContext(), uri)) 
        {
            if (isExternalStorageDocument(uri)) 
            {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id has the form "type:rest"; split[1] requires the colon to be
                // present.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) 
                {
                    path =
                            Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } 
            else if (isDownloadsDocument(uri))
            {
                final String id = DocumentsContract.getDocumentId(uri);
                // Newer systems give "raw:<path>" or other ids that are no number; only a numeric
                // id selects a row of the public downloads.
                if (id.startsWith("raw:"))
                {
                    path = id.substring(4);
                }
                else if (id.matches("\\d+"))
                {
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                    path = queryDataColumn(getApplicationContext(), contentUri, null, null);
                }
            } 
            else if (isMediaDocument(uri)) 
            {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri;
                
                if ("image".equals(type)) 
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } 
                else if ("video".equals(type)) 
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } 
                else if ("audio".equals(type)) 
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                else
                	contentUri = null;

                // The part after the colon selects the MediaStore row by _id; an unknown type
                // leaves contentUri null when the query runs.
                final String selection = "_id=?";
                final String[] selectionArgs = new String[] {
                        split[1]
                };

                path = queryDataColumn(getApplicationContext(), contentUri, selection, selectionArgs);
            }
        }
        else
        {
        	// general case before KitKat
            if ("content".equalsIgnoreCase(uri.getScheme()))
            {
            	path = queryDataColumn(getApplicationContext(), uri, null, null);
            }
            else if ("file".equalsIgnoreCase(uri.getScheme()))
            {
            	path = uri.getPath();
            }
        }

        return path;
    }

    /**
     * Returns the DATA column of the first row, or null when the cursor is null or empty or the
     * query fails; the cursor is closed on every path.
     */
    private String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {
                column
        };
        
        String dataValue;

        try 
        {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            
            if (cursor != null && cursor.moveToFirst()) 
            {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                dataValue = cursor.getString(column_index);
            }
            else
            	dataValue = null;
        }
        catch (Throwable e)
        {
            // a failed query yields no path
            dataValue = null;
        }
        finally 
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        return dataValue;
    }

    private boolean isExternalStorageDocument(Uri uri) 
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isDownloadsDocument(Uri uri) 
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri) 
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    
	    // imageRatio is the image's pixel count and actualRatio twice the requested area:
	    // 4000x3000 gives 12,000,000 against 612*459*2 = 561,816.
	    float imageRatio = (float)(width * height);
	    float actualRatio = (float)(reqWidth * reqHeight)*2.0f;
	
	    if (height > reqHeight || width > reqWidth) 
	    {
	
	        // Calculate ratios of height and width to requested height and width
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        // Rounded, so 4000/612 = 6.54 becomes 7; the smaller of the two ratios is kept.
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        
	        // Choose the smallest ratio as inSampleSize value, this will guarantee
	        // a final image with both dimensions larger than or equal to the
	        // requested height and width.
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    
	    // Raises the sample until the sampled pixel count is at most twice the requested area; in
	    // the 4000x3000 case 12,000,000/49 = 244,898 already passes, so 7 stands.
	    while ((imageRatio/((float)(inSampleSize*inSampleSize))) > actualRatio)
	    	inSampleSize++;
	
	    return inSampleSize;
	}
	
	//AsyncTask to load image to prevent blocking the Main UI thread
    private class LoadImageTask extends AsyncTask<String, String, String>
    {
         @Override
         protected String doInBackground(String... params)
         {
             return loadBitmap(params);
         }

         @Override
         protected void onPostExecute(String result)
         {
             showResult(result);
         }

         @Override
         protected void onPreExecute()
         {
              super.onPreExecute();
              
              // hide all the views except the progress bar
              bottomFrame.setVisibility(View.GONE);
              progressBar.setVisibility(View.VISIBLE);
         }
         
         protected String loadBitmap(String... url) 
         {
             // Written on the worker thread and read only in onPostExecute, which AsyncTask runs
             // after doInBackground returns.
             sourceBitmap = decodeScaledBitmap(imageUri);
             return null;
         }
         
         protected void showResult(String address)
         {
             // showResult is reached from onPostExecute, so the superclass hook runs here.
             super.onPostExecute(address);
             
             // show all the views
             progressBar.setVisibility(View.GONE);
             bottomFrame.setVisibility(View.VISIBLE);
             
             // show the image onto the ImageView
             showBitmap(sourceBitmap);
         }         
      }
}
