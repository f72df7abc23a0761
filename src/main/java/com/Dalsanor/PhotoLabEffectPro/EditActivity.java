/*
 * Shows the picture held in the shared AppConfig, offers a scrolling strip of effect thumbnails,
 * and sends the original as a JPEG to a remote HTTP server for each effect the user picks. A
 * background StyleProcessTask makes that request, and the picture it gets back is cached per
 * effect in styleBitmaps. A seek bar blends the cached result over the original. Save writes
 * currentBitmap to the public Pictures folder and opens a share dialog. An effect whose flag is
 * not "0" first opens VideoScreen, and a RESULT_OK unlocks and persists that flag. currentBitmap,
 * selectedStyle, retryCount and processStartTime are shared between the UI thread and the task,
 * and banner ads sit in the top bar, the processing dialog and the save dialog.
 */
package com.Dalsanor.PhotoLabEffectPro;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.ixdedex.compat.ViewAlphaCompat;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import service.PersistentCookieJar;
import service.cache.SetCookieCache;
import service.persistence.SharedPrefsCookiePersistor;

public class EditActivity extends Activity implements OnClickListener {

	ImageView backButton, saveButton;
	ImageView editedImage;
	SeekBar alphaSeekBar;
	TextView internetMessage;
	Animation slideAnimation;

	// List
	LinearLayout styleListLayout, bottomLayout;
	HorizontalScrollView horizontalScroll;
	/**
	 * Parallel arrays indexed by position in frameStyles, filled in initStyleList; index i in each
	 * refers to the same list item, and settings.flags and styleBitmaps use the same index.
	 */
	ImageView[] styleImages, selectIcons, lockIcons;
	FrameLayout[] frameContainers;

	// Style
	AppConfig settings = AppConfig.getInstance();
	/**
	 * -1 means nothing has been picked yet; otherwise the index of the effect shown or being
	 * fetched, and handleResult stores its result under this index.
	 */
	int selectedStyle = -1;
	int defaultIndex = -1;

	// Loading
	boolean isLoading = false;
	ProgressBar progressBar;

	// Bitmap
	Bitmap originalBitmap, currentBitmap, styleBitmaps[];

	/**
	 * Built lazily on first use by showNativeDialog and reused for every request; it stays up from
	 * onPreExecute until onProcessingDone dismisses it.
	 */
	Dialog nativeDialog;

	/**
	 * Each handler makes its ad container visible on a message whose what is 123; each is handed
	 * to an AdLoadListener when its banner is created.
	 */
	Handler topAdHandler, bottomAdHandler, nativeAdHandler;

	// Save Option
	FrameLayout photoFrame, topAdBar;
	FrameLayout dialogAdBar;
	/**
	 * Absolute path of the last written JPEG; the save dialog's image, share and attach buttons
	 * all read it, so it must be set before showSaveDialog runs.
	 */
	String savedPath;
	Dialog saveDialog;
	TextView saveTitle;
	ImageView dialogImage;
	ProgressBar dialogProgress;
	FrameLayout nativeAdFrame;
	TextView nativeDesc;

	/**
	 * Filled from settings.getConfig in onCreate and used as the host of every effect request,
	 * with serverPort as its port.
	 */
	String serverHost = "";
	int serverPort = 8080;

