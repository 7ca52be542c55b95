package com.garvalio.fm.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The start (README): launches the launcher Activity as Android does and prints the page it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheActivityWithTheStartPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends MainActivity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(MainActivity.START_PAGE, url);
        try (InputStream page = app.getAssets().open(url.substring(url.lastIndexOf('/') + 1))) {
            System.out.println("started " + launch.getComponent().flattenToShortString() + ", loaded " + url + ":\n" + new Scanner(page, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
