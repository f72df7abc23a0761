package com.Dalsanor.PhotoLabEffectPro;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void freshConfig() {
        AppConfig.instance = null;
    }

    @Test
    public void firstStartBuildsAndSavesTheLockFlagsAndLaterStartsReadThemBack() {
        Robolectric.buildActivity(MainScreen.class).setup();
        String[] flags = AppConfig.getInstance().flags;
        assertEquals(150, flags.length);
        for (int i = 0; i < flags.length; i++) {
            boolean locked = Arrays.asList(4, 9, 14, 18, 23, 28, 34, 40).contains(i) || i >= 49;
            assertEquals("flag " + i, locked ? "1" : "0", flags[i]);
        }
        assertEquals(Arrays.toString(flags), MainApplication.readLock());

        flags[9] = "0";
        MainApplication.saveLock(Arrays.toString(flags));
        AppConfig.getInstance().flags = null;
        Robolectric.buildActivity(MainScreen.class).setup();
        assertEquals(Arrays.asList(flags), Arrays.asList(AppConfig.getInstance().flags));
        assertEquals("0", AppConfig.getInstance().flags[9]);
    }
}
