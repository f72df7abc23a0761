/*
 * Tests the saved-pictures screens under Robolectric: the grid activity lists the picture files in
 * a shared folder, and the pager activity pages through them, shares one and closes. Both
 * activities work from the list that AppConfig's singleton holds, so each test starts from a new
 * singleton. It also checks the interaction counter that AppConfig shares.
 */
package com.Dalsanor.PhotoLabEffectPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedPicturesTest {

    AppConfig config;
    File folder;
    DownloadGrid grid;

    @Before
    public void freshConfig() {
        // Clearing the static instance makes getInstance() build a new config, so no list or
        // counter carries over from an earlier test.
        AppConfig.instance = null;
        config = AppConfig.getInstance();
        // The grid is expected to list the files of this folder.
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo Effect");
    }

    /** Saves three pictures, opens the grid and returns the paths in the order the code lists them. */
    List<String> saveThreeAndOpenTheGrid() throws Exception {
        folder.mkdirs();
        for (String name : new String[] {"photoeffect_1.png", "photoeffect_2.png", "photoeffect_3.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                out.write(name.getBytes());
            }
        }
        // The expected order is the directory listing reversed: with three files listed as a, b,
        // c, the grid should show c, b, a.
        List<String> reversed = new ArrayList<>();
        for (File file : folder.listFiles()) reversed.add(file.getAbsolutePath());
        Collections.reverse(reversed);
        grid = Robolectric.buildActivity(DownloadGrid.class).setup().get();
        // Runs the tasks queued on the main looper, so the grid has filled in before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return reversed;
    }

    @Test
    public void theGridShowsACellPerSavedPictureOrTheNoDataTextAndOpensTheTappedOne() throws Exception {
        // Opened before any picture is saved, so the grid has nothing to show and must fall back
        // to the no-data text.
        DownloadGrid empty = Robolectric.buildActivity(DownloadGrid.class).setup().get();
        assertEquals(View.VISIBLE, empty.noDataText.getVisibility());
        assertEquals(View.GONE, empty.gridView.getVisibility());

        List<String> reversed = saveThreeAndOpenTheGrid();
        // The grid stores its list in the shared config, which the pager reads later.
        assertEquals(reversed, config.stringList);
        assertEquals(View.GONE, grid.noDataText.getVisibility());
        assertEquals(View.VISIBLE, grid.gridView.getVisibility());
        assertEquals(3, grid.gridView.getChildCount());

        // Tapping the second cell must hand its position, 1, to the pager as the INDEX extra.
        grid.gridView.getChildAt(1).performClick();
        Intent pager = shadowOf(grid).getNextStartedActivity();
        assertEquals(DownloadImageActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("INDEX", -1));
    }

    @Test
    public void thePagerOpensAtTheIndexMovesSharesTheCurrentPictureAndGoesBack() throws Exception {
        List<String> paths = saveThreeAndOpenTheGrid();
        DownloadImageActivity pager = Robolectric.buildActivity(DownloadImageActivity.class,
                new Intent().putExtra("INDEX", 1)).setup().get();
        assertEquals(1, pager.pager.getCurrentItem());
        pager.nextButton.performClick();
        assertEquals(2, pager.pager.getCurrentItem());
        pager.previousButton.performClick();
        // Two steps back from page 2 land on page 0.
        pager.previousButton.performClick();
        assertEquals(0, pager.pager.getCurrentItem());

        pager.shareButton.performClick();
        // The send intent arrives wrapped in a chooser, so it is read from EXTRA_INTENT.
        Intent share = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The absolute path already starts with "/", so the expected string has four slashes after
        // "file:".
        assertEquals(Uri.parse("file:///" + paths.get(0)), share.getParcelableExtra(Intent.EXTRA_STREAM));

        pager.backButton.performClick();
        assertTrue(pager.isFinishing());
    }

    @Test
    public void theFourthPageMoveResetsTheSharedCounter() throws Exception {
        saveThreeAndOpenTheGrid();
        DownloadImageActivity pager = Robolectric.buildActivity(DownloadImageActivity.class,
                new Intent().putExtra("INDEX", 0)).setup().get();
        // Set after setup, so only the four clicks below are counted.
        config.interactionCount = 0;
        List<Integer> counts = new ArrayList<>();
        for (int move = 0; move < 4; move++) {
            pager.nextButton.performClick();
            counts.add(config.interactionCount);
        }
        // Three moves count 1, 2 and 3, and the fourth resets the counter to 0.
        assertEquals(Arrays.asList(1, 2, 3, 0), counts);
    }
}
