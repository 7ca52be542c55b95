package com.garvalio.fm.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The start (README): the app launched as the launcher does; prints the page it loaded.
 */
public class StartTest extends AppTest {
    @Test
    public void launcherStartsTheActivityWithTheStartPage() throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(MainActivity.START_PAGE, url);
        try (InputStream page = activity.getAssets().open(url.substring(url.lastIndexOf('/') + 1))) {
            System.out.println("started " + activity.getComponentName().flattenToShortString() + ", loaded " + url + ":\n" + new Scanner(page, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
