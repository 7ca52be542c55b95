/*
 * Drives the device-facing jobs of the fm.system plugin through the page bridge, with Robolectric
 * shadows providing telephony, settings, media, audio and touch. Each test grants or answers
 * permissions, calls a job, and then inspects the intents it started, the scripts it sent or the
 * fm log. The streaming jobs must stop both on their stop call and when a page starts. The gesture
 * and keyboard tests feed layout and touch input into the window and compare exact fm.onResult
 * scripts.
 */
package com.garvalio.fm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The jobs that need a permission, a sensor or touches, as the page calls them; Robolectric's shadows are the device.
 */
@Config(shadows = DeviceJobsTest.VisualizerRange.class)
public class DeviceJobsTest extends AppTest {
    /**
     * The device's capture sizes, which Robolectric's Visualizer leaves out.
     */
    @Implements(Visualizer.class)
    public static class VisualizerRange extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // A fixed range from 128 to 1024 for the visualizer's capture size.
            return new int[]{128, 1024};
        }
    }

    private void grant(String[] permissions) {
        // Granting up front lets the job's permission check pass without any request.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * The next activity that a job started, the permission requests left out.
     */
    private Intent nextStarted() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Each poll takes one started intent off the queue. Permission requests are skipped,
            // so only the job's own activity is returned, or null after 5 s.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private int count(String text) {
        int count = 0;
        for (String script : scripts) {
            count += script.contains(text) ? 1 : 0;
        }
        return count;
    }

    private void assertStreamEnds(String job) throws InterruptedException {
        // Counts matching scripts, waits another half second, and requires no new ones, so the
        // stream is shown to have stopped.
        Thread.sleep(500);
        idle();
        int count = count(job);
        Thread.sleep(500);
        idle();
        assertEquals(count, count(job));
    }

    private String lastLog() {
        // The most recent message logged under the fm tag.
        return ShadowLog.getLogsForTag("fm").get(ShadowLog.getLogsForTag("fm").size() - 1).msg;
    }

    @Test
    public void deviceIdIsUuidOfDeviceIdAndAndroidId() throws Exception {
        grant(Permission.PHONE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-1");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        call("deviceId", "{}");
        // The expected id is built from the strings' hash codes: the device id's hash forms the
        // high 64 bits, and the android id's hash is shifted into the top half of the low 64 bits.
        UUID expected = new UUID("device-1".hashCode(), ((long) "android-1".hashCode()) << 32);
        assertEquals("fm.onSuccess(\"deviceId\",\"" + expected + "\")", await("deviceId"));
    }

    @Test
    public void phoneCallsTheNumber() throws Exception {
        grant(Permission.PHONE);
        call("phone", "{\"number\":\"123\"}");
        Intent intent = nextStarted();
        // ACTION_CALL with a tel: URI dials directly, which is why the phone group is granted
        // first.
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:123", intent.getDataString());
    }

    @Test
    public void smsSendsTheContentOnceAllowed() throws Exception {
        call("sms", "{\"phoneNum\":\"123\",\"content\":\"hi\"}");
        answerPermissions(false);
        // The refusal is checked through the fm log.
        assertEquals("permission denied", lastLog());
        grant(Permission.SMS);
        call("sms", "{\"phoneNum\":\"456\",\"content\":\"hi\"}");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:456", intent.getDataString());
        assertEquals("hi", intent.getStringExtra("sms_body"));
    }

    @Test
    public void installApkViewsAnExistingApkOnceAllowed() throws Exception {
        File apk = new File(activity.getFilesDir(), "app.apk");
        assertTrue(apk.createNewFile());
        call("installApk", "{\"path\":\"" + apk + "\"}");
        answerPermissions(false);
        assertEquals("permission denied", lastLog());
        grant(Permission.STORAGE);
        // The missing file is tried first; the next started intent must still belong to the
        // existing file, so the missing path started nothing before it.
        call("installApk", "{\"path\":\"" + activity.getFilesDir() + "/missing.apk\"}");
        call("installApk", "{\"path\":\"" + apk + "\"}");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    /**
     * The device's MediaStore: rows are files in the cache folder.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Every URI maps to a cache file named after its last segment, so a URI ending in 1 maps
         * to media1.jpg.
         */
        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment() + ".jpg");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert yields row 1, which is why the test expects media1.jpg.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Writing through this descriptor creates the cache file that the test then measures.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // One value per row, so a query must ask for exactly one column; a row must match the
            // projection's width.
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports one deleted row only when the cache file really existed and was removed.
            return file(uri).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    @Test
    public void saveImgToGalleryInsertsTheImageAndScansIt() throws Exception {
        // Registering under MediaStore.AUTHORITY routes the job's media calls to the provider
        // above.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        File image = new File(activity.getFilesDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 4x4 PNG, so the job gets a decodable image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        call("saveImgToGallery", "{\"path\":\"" + image + "\"}");
        assertEquals("fm.onSuccess(\"saveImgToGallery\",true)", await("saveImgToGallery"));
        File saved = new File(activity.getCacheDir(), "media1.jpg");
        assertTrue(saved.length() > 0);
        // The first broadcast must be the scan request for the saved file.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
    }

    @Test
    public void detectMicStreamsDecibelsUntilStoppedOrAPageStarts() throws Exception {
        call("startDetectMIC", "{}");
        answerPermissions(false);
        // With the microphone refused, the refusal arrives as an error script under the job's id.
        assertEquals("fm.onError(\"startDetectMIC\",\"permission denied\")", await("startDetectMIC"));
        grant(Permission.MICROPHONE);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int reads;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Reads alternate between buffers of all 10 and all 100, which the job must report
                // as 20.0 and 40.0.
                Arrays.fill(data, offset, offset + size, (short) (reads++ % 2 == 0 ? 10 : 100));
                return size;
            }
        });
        call("startDetectMIC", "{}");
        await("fm.onSuccess(\"startDetectMIC\",20.0)");
        await("fm.onSuccess(\"startDetectMIC\",40.0)");
        // stopDetectMIC must end the stream: no further startDetectMIC scripts may follow.
        call("stopDetectMIC", "{}");
        assertStreamEnds("startDetectMIC");
        scripts.clear();
        call("startDetectMIC", "{}");
        await("startDetectMIC");
        // Calls the WebViewClient as a page load would. MainActivity forwards this to the plugin,
        // which must end the stream too.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, MainActivity.START_PAGE, null);
        assertStreamEnds("startDetectMIC");
    }

    private Visualizer startWave(boolean isFrequency, ShadowVisualizer.VisualizerSource source) throws Exception {
        Object plugin = field(activity, "plugin");
        Object old = field(plugin, "visualizer");
        call("startWave", "{\"isFrequency\":" + isFrequency + "}");
        // Waits up to 5 s for the plugin to hold a Visualizer that differs from the previous one
        // and is enabled, so a leftover instance is not taken for the new one.
        for (long end = System.currentTimeMillis() + 5000; (field(plugin, "visualizer") == old || !((Visualizer) field(plugin, "visualizer")).getEnabled()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        Visualizer visualizer = (Visualizer) field(plugin, "visualizer");
        shadowOf(visualizer).setSource(source);
        // One triggered capture feeds the source's bytes to the job once.
        shadowOf(visualizer).triggerDataCapture();
        return visualizer;
    }

    @Test
    public void waveStreamsWaveformOrFftUntilStoppedOrAPageStarts() throws Exception {
        grant(Permission.MICROPHONE);
        Visualizer wave = startWave(false, new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                Arrays.fill(waveform, (byte) 7);
                return Visualizer.SUCCESS;
            }
        });
        // Waveform bytes arrive as the text of the byte list, quoted as a string.
        assertTrue(await("startWave").startsWith("fm.onSuccess(\"startWave\",\"[7, 7, 7"));
        call("stopWave", "{}");
        assertFalse(wave.getEnabled());
        scripts.clear();
        Visualizer fft = startWave(true, new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                Arrays.fill(fft, (byte) 3);
                // With Visualizer's layout of byte 0 as the DC term and later bytes as
                // real/imaginary pairs, bin 1 becomes (4, 3), whose magnitude 5 matches the
                // expected second value. The pair (3, 3) gives 4.24, which matches 4.
                fft[2] = 4;
                return Visualizer.SUCCESS;
            }
        });
        assertTrue(await("startWave").startsWith("fm.onSuccess(\"startWave\",\"[3, 5, 4, 4"));
        shadowOf(webView).getWebViewClient().onPageStarted(webView, MainActivity.START_PAGE, null);
        // A page start must disable the visualizer as well.
        assertFalse(fft.getEnabled());
    }

    private MotionEvent twoFingers(float[]... steps) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent event = null;
        // Each step lists x0, y0, x1, y1. The first step starts the move event, and later steps
        // become batched history 100 ms apart.
        for (int time = 0; time < steps.length; time++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            for (int i = 0; i < 2; i++) {
                coords[i].x = steps[time][2 * i];
                coords[i].y = steps[time][2 * i + 1];
            }
            if (event == null) {
                event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            } else {
                event.addBatch(time * 100, coords, 0);
            }
        }
        return event;
    }

    @Test
    public void gesturesAreReportedWhileEnabled() throws Exception {
        relaunch();
        View rootView = ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0);
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        // One pointer moves from 0 to 10 to 20 px along x over 200 ms. The expected deltaX is 20,
        // and velocityX is 20 px / 0.2 s = 100.
        move.addBatch(100, 10, 0, 1, 1, 0);
        move.addBatch(200, 20, 0, 1, 1, 0);
        rootView.dispatchTouchEvent(move);
        // Gestures are off until enabled, so nothing is reported.
        assertTrue(scripts.isEmpty());
        call("setGestureEnable", "{\"enable\":true}");
        rootView.dispatchTouchEvent(move);
        assertEquals("fm.onResult(\"moved\",{\"deltaX\":20,\"deltaY\":0,\"velocityX\":100,\"velocityY\":0})", scripts.get(0));
        scripts.clear();
        // The second finger moves from 100 to 200 while the first stays at the origin. The
        // distance doubles, which is expected as a single zoomed script with scale 2.
        rootView.dispatchTouchEvent(twoFingers(new float[]{0, 0, 100, 0}, new float[]{0, 0, 150, 0}, new float[]{0, 0, 200, 0}));
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0).startsWith("fm.onResult(\"zoomed\",{\"scale\":2,\"velocity\":9.99"));
        scripts.clear();
        // The second finger swings from (100,0) through (71,71) to (0,100), a quarter turn about
        // the first. The expected radian starts with -4.71, close to -3π/2.
        rootView.dispatchTouchEvent(twoFingers(new float[]{0, 0, 100, 0}, new float[]{0, 0, 71, 71}, new float[]{0, 0, 0, 100}));
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0).startsWith("fm.onResult(\"rotated\",{\"radian\":-4.71"));
        call("setGestureEnable", "{\"enable\":false}");
        scripts.clear();
        rootView.dispatchTouchEvent(move);
        // After disabling, the same move must report nothing.
        assertTrue(scripts.isEmpty());
    }

    @Test
    public void keyboardShownAndHiddenFollowTheWindowLayout() throws Exception {
        View decorView = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        // Lays the decor view out twice as tall as the visible frame. The expected keyboardShown
        // height equals visible.bottom, the part that is out of view.
        decorView.layout(0, 0, decorView.getWidth(), visible.bottom * 2);
        assertEquals("fm.onResult(\"keyboardShown\"," + visible.bottom + ")", await("keyboard"));
        scripts.clear();
        // Returning to the visible height must report keyboardHidden.
        decorView.layout(0, 0, decorView.getWidth(), visible.bottom);
        assertEquals("fm.onResult(\"keyboardHidden\"," + visible.bottom + ")", await("keyboard"));
    }
}
