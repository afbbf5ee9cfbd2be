/*
 * Covers start-up and request handling in the main activity. This includes static files fetched
 * through a disk-cached client that shares the web view's cookies, refetching of non-OK answers,
 * empty favicons, the launch-screen countdown and the missing-INTERNET dialog. It also covers
 * reading a channel from the APK signing block, the crash handler and the JSON-array check.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Rule public MockWebServer site = new MockWebServer();

    @Test
    public void staticFilesComeThroughTheDiskCacheWithTheWebViewsCookies() throws Exception {
        MainActivitySingle activity = Shell.start("packageUrl", "https://site.example/");
        String js = site.url("/static/app.js").toString();
        // A cookie in the web view's store must be sent on the intercepted request, and a
        // Set-Cookie answer must come back into that store.
        CookieManager.getInstance().setCookie(js, "sid=42");
        // max-age=600 lets the second request be served from the cache, which is why the server
        // sees only one request.
        site.enqueue(new MockResponse().setBody("var a;").setHeader("Content-Type", "text/javascript; charset=utf-8")
                .setHeader("Cache-Control", "max-age=600").setHeader("Set-Cookie", "seen=1"));

        for (int i = 0; i < 2; i++) {
            WebResourceResponse res = Shell.client(activity).shouldInterceptRequest(Shell.inner(activity), Shell.request(js));
            // The MIME type comes back with the charset stripped.
            assertEquals("text/javascript", res.getMimeType());
            assertEquals(200, res.getStatusCode());
            assertEquals("var a;", new String(res.getData().readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(1, site.getRequestCount());
        assertEquals("sid=42", site.takeRequest().getHeader("Cookie"));
        assertTrue(CookieManager.getInstance().getCookie(js).contains("seen=1"));
        assertTrue(new File(activity.getCacheDir(), "http_cache").isDirectory());
    }

    @Test
    public void notOkIsFetchedAgainFaviconIsEmptyAndPagesAreLeftToTheWebView() throws Exception {
        MainActivitySingle activity = Shell.start("packageUrl", "https://site.example/");
        // A 404 is fetched again and the second, OK answer is returned, so both queued answers are
        // used.
        site.enqueue(new MockResponse().setResponseCode(404).setHeader("Content-Type", "text/css"));
        site.enqueue(new MockResponse().setBody("p{}").setHeader("Content-Type", "text/css"));
        WebResourceResponse css = Shell.client(activity)
                .shouldInterceptRequest(Shell.inner(activity), Shell.request(site.url("/a.css").toString()));
        assertEquals(200, css.getStatusCode());
        assertEquals(2, site.getRequestCount());

        WebResourceResponse icon = Shell.client(activity)
                .shouldInterceptRequest(Shell.inner(activity), Shell.request(site.url("/favicon.ico").toString()));
        // favicon.ico is answered locally with no body and never reaches the server.
        assertNull(icon.getData());
        // An HTML page returns null so the web view loads it itself; the request count staying at
        // 2 shows that neither request reached the server.
        assertNull(Shell.client(activity)
                .shouldInterceptRequest(Shell.inner(activity), Shell.request(site.url("/index.html").toString())));
        assertEquals(2, site.getRequestCount());
    }

    @Test
    public void launchScreenCountsDownAndGoesOnATapOrAtTheEnd() throws Exception {
        // launchScreenTime is the countdown in seconds, and the close button's label changes each
        // second in the form "N秒 ｜ 关闭".
        MainActivitySingle tapped = Shell.start("launchScreenTime", 10);
        Button close = tapped.findViewById(R.id.launchClose);
        assertEquals(View.VISIBLE, tapped.findViewById(R.id.launchImage).getVisibility());
        String first = close.getText().toString();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(close.getText().toString().matches("\\d秒 ｜ 关闭"));
        assertFalse(first.equals(close.getText().toString()));
        close.performClick();
        // After a tap, 400 ms is enough for the image to be gone.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, tapped.findViewById(R.id.launchImage).getVisibility());

        MainActivitySingle waited = Shell.start("launchScreenTime", 1);
        // With 1 second, the screen is gone within 2.4 s without a tap; started with no setting,
        // it never shows.
        ShadowLooper.idleMainLooper(2400, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, waited.findViewById(R.id.launchClose).getVisibility());
        assertEquals(View.GONE, Shell.start().findViewById(R.id.launchImage).getVisibility());
    }

    @Test
    public void deniedInternetLeadsToTheSettingsAndLoadsOnceGranted() {
        // Without INTERNET granted, nothing is loaded at creation.
        ActivityController<MainActivitySingle> controller = Robolectric.buildActivity(MainActivitySingle.class).setup();
        MainActivitySingle activity = controller.get();
        assertNull(Shell.loaded(activity));
        activity.onRequestPermissionsResult(10086, new String[]{android.Manifest.permission.INTERNET},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("没有联网权限，无法访问网络", shadowOf(dialog).getMessage().toString());

        // The negative button opens this app's details page in the system settings.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // Pausing and resuming checks the permission again and starts loading once it is granted.
        controller.pause().resume();
        assertEquals("https://www.loader-host.example", Shell.loaded(activity));
    }

    @Test
    public void channelOfTheInstalledApkGoesOnTheAddress() throws Exception {
        byte[] json = "{\"channel\":\"huawei\"}".getBytes(StandardCharsets.UTF_8);
        // Each id-value pair is an 8-byte length, a 4-byte id and the value. The values here are a
        // 4-byte int and the 20-byte JSON, so pairs = 16 + 32 = 48.
        int pairs = (12 + 4) + (12 + json.length);
        // The total is 8 + 48 + 24 + 22 = 102 bytes: the leading size, the pairs, the trailing
        // size with its 16-byte magic, and a 22-byte end record.
        ByteBuffer apk = ByteBuffer.allocate(8 + pairs + 24 + 22).order(ByteOrder.LITTLE_ENDIAN);
        apk.putLong(pairs + 24).putLong(8).putInt(0x42726577).putInt(0);
        apk.putLong(4 + json.length).putInt(0x71777777).put(json);
        apk.putLong(pairs + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The end record's offset field, 80 = 8 + 48 + 24, points just past the block; readers
        // find the block by scanning back from there.
        apk.putInt(0x06054b50).putInt(0).putInt(0).putInt(0).putInt(8 + pairs + 24).putShort((short) 0);
        File file = File.createTempFile("base", ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk.array());
        }
        // The app reads its own APK from sourceDir, so pointing that at the temp file supplies the
        // channel.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = file.getPath();

        MainActivitySingle activity = Shell.start("packageUrl", "https://site.example/");
        // The channel is appended as a bare query string.
        assertEquals("https://site.example/?huawei", Shell.loaded(activity));
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // onCreate wraps whichever handler is current, so a recording handler is installed first.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        RuntimeEnvironment.getApplication().onCreate();
        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Restored before the assertions, so a failure does not leave the wrapper installed.
        Thread.setDefaultUncaughtExceptionHandler(before);

        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
        assertTrue(ShadowLog.getLogsForTag("CrashUtils").stream().anyMatch(log -> log.throwable == crash));
    }

    @Test
    public void isArrayStringTellsBracketedArraysApart() throws Exception {
        MainActivitySingle activity = Shell.start();
        assertTrue(activity.isArrayString("[\"hello\",true,3]"));
        // Only complete bracketed text counts; missing brackets, an unclosed bracket and null are
        // all false.
        assertFalse(activity.isArrayString("\"hello\",true,3"));
        assertFalse(activity.isArrayString("[1,2"));
        assertFalse(activity.isArrayString(null));
    }
}