	/**
	 * Order matters: the position of each entry is the index used for the thumbnails, for
	 * settings.flags lock states and for the styleBitmaps cache, so reordering entries changes
	 * which stored lock flag applies to which effect. getLink becomes the middle path segment of
	 * the request, and getItemId is the thumbnail resource.
	 */
	FrameStyle[] frameStyles = {
	new FrameStyle("style58", R.drawable.s58, "Lacrima"),
			new FrameStyle("style54", R.drawable.s54, "Childhood"),
			new FrameStyle("style60", R.drawable.s60, "Highlight", true),
			new FrameStyle("style18", R.drawable.s18, "Retrospect"),
			new FrameStyle("style53", R.drawable.s53, "Rainbow"),

			new FrameStyle("style59", R.drawable.s59, "Shamrock", true),
			new FrameStyle("style32", R.drawable.s32, "Passenger"),
			new FrameStyle("style57", R.drawable.s57, "Surprise"),
			new FrameStyle("style41", R.drawable.s41, "Zone"),

			new FrameStyle("style25", R.drawable.s25, "Distance"),
			new FrameStyle("style48", R.drawable.s48, "Absence"),
			new FrameStyle("style11", R.drawable.s11, "Kinetic"),
			new FrameStyle("style16", R.drawable.s16, "Despair"),

			new FrameStyle("style5", R.drawable.s5, "Linear"),
			new FrameStyle("style35", R.drawable.s35, "Landscape"),
			new FrameStyle("style61", R.drawable.s61, "Festival", true),
			new FrameStyle("style47", R.drawable.s47, "Singularity"),

			new FrameStyle("style37", R.drawable.s37, "Aviator"),
			new FrameStyle("style55", R.drawable.s55, "Dreams"),
			new FrameStyle("style19", R.drawable.s19, "Projection"),
			new FrameStyle("style45", R.drawable.s45, "Innocence"),

			new FrameStyle("style12", R.drawable.s12, "Dialogue"),
			new FrameStyle("style6", R.drawable.s6, "Vision"),
			new FrameStyle("style8", R.drawable.s8, "Cosmic"),
			new FrameStyle("style1", R.drawable.s1, "Poetry"),

			new FrameStyle("style26", R.drawable.s26, "Ellipse"),
			new FrameStyle("style2", R.drawable.s2, "Elegance"),
			new FrameStyle("style44", R.drawable.s44, "Manifesto"),
			new FrameStyle("style17", R.drawable.s17, "Experience"),

			new FrameStyle("style52", R.drawable.s52, "Shadow"),
			new FrameStyle("style46", R.drawable.s46, "Sentiment"),
			new FrameStyle("style15", R.drawable.s15, "Sketch"),
			new FrameStyle("style29", R.drawable.s29, "Substance"),

			new FrameStyle("style43", R.drawable.s43, "Desire"),
			new FrameStyle("style30", R.drawable.s30, "Transform"),
			new FrameStyle("style34", R.drawable.s34, "Formation"),
			new FrameStyle("style38", R.drawable.s38, "Superhero"),

			new FrameStyle("style56", R.drawable.s56, "Galaxy"),
			new FrameStyle("style13", R.drawable.s13, "Limitation"),
			new FrameStyle("style4", R.drawable.s4, "Intensity"),
			new FrameStyle("style9", R.drawable.s9, "Joke"),

			new FrameStyle("style14", R.drawable.s14, "Deformation"),
			new FrameStyle("style31", R.drawable.s31, "Unique"),
			new FrameStyle("style50", R.drawable.s50, "Fountain"),
			new FrameStyle("style10", R.drawable.s10, "Mosaic"),

			new FrameStyle("style51", R.drawable.s51, "Forest"),
			new FrameStyle("style42", R.drawable.s42, "Boundry"),
			new FrameStyle("style28", R.drawable.s28, "Present"),
			new FrameStyle("style36", R.drawable.s36, "Departure"),

			new FrameStyle("style49", R.drawable.s49, "Flash"),
			new FrameStyle("style24", R.drawable.s24, "Dimension"),
			new FrameStyle("style7", R.drawable.s7, "Abstract"),
			new FrameStyle("style21", R.drawable.s21, "Venus") };

	/**
	 * Configured in onCreate with a cookie jar persisted in shared preferences, so server cookies
	 * survive across requests and app restarts.
	 */
	OkHttpClient httpClient;
	/**
	 * processStartTime is taken when an uncached effect is clicked and is not reset on retries, so
	 * the minimum delay in doInBackground is measured from the original click.
	 */
	long processStartTime, processEndTime;
	/**
	 * Counts consecutive undecodable responses for the current effect; reset to 0 by any final
	 * outcome in handleResult.
	 */
	int retryCount = 0;
	int minDelayMillis = 8000; // minimum time a style request appears to take
	/**
	 * Index of the locked effect whose video screen is open; read back in onActivityResult to know
	 * which flag to clear.
	 */
	int pendingStyle = 0;

