/*
 * Drives CropScreen with generated JPEGs. photo writes a picture that is half red and half blue,
 * optionally tagged with an EXIF orientation. open starts the screen on its URI and waits for the
 * asynchronous load, and touch feeds gestures to the crop view in view coordinates. The tests
 * check the fitted size, the EXIF turn, a dragged crop handed to EditActivity through AppConfig's
 * bitmap, cancel and back, an unreadable file, and a downloads document URI. Colours are checked
 * against a threshold because JPEG is lossy.
 */
package com.Dalsanor.PhotoLabEffectPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropScreenTest {

    @Before
    public void freshConfig() {
        // Clears the shared AppConfig singleton, so a bitmap left by an earlier test cannot
        // satisfy the crop assertions.
        AppConfig.instance = null;
    }

    /** A JPEG whose left half is red and right half blue. */
    static Uri photo(String name, int width, int height, String exifOrientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height, red);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The colour checks only need a channel above 200, which leaves room for JPEG loss at
            // quality 95.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation tag is written into the saved file after compression, while the pixels
        // stay unturned, so any turn seen on screen comes from the tag.
        if (exifOrientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
            exif.saveAttributes();
        }
        return Uri.fromFile(file);
    }

    static CropScreen open(Uri uri) throws InterruptedException {
        CropScreen crop = Robolectric.buildActivity(CropScreen.class, new Intent().setData(uri)).setup().get();
        // Loading is asynchronous, so this polls until the crop view has a drawable; waitFor fails
        // the test if none appears.
        EditActivityTest.waitFor(() -> crop.cropView.getDrawable() != null);
        return crop;
    }

    static Bitmap shown(CropScreen crop) {
        return ((BitmapDrawable) crop.cropView.getDrawable()).getBitmap();
    }

    static void touch(CropScreen crop, int action, float[] at) {
        // downTime and metaState are 0; the action and the position are what the gesture carries.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        crop.cropView.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aLargePhotoIsFittedInto612x816AndADraggedCornerCropsItForTheEditor() throws Exception {
        CropScreen crop = open(photo("large.jpg", 1224, 1000, null));
        Bitmap bitmap = shown(crop);
        // 1224 x 1000 is fitted into 612 x 816. The width limits it, at 612 / 1224 = 0.5 against
        // 816 / 1000 = 0.816, which gives 612 x 500.
        assertEquals(612, bitmap.getWidth());
        assertEquals(500, bitmap.getHeight());

        float[] corner = {bitmap.getWidth(), bitmap.getHeight()};
        float[] middle = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        // mapPoints turns bitmap coordinates into the view's content coordinates. Touch events are
        // relative to the whole view, so the padding is added next.
        crop.cropView.getImageMatrix().mapPoints(corner);
        crop.cropView.getImageMatrix().mapPoints(middle);
        for (float[] p : new float[][] {corner, middle}) {
            p[0] += crop.cropView.getPaddingLeft();
            p[1] += crop.cropView.getPaddingTop();
        }
        // A press at the bitmap's bottom-right corner and a release at its centre drag that corner
        // inward to half size.
        touch(crop, MotionEvent.ACTION_DOWN, corner);
        touch(crop, MotionEvent.ACTION_MOVE, middle);
        touch(crop, MotionEvent.ACTION_UP, middle);

        crop.okButton.performClick();
        Bitmap cropped = AppConfig.getInstance().bitmap;
        // Half of 612 x 500 is 306 x 250; the 3 px tolerance allows for rounding between view and
        // bitmap coordinates.
        assertEquals(306, cropped.getWidth(), 3);
        assertEquals(250, cropped.getHeight(), 3);
        assertTrue("the crop keeps the top left, red", Color.red(cropped.getPixel(10, 10)) > 200);
        assertEquals(EditActivity.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void anExifTurnIsAppliedAndCancelOrBackLeaveWithoutStartingAnything() throws Exception {
        // A 300 x 200 photo tagged ROTATE_90 must show as 200 x 300.
        CropScreen crop = open(photo("turned.jpg", 300, 200, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)));
        Bitmap bitmap = shown(crop);
        assertEquals(200, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
        // After a quarter turn clockwise, the red left half lies on top, so (100, 20) is red and
        // (100, 280) is blue.
        assertTrue("the red left half is now on top", Color.red(bitmap.getPixel(100, 20)) > 200);
        assertTrue(Color.blue(bitmap.getPixel(100, 280)) > 200);

        crop.cancelButton.performClick();
        assertTrue(crop.isFinishing());
        assertNull(shadowOf(crop).getNextStartedActivity());

        crop = open(photo("back.jpg", 300, 200, null));
        // The looper is idled after back, so any work it posts has run before isFinishing is
        // checked.
        crop.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(crop.isFinishing());
        assertNull(shadowOf(crop).getNextStartedActivity());
    }

    @Test
    public void anUnreadablePictureLeavesTheCropEmptyAndADownloadsPathIdLoads() throws Exception {
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "not a picture".getBytes());
        CropScreen crop = Robolectric.buildActivity(CropScreen.class, new Intent().setData(Uri.fromFile(notes))).setup().get();
        // A text file never yields a drawable, so the wait is for the progress bar to disappear,
        // which marks the end of the load attempt.
        EditActivityTest.waitFor(() -> crop.progressBar.getVisibility() == View.GONE);
        assertNull(crop.cropView.getDrawable());
        // With nothing loaded, OK must start no activity.
        crop.okButton.performClick();
        assertNull(shadowOf(crop).getNextStartedActivity());

        ProviderInfo downloads = new ProviderInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "com.android.providers.downloads.DownloadStorageProvider";
        downloads.authority = "com.android.providers.downloads.documents";
        // Registers a provider for the downloads authority with the documents-provider intent
        // filter, so a document URI on that authority can resolve under Robolectric.
        shadowOf(crop.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(crop.getPackageManager()).addIntentFilterForProvider(new ComponentName(downloads.packageName,
                downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        String path = photo("download.jpg", 300, 200, null).getPath();
        // The document id is "raw:" followed by a file path. 300 x 200 already fits in 612 x 816,
        // so the width stays 300.
        Bitmap bitmap = shown(open(DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + path)));
        assertEquals(300, bitmap.getWidth());
    }
}