	// #############################################################
	// Activity Lifecycle
	// #############################################################

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dp);

		// Keeps the screen on while the activity is visible, so it does not sleep during a
		// processing wait that can last many seconds.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		settings.showInterstitial(getApplicationContext(), true);

		initViews();

		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			// permitAll lifts StrictMode's thread checks, so disk work done on the UI thread, such
			// as the JPEG write in saveImage, is not flagged.
			StrictMode.setThreadPolicy(policy);
		}

		serverHost = settings.getConfig(getApplicationContext());

		try {
			// Both fields point at the same shared bitmap at first; originalBitmap stays the
			// unprocessed source for uploads and blending, while currentBitmap follows whatever is
			// on screen.
			originalBitmap = settings.bitmap;
			currentBitmap = settings.bitmap;

			editedImage.setImageBitmap(settings.bitmap);
			progressBar.setVisibility(FrameLayout.GONE);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// Connect, read and write timeouts are each 60 seconds, so a single slow request can
			// hold the processing dialog up to that long per phase.
			httpClient = new OkHttpClient.Builder()
					.cookieJar(new PersistentCookieJar(new SetCookieCache(),
							new SharedPrefsCookiePersistor(
									getApplicationContext())))
					.connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(60, TimeUnit.SECONDS).build();
		} else {
			httpClient = new OkHttpClient.Builder()
					.cookieJar(new PersistentCookieJar(new SetCookieCache(),
							new SharedPrefsCookiePersistor(
									getApplicationContext())))
					.connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(60, TimeUnit.SECONDS).build();
		}

		horizontalScroll.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Counts one interaction each time the user lifts a finger from the thumbnail
				// strip; returning false lets the scroll view still handle the touch.
				if (event.getAction() == MotionEvent.ACTION_UP)
					recordInteraction();
				return false;
			}
		});

		initTopAd();

		if (!settings.isNetworkConnected(getApplicationContext()))
			internetMessage.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.back_btn);
		saveButton = (ImageView) findViewById(R.id.save_btn);

		photoFrame = (FrameLayout) findViewById(R.id.photo_frame);
		horizontalScroll = (HorizontalScrollView) findViewById(R.id.horizontalview);
		styleListLayout = (LinearLayout) findViewById(R.id.linear_scroll);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_linear);

		topAdBar = (FrameLayout) findViewById(R.id.adbar);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		editedImage = (ImageView) findViewById(R.id.edited_image);
		alphaSeekBar = (SeekBar) findViewById(R.id.seekBarAlpha);

		internetMessage = (TextView) findViewById(R.id.internet);
		internetMessage.setVisibility(FrameLayout.GONE);

		slideAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.from_toptobottom);

		layoutViews();

		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		// Save stays disabled and half transparent until the first effect request finishes, when
		// onProcessingDone enables it.
		saveButton.setEnabled(false);
		ViewAlphaCompat.setAlpha(saveButton, 0.5f);

		alphaSeekBar.setVisibility(View.GONE);
		// Must run after the views are found and layoutViews has run, since it reads
		// settings.screenWidth and adds items to styleListLayout.
		initStyleList();

		// Alpha Seekbar
		alphaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				try {

					// a style still being fetched has no picture to blend yet
					if (currentBitmap != null && styleBitmaps[selectedStyle] != null) {
						// Starts from the cached result of the selected effect on every change
						// rather than from the last blend, so moving the bar back and forth never
						// stacks blends.
						currentBitmap = styleBitmaps[selectedStyle];
						currentBitmap = blendBitmaps(originalBitmap,
								currentBitmap, progress);

						editedImage.setImageBitmap(currentBitmap);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// #############################################################
	// METHODS
	// #############################################################

	public static Bitmap blendBitmaps(Bitmap bottomImage, Bitmap topImage,
			int alpha) {

		// Scales the bottom image to the top image's size, draws it, then draws the top image over
		// it with paint alpha progress × 2.55. Progress 100 gives alpha 255, so only the effect
		// shows; 50 gives 127 (127.5 truncated); 0 shows only the original. A new bitmap is
		// returned on every call.
		Bitmap bottomScaledImage = Bitmap.createScaledBitmap(bottomImage,
				topImage.getWidth(), topImage.getHeight(), true);

		Bitmap combo = Bitmap.createBitmap(topImage.getWidth(),
				topImage.getHeight(), bottomScaledImage.getConfig());

		Canvas canvas = new Canvas(combo);
		canvas.drawBitmap(bottomScaledImage, 0, 0, null);

		Paint paint = new Paint();

		paint.setAlpha((int) (alpha * 2.55f));
		canvas.drawBitmap(topImage, 0, 0, paint);

		return combo;
	}

	/**
	 * Builds one inflated item per frameStyles entry and appends it to the strip in order. Sizes
	 * are scaled from a 720-pixel-wide reference: on a 1080-wide screen a thumbnail is
	 * 1080×180/720 = 270 pixels square, the label 60 pixels high, and each side margin 10 pixels
	 * (10.5 truncated).
	 */
	private void initStyleList() {
		frameContainers = new FrameLayout[frameStyles.length];
		styleImages = new ImageView[frameStyles.length];
		selectIcons = new ImageView[frameStyles.length];

		styleBitmaps = new Bitmap[frameStyles.length];
		lockIcons = new ImageView[frameStyles.length];

		int imageSize = (settings.screenWidth * 180) / 720;
		int textHeight = (settings.screenWidth * 40) / 720;

		for (int i = 0; i < frameStyles.length; i++) {
			View view = getLayoutInflater().inflate(
					R.layout.frame_list_item_new, null);

			frameContainers[i] = (FrameLayout) view.findViewById(R.id.frame);
			selectIcons[i] = (ImageView) view.findViewById(R.id.select);
			styleImages[i] = (ImageView) view.findViewById(R.id.image);

			TextView textView = (TextView) view.findViewById(R.id.name);

			lockIcons[i] = (ImageView) view.findViewById(R.id.lock);

			selectIcons[i].setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					imageSize, imageSize, Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);

			params.leftMargin = params.rightMargin = (settings.screenWidth * 7)
					/ 720;

			frameContainers[i].setLayoutParams(params);

			LayoutParams textParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, textHeight, Gravity.BOTTOM);
			textView.setLayoutParams(textParams);

			// LOCKED
			if (settings.flags[i].equalsIgnoreCase("0")) {
				lockIcons[i].setVisibility(View.GONE);
			} else {
				lockIcons[i].setVisibility(View.VISIBLE);
			}

			styleImages[i].setImageResource(frameStyles[i].getItemId());
			styleImages[i].setOnClickListener(styleClickListener);

			styleListLayout.addView(view);
		}
	}

	/**
	 * Scales the fixed views against a 720×1280 reference. On a 1080×1920 screen the strip is
	 * 1920×200/1280 = 300 pixels high, the back and save buttons 120 pixels square, and the
	 * spinner 180 pixels square.
	 */
	private void layoutViews() {
		int size = (settings.screenHeight * 200) / 1280;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, size);
		horizontalScroll.setLayoutParams(params);

		size = (settings.screenHeight * 80) / 1280;
		FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
				size, size, Gravity.LEFT | Gravity.TOP);
		backButton.setLayoutParams(backParams);

		FrameLayout.LayoutParams saveParams = new FrameLayout.LayoutParams(
				size, size, Gravity.RIGHT | Gravity.TOP);
		saveButton.setLayoutParams(saveParams);

		size = (settings.screenWidth * 120) / 720;

		FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
				size, size, Gravity.CENTER);
		progressBar.setLayoutParams(progressParams);

		FrameLayout.LayoutParams photoParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		photoFrame.setLayoutParams(photoParams);

		int width = (settings.screenWidth * 710) / 720;
		FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(
				width, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		seekParams.bottomMargin = seekParams.topMargin = (settings.screenHeight * 10)
				/ 1280;
		alphaSeekBar.setLayoutParams(seekParams);

		alphaSeekBar.setPadding(
				(settings.screenWidth * 30) / 720, 0,
				(settings.screenWidth * 30) / 720, 0);

		size = (settings.screenHeight * 70) / 1280;

		FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, size, Gravity.TOP);
		internetMessage.setLayoutParams(messageParams);

		internetMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, (settings.screenWidth * 40)
				/ 720);
		internetMessage.setTypeface(settings.font);
	}

	/**
	 * Handles taps on any thumbnail. Without a network it only slides in the offline message, and
	 * only if that message is not already showing.
	 */
	private OnClickListener styleClickListener = new OnClickListener() {

		public void onClick(View v) {
			if (settings.isNetworkConnected(getApplicationContext())) {

				// Walks every thumbnail. The tapped one is found by identity, and every other one
				// has its selection background cleared, even when the tapped effect turns out to
				// be locked.
				for (int imgIndex = 0; imgIndex < styleImages.length; imgIndex++) {
					if (v == styleImages[imgIndex]) {

						if (settings.flags[imgIndex].equalsIgnoreCase("0")) {
							recordInteraction();

							internetMessage.setVisibility(View.GONE);

							selectIcons[imgIndex]
									.setBackgroundResource(R.drawable.selected);
							// An uncached effect is fetched: it becomes selected, the bar resets,
							// the clock starts for the minimum delay, and a new task begins. A
							// cached effect is shown at once with no request.
							if (styleBitmaps[imgIndex] == null) {
								selectedStyle = imgIndex;
								resetSeekBar();
								processStartTime = System.currentTimeMillis();

								new StyleProcessTask(imgIndex).execute();

							} else {
								// Tapping the effect already on screen does nothing, so the
								// current blend level is kept.
								if (selectedStyle != imgIndex) {
									selectedStyle = imgIndex;
									resetSeekBar();

									currentBitmap = styleBitmaps[selectedStyle];
									editedImage.setImageBitmap(currentBitmap);
								}
							}

						} else {
							// Remembers which locked effect the video screen is for; the unlock
							// happens in onActivityResult under request code 701.
							pendingStyle = imgIndex;
							Intent videoIntent = new Intent(EditActivity.this,
									VideoScreen.class);
							startActivityForResult(videoIntent, 701);
						}

					} else {
						selectIcons[imgIndex]
								.setBackgroundResource(0);
					}
				}

			} else {
				if (internetMessage.getVisibility() == View.GONE) {
					internetMessage.setVisibility(View.VISIBLE);
					internetMessage.startAnimation(slideAnimation);
				}
			}
		}
	};

	/**
	 * With the back key ignored, the activity closes only through the back button or the save
	 * dialog's home button, and both call showInterstitial(..., false) first.
	 */
	@Override
	public void onBackPressed() {
		// disabled
	}

	@Override
	public void onClick(View view) {
		if (view == backButton) {
			settings.showInterstitial(getApplicationContext(), false);
			finish();
		} else if (view == saveButton)
			saveImage();
	}

	// The video screen may outlast this activity (a rotation), so the effect it unlocks is kept
	// in the saved state as well.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pendingStyle", pendingStyle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		pendingStyle = savedInstanceState.getInt("pendingStyle");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 701 && resultCode == Activity.RESULT_OK) {
			// Clears the lock for the remembered effect and persists all flags as Arrays.toString
			// text, for example "[0, 1, 0]". The effect is not selected or fetched here; the user
			// still has to tap it.
			settings.flags[pendingStyle] = "0";
			MainApplication.saveLock(Arrays.toString(settings.flags));

			lockIcons[pendingStyle].setVisibility(View.GONE);

		}
	}

	/**
	 * Needs a network connection even though it only writes a local file; without one it just
	 * shows the offline message.
	 */
	private void saveImage() {

		if (settings.isNetworkConnected(getApplicationContext())) {

			internetMessage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			// Writes into a "Photo Effect" folder under the public Pictures directory, creating it
			// and any missing parents on first save.
			File file = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			file = new File(file, "Photo Effect");

			if (!file.exists())
				file.mkdirs();

			// The timestamp down to the second makes each save a new file name, so earlier saves
			// are not overwritten unless two saves land in the same second.
			String date = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());
			String name = "photoeffect_" + date + ".jpg";

			savedPath = file.getPath() + File.separator + name;

			// showSaveDialog is reached only after the JPEG (quality 100) has been written; it is
			// also what hides the progress bar shown above.
			try (FileOutputStream fos = new FileOutputStream(savedPath)) {
				currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();

				// For show in gallery
				try {
					// From KitKat on, only the new file is sent to the media scanner; older
					// versions get a media-mounted broadcast for the whole Pictures directory
					// instead.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						Intent intent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						intent.setData(Uri.fromFile(new File(savedPath)));
						this.sendBroadcast(intent);
					} else {
						Uri uri = Uri.parse("file://"
								+ Environment
										.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_MOUNTED, uri));

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				showSaveDialog();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			if (internetMessage.getVisibility() == View.GONE) {
				internetMessage.setVisibility(View.VISIBLE);
				internetMessage.startAnimation(slideAnimation);
			}
		}
	}

	private void showSaveDialog() {

		// The dialog and its listeners are built once. Later calls reuse the same views and only
		// refresh the ad, the image and the title below.
		if (saveDialog == null) {
			saveDialog = new Dialog(this, R.style.Theme_Transparent);
			saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			saveDialog.setContentView(R.layout.save_dialog_new);
			saveDialog.setCancelable(false);

			// #########################
			// Getting SaveDialog Views
			// #########################
			LinearLayout mainlinear = (LinearLayout) saveDialog
					.findViewById(R.id.main_linear);

			FrameLayout toplinear = (FrameLayout) saveDialog
					.findViewById(R.id.top_linear);
			ImageView homeBtn = (ImageView) saveDialog.findViewById(R.id.home);
			saveTitle = (TextView) saveDialog.findViewById(R.id.title);

			ImageView closeBtn = (ImageView) saveDialog
					.findViewById(R.id.close);

			FrameLayout frameImage = (FrameLayout) saveDialog
					.findViewById(R.id.image_frame);

			dialogImage = (ImageView) saveDialog.findViewById(R.id.image);
			dialogProgress = (ProgressBar) saveDialog
					.findViewById(R.id.progressBar1);
			dialogAdBar = (FrameLayout) saveDialog.findViewById(R.id.adbar);

			LinearLayout buttonslinear = (LinearLayout) saveDialog
					.findViewById(R.id.button_linear);
			LinearLayout whatsappbutton = (LinearLayout) saveDialog
					.findViewById(R.id.whatsapp_btn);
			ImageView whatsappicon = (ImageView) saveDialog
					.findViewById(R.id.whatsappicon);
			TextView whatsappText = (TextView) saveDialog
					.findViewById(R.id.whatsapptext);
			LinearLayout sharebutton = (LinearLayout) saveDialog
					.findViewById(R.id.share_btn);
			ImageView shareicon = (ImageView) saveDialog
					.findViewById(R.id.shareicon);
			TextView shareText = (TextView) saveDialog
					.findViewById(R.id.sharetext);
			LinearLayout rateButton = (LinearLayout) saveDialog
					.findViewById(R.id.rate_btn);
			ImageView rateicon = (ImageView) saveDialog
					.findViewById(R.id.rateicon);
			TextView rateText = (TextView) saveDialog
					.findViewById(R.id.ratetext);

			// Layouts

			// TITLE
			saveTitle.setPadding((settings.screenWidth * 15) / 720, 0,
					0, 0);
			// Sizes follow the 720×1280 reference, so the title bar is 150 pixels high on a
			// 1920-high screen.
			int height = settings.screenHeight * 100 / 1280;
			toplinear.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, height));

			// Bottom Bar
			buttonslinear.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			buttonslinear.setPadding(0, settings.screenHeight * 15
					/ 1280, 0, settings.screenHeight * 25
					/ 1280);

			int drawableSize = settings.screenWidth * 60
					/ 720;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					drawableSize, drawableSize);

			params.bottomMargin = settings.screenWidth * 5
					/ 720;
			whatsappicon.setLayoutParams(params);
			shareicon.setLayoutParams(params);
			rateicon.setLayoutParams(params);

			// Image and Title
			int width = height = settings.screenWidth;
			frameImage.setLayoutParams(new LinearLayout.LayoutParams(width,
					height));

			drawableSize = settings.screenHeight * 80 / 1280;
			FrameLayout.LayoutParams closeBtnParams = new FrameLayout.LayoutParams(
					drawableSize, drawableSize, Gravity.RIGHT
							| Gravity.CENTER_VERTICAL);
			closeBtnParams.rightMargin = settings.screenWidth * 15
					/ 720;
			closeBtn.setLayoutParams(closeBtnParams);

			drawableSize = settings.screenHeight * 100 / 1280;
			FrameLayout.LayoutParams homeButtonParams = new FrameLayout.LayoutParams(
					drawableSize, drawableSize, Gravity.LEFT
							| Gravity.CENTER_VERTICAL);
			homeButtonParams.leftMargin = settings.screenWidth * 15
					/ 720;
			homeBtn.setLayoutParams(homeButtonParams);

			mainlinear.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
					Gravity.CENTER);
			dialogImage.setLayoutParams(frameParams);

			width = settings.screenWidth / 10;
			frameParams = new FrameLayout.LayoutParams(width, width,
					Gravity.CENTER);
			dialogProgress.setLayoutParams(frameParams);

			saveTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					settings.scaleWidth(40));
			whatsappText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					settings.scaleWidth(27));
			shareText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					settings.scaleWidth(30));
			rateText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					settings.scaleWidth(30));

			saveTitle.setTypeface(settings.font);
			whatsappText.setTypeface(settings.font);
			shareText.setTypeface(settings.font);
			rateText.setTypeface(settings.font);

			// ########################################
			// LISTENERS
			// ########################################
			rateButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Opens the store page through the market scheme first, and falls back to the
					// web store address when no app handles that scheme.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ getPackageName()));
						startActivity(intent);
					} catch (android.content.ActivityNotFoundException anfe) {
						Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="
										+ getPackageName()));
						startActivity(intent);
					}

				}
			});

			closeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					recordInteraction();

					// Closing only hides the dialog; the edit screen stays open and the same
					// dialog is shown again on the next save.
					if (saveDialog != null && saveDialog.isShowing()) {
						saveDialog.dismiss();

					}
				}
			});

			homeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					settings.showInterstitial(getApplicationContext(), false);
					finish();
				}
			});

			whatsappbutton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks for the com.whatsapp package before building the intent; an exception
					// from startActivity still ends in the same "not installed" toast.
					if (isWhatsappInstalled()) {
						try {
							String file = savedPath;
							Intent share = new Intent(Intent.ACTION_ATTACH_DATA);
							// Takes the text after the last dot of savedPath, so a path ending in
							// ".jpg" gives "jpg", which MimeTypeMap maps to image/jpeg.
							String extension = file.substring(
									file.lastIndexOf('.') + 1, file.length());
							String type = MimeTypeMap.getSingleton()
									.getMimeTypeFromExtension(extension);

							share.setDataAndType(Uri.parse("file:///" + file),
									type);

							share.putExtra("mimeType", type);
							share.setPackage("com.whatsapp");
							share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							startActivity(Intent.createChooser(share, "Set As"));
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(),
									"Whatsapp is not installed",
									Toast.LENGTH_SHORT).show();
						}
					} else
						Toast.makeText(getApplicationContext(),
								"Whatsapp is not installed", Toast.LENGTH_SHORT)
								.show();
				}
			});

			sharebutton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends the saved file as a stream together with a store link in the text, and
					// leaves the choice of receiving app to the system chooser.
					Intent i = new Intent();
					i.setAction(Intent.ACTION_SEND);
					i.setType("image/text");
					i.putExtra(
							Intent.EXTRA_TEXT,
							"http://play.google.com/store/apps/details?id="
									+ getPackageName());
					i.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("file:///" + savedPath));
					startActivity(Intent.createChooser(i, "Share Image by..."));
				}
			});
		}

		// Old banner views are removed before a new one loads, so repeated saves do not stack
		// banners in the dialog.
		dialogAdBar.removeAllViews();
		initBottomAd();
		progressBar.setVisibility(View.GONE);
		dialogProgress.setVisibility(View.VISIBLE);

		// The dialog spinner stays visible until Picasso finishes loading the saved file into the
		// preview.
		Picasso.with(getApplicationContext()).load(new File(savedPath)).into(dialogImage, new Callback() {
					@Override
					public void onSuccess() {
						dialogProgress.setVisibility(View.GONE);
					}

					@Override
					public void onError() {
						dialogProgress.setVisibility(View.VISIBLE);
					}
				});

		settings.showInterstitial(getApplicationContext(), true);

		if (saveDialog != null && !saveDialog.isShowing()) {
			Random random = new Random();

			// nextInt(5) gives 0 to 4, one for each title below; a new title is picked only when
			// the dialog is not already showing.
			int randomIndex = random.nextInt(5);

			if (randomIndex == 0)
				saveTitle.setText("Looks Awesome!");
			else if (randomIndex == 1)
				saveTitle.setText("looks Fantastic!");
			else if (randomIndex == 2)
				saveTitle.setText("Looks Fabulous!");
			else if (randomIndex == 3)
				saveTitle.setText("Looks Great!");
			else if (randomIndex == 4)
				saveTitle.setText("Mind Blowing Effect!");

			saveDialog.show();
		}
	}

	// #######################################################
	// TOP ADBAR
	// #######################################################
	private void initTopAd() {

		// The bar is hidden until its handler receives a message with what 123, so no empty space
		// shows while the banner loads.
		topAdBar.setVisibility(View.GONE);

		topAdHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				if (msg.what == 123) {
					topAdBar.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});

		loadTopBanner(topAdBar);

	}

	/**
	 * Creates a new banner view and adds it to the given container, using the top handler for its
	 * listener; the container starts hidden by initTopAd.
	 */
	private void loadTopBanner(FrameLayout topAdBar) {

		com.google.android.gms.ads.AdView mAdView = new com.google.android.gms.ads.AdView(this);
		mAdView.setAdUnitId(getResources().getString(R.string.banner_id));
		mAdView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
		mAdView.setAdListener(new AdLoadListener(this, topAdHandler));

		topAdBar.addView(mAdView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
				.build();
		mAdView.loadAd(adRequest);
	}

	// #######################################################
	// BOTTOM ADBAR
	// #######################################################
	private void initBottomAd() {

		// Runs on every save because showSaveDialog calls it; each run replaces bottomAdHandler
		// with a new handler before loading a new banner.
		dialogAdBar.setVisibility(View.GONE);

		bottomAdHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				if (msg.what == 123) {
					dialogAdBar.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});

		loadBottomBanner(dialogAdBar);

	}

	/**
	 * Same steps as loadTopBanner, but the banner goes into the dialog bar and its listener uses
	 * bottomAdHandler.
	 */
	private void loadBottomBanner(FrameLayout layout) {

		com.google.android.gms.ads.AdView mAdView = new com.google.android.gms.ads.AdView(this);
		mAdView.setAdUnitId(getResources().getString(R.string.banner_id));
		mAdView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
		mAdView.setAdListener(new AdLoadListener(this, bottomAdHandler));

		layout.addView(mAdView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
				.build();
		mAdView.loadAd(adRequest);
	}

	/**
	 * The counter lives in the shared AppConfig, so it carries across screens. Once it goes above
	 * interactionLimit it restarts at 0 and showInterstitial is called; with a limit of 3, the
	 * fourth call triggers it.
	 */
	private void recordInteraction() {
		settings.interactionCount++;

		if (settings.interactionCount > settings.interactionLimit) {
			settings.interactionCount = 0;
			settings.showInterstitial(getApplicationContext(), false);
		}

	}

	/**
	 * One request for one effect index. Its result codes map to outcomes in handleResult: 200
	 * success, 406 retry, 409 busy, and 500 for a server 403 or 404.
	 */
	private class StyleProcessTask extends AsyncTask<Void, Void, Integer> {
		int styleIndex;

		StyleProcessTask(int index) {
			styleIndex = index;
		}

		/**
		 * Runs on the UI thread before each attempt, retries included, so the processing dialog is
		 * shown again after handleResult has dismissed it.
		 */
		@Override
		protected void onPreExecute() {

			showNativeDialog();

		}

		@Override
		protected Integer doInBackground(Void... arg0) {

			// Defaults to the busy code, so a failure that sets no other value reports 409.
			int responseCode = 409;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Compresses the untouched original every time, so each effect is applied to the
			// source picture, not to an earlier result.
			originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

			RequestBody requestBody = RequestBody.create(
					okhttp3.MediaType.parse("image/jpg"), bos.toByteArray());

			Request request = new Request.Builder()
					.url(new HttpUrl.Builder()
							.scheme("http")
							.host(serverHost)
							.port(serverPort)
							.addPathSegment(settings.pathPrefix)
							.addPathSegment(frameStyles[styleIndex].getLink())
							.addPathSegment(settings.pathSuffix)
							.build()).post(requestBody).build();

			// try-with-resources closes the response on every path, including the early returns
			// below.
			try (Response response = httpClient.newCall(request).execute()) {

				if (response.code() == 404 || response.code() == 403) {
					responseCode = 500;
				} else {
					// Written from the background thread, then read on the UI thread in
					// handleResult after onPostExecute.
					currentBitmap = BitmapFactory.decodeStream(response.body().byteStream());

					// An undecodable body restores the original on currentBitmap. Retries with
					// counts 0 to 4 return 406, and the call made with count 5 returns 409, so
					// there are at most six attempts.
					if (currentBitmap == null) {
						currentBitmap = originalBitmap;

						if (retryCount < 5) {
							return 406; // Retry code
						} else {
							// attempts exhausted
							return 409; // Busy code
						}
					} else {
						responseCode = response.code();

						// Pads a successful response so it takes at least minDelayMillis from the
						// click: after 3000 ms it sleeps 5000 ms, and after 9000 ms it does not
						// sleep. A negative elapsed time, such as after a clock change, skips the
						// sleep.
						if (responseCode == 200) {
							processEndTime = System.currentTimeMillis();
							long processTime = processEndTime - processStartTime;

							if (processTime >= 0 && processTime < minDelayMillis) {
								try {
									Thread.sleep(minDelayMillis - processTime);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (IOException e) {
				// Any network failure, including a timeout from the 60-second limits, is reported
				// as busy.
				responseCode = 409;
			}

			return responseCode;
		}

		@Override
		protected void onPostExecute(Integer responseCode) {
			handleResult(responseCode);
		}

		/**
		 * Runs on the UI thread. Any code other than the four handled here, for example a decoded
		 * body with status 302, only closes the dialog.
		 */
		protected void handleResult(Integer result) {

			// Called before the branches, so even a retry enables Save, shows the bar and
			// dismisses the dialog before the next attempt shows it again.
			onProcessingDone();

			if (result == 200) {
				retryCount = 0;
				// Stores the result under selectedStyle, not styleIndex; later taps on this effect
				// use the cache and skip the server.
				styleBitmaps[selectedStyle] = currentBitmap;

				editedImage.setImageBitmap(currentBitmap);
				Toast.makeText(EditActivity.this, "DONE", Toast.LENGTH_SHORT).show();

			} else if (result == 406) {
				// Redo Processing
				retryCount++;
				// Starts a new task for the same index; retryCount has already gone up, which is
				// what ends the loop in doInBackground.
				new StyleProcessTask(styleIndex).execute();

			} else if (result == 500) {
				retryCount = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this);
				builder.setMessage("Servers are too busy, please try again later.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Nothing to do here
							}
						}).show();

			} else if (result == 409) {
				retryCount = 0;
				Toast toast = Toast.makeText(EditActivity.this,
						"Servers are too busy, please try again after a few minutes.",
						Toast.LENGTH_SHORT);

				// Halves the default toast offsets while centering it.
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
						toast.getYOffset() / 2);

				toast.show();
			}
		}
	}

	private boolean isWhatsappInstalled() {
		PackageManager pm = getPackageManager();
		boolean isWhatsappInstalled = false;

		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, so reaching
			// the next line means it is installed.
			pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
			isWhatsappInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isWhatsappInstalled = false;
		}

		return isWhatsappInstalled;
	}

	// ##################################################################
	// NATIVE BANNER
	// ##################################################################
	private void showNativeDialog() {

		if (nativeDialog == null) {
			nativeDialog = new Dialog(this, R.style.Theme_Transparent);
			nativeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			nativeDialog.setContentView(R.layout.native_dialog_dp);
			nativeDialog.setCancelable(false);

			// GETTING VIEW
			LinearLayout main_linear = (LinearLayout) nativeDialog
					.findViewById(R.id.main_linear);
			nativeAdFrame = (FrameLayout) nativeDialog
					.findViewById(R.id.native_frame);

			LinearLayout loader_linear = (LinearLayout) nativeDialog
					.findViewById(R.id.loader_linear);
			nativeDesc = (TextView) nativeDialog.findViewById(R.id.desc);

			ProgressBar progress = (ProgressBar) nativeDialog
					.findViewById(R.id.dotProgressBar1);

			// SETTING VIEWS
			loader_linear.setVisibility(View.VISIBLE);
			main_linear.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));

			int drawableSize = settings.screenHeight * 80
					/ 1280;

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					drawableSize, drawableSize);
			params.rightMargin = settings.screenWidth * 15
					/ 720;
			progress.setLayoutParams(params);

			int height = settings.screenHeight * 100 / 1280;

			loader_linear.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, height));
			nativeDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					settings.scaleWidth(40));

			nativeDesc.setTypeface(settings.font);
		}

		// nextInt(3) gives 0, 1 or 2: values 0 and 1 load the AdMob banner, about two thirds of
		// the time, and 2 loads the Facebook banner.
		int rand = new Random().nextInt(3);
		nativeAdFrame.setVisibility(View.GONE);

		if (rand <= 1) {
			// AdMob banner
			nativeAdFrame.setVisibility(View.VISIBLE);
			nativeAdFrame.removeAllViews();
			initNativeAd();
		} else {
			// FB
			nativeAdFrame.setVisibility(View.VISIBLE);
			nativeAdFrame.removeAllViews();
			loadFacebookAd(nativeAdFrame);
		}

		// The dialog is not cancellable, so it blocks further taps until onProcessingDone
		// dismisses it.
		if (nativeDialog != null && !nativeDialog.isShowing()) {
			nativeDialog.show();
		}
	}

	/**
	 * Any exception while creating or loading the banner is caught and printed, so an ad failure
	 * never stops the effect request that opened the dialog.
	 */
	private void loadFacebookAd(FrameLayout nativeAdFrame) {
		try {

			AdView adView = new AdView(this, getResources().getString(
					R.string.banner_id_fb), AdSize.BANNER_HEIGHT_50);

			adView.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_HORIZONTAL));
			nativeAdFrame.addView(adView);

			adView.loadAd();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Keeps the frame hidden until nativeAdHandler receives what 123, which overrides the VISIBLE
	 * set just before in showNativeDialog.
	 */
	private void initNativeAd() {

		nativeAdFrame.setVisibility(View.GONE);

		nativeAdHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				if (msg.what == 123) {
					nativeAdFrame.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});

		loadNativeBanner(nativeAdFrame);

	}

	/**
	 * Same steps as loadTopBanner, but the banner goes into the processing dialog with
	 * nativeAdHandler as its listener's handler.
	 */
	private void loadNativeBanner(FrameLayout nativeAdFrame) {
		com.google.android.gms.ads.AdView mAdView = new com.google.android.gms.ads.AdView(this);

		mAdView.setAdUnitId(getResources().getString(R.string.banner_id));
		mAdView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
		mAdView.setAdListener(new AdLoadListener(this, nativeAdHandler));

		nativeAdFrame.addView(mAdView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
				.build();
		mAdView.loadAd(adRequest);
	}

	// ##################
	// PROCESSING DONE
	// ##################
	private void onProcessingDone() {
		// Enables Save and shows the blend bar after any finished request, successful or not,
		// because Save writes whatever currentBitmap holds.
		saveButton.setEnabled(true);
		ViewAlphaCompat.setAlpha(saveButton, 1.0f);
		alphaSeekBar.setVisibility(View.VISIBLE);

		if (nativeDialog != null && nativeDialog.isShowing()) {
			nativeDialog.dismiss();
		}
	}

	private void resetSeekBar() {
		// 100 means the effect fully opaque over the original. The listener fires only when the
		// value actually changes, and it does nothing while the selected effect has no cached
		// picture.
		alphaSeekBar.setProgress(100);
	}
}
