/*
 * Drives the main activity's in-page behavior: the JavaScript bridge that hides the loading screen
 * and reloads, the toolbar, the back key, rewritten alerts, links to other apps, downloads and the
 * file picker. Most tests begin with startAndClose. The engine is played through Robolectric's
 * shadow of the platform web view found inside the app's web view container.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class InPageTest {
    @Rule public MockWebServer site = new MockWebServer();

    /**
     * Starts on a fixed address, dismisses the loading screen as the page would, and then waits
     * the one second that hiding takes.
     */
    private MainActivitySingle startAndClose() throws Exception {
        MainActivitySingle activity = Shell.start("packageUrl", "https://site.example/");
        bridge(activity).NativeCloseLoading();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    private static MainActivitySingle bridge(Activity activity) {
        // The object registered under the name JsBridge is a MainActivitySingle, so bridge methods
        // are called on it directly.
        return (MainActivitySingle) shadowOf(Shell.inner(activity)).getJavascriptInterface("JsBridge");
    }

    @Test
    public void bridgeClosesTheLoadingScreenASecondLaterAndReloads() throws Exception {
        MainActivitySingle activity = Shell.start("packageUrl", "https://site.example/");
        // Fifteen seconds in, with the loading screen still up, the log button must be visible.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnShowLog).getVisibility());

        bridge(activity).NativeCloseLoading();
        // The mask is still visible right after the call and goes only after a further second.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadMask).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.loadMask).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageLoading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnShowLog).getVisibility());

        bridge(activity).NativeReload();
        // Reloading loads the same address with an rd query appended, and the loading image comes
        // back.
        assertTrue(Shell.loaded(activity).startsWith("https://site.example/?rd="));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLoading).getVisibility());
    }

    @Test
    public void toolbarGoesHomeRefreshesAndGoesBack() throws Exception {
        String home = Shell.serve(site, Shell.HEALTHY, "");
        MainActivitySingle activity = Shell.start("packageUrl", home, "backupUrlA", "https://b.example/");
        Shell.finishPage(activity);
        // Waits until some logged request reaches status "OK 200".
        Shell.until(() -> MainActivitySingle.logData.getValue().stream().anyMatch(r -> "OK 200".equals(r.status)));
        bridge(activity).NativeCloseLoading();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowWebView web = shadowOf(Shell.inner(activity));

        activity.findViewById(R.id.home).performClick();
        // Home and refresh navigate by evaluating javascript: URLs in the page rather than calling
        // loadUrl, so the last evaluated script is what gets checked.
        assertEquals("javascript:location.href='" + home + "'", web.getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLoading).getVisibility());
        activity.findViewById(R.id.refresh).performClick();
        assertEquals("javascript:location.href=location.href", web.getLastEvaluatedJavascript());
        // The shadow reports no history unless canGoBack is set by hand.
        web.setCanGoBack(true);
        activity.findViewById(R.id.back).performClick();
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void backKeyGoesBackInHistoryElseMovesTheTaskBack() throws Exception {
        MainActivitySingle activity = startAndClose();
        ShadowWebView web = shadowOf(Shell.inner(activity));
        web.setCanGoBack(true);
        // With history, the back key returns true and steps back in place. Without history, the
        // task moves to the background instead.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        web.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void networkErrorAlertShowsCalmingTextAndReloadsOnOk() throws Exception {
        MainActivitySingle activity = startAndClose();
        AtomicReference<JsResult> completed = new AtomicReference<>();
        // JsResult takes a receiver, so the test can observe completion; confirming makes
        // getResult true.
        JsResult result = new JsResult(completed::set);
        shadowOf(Shell.inner(activity)).getWebChromeClient()
                .onJsAlert(Shell.inner(activity), "https://site.example/", "网络异常，请稍后再试！", result);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络波动，请耐心等待", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(completed.get().getResult());
        assertTrue(Shell.loaded(activity).startsWith("https://site.example/?rd="));
    }

    @Test
    public void linkToAnotherAddressOpensAnotherAppOrToastsWithoutOne() throws Exception {
        MainActivitySingle activity = startAndClose();
        // A non-web scheme is handled by the app (the call returns true) and sent to the system as
        // a VIEW intent.
        assertTrue(Shell.client(activity).shouldOverrideUrlLoading(Shell.inner(activity), Shell.request("weixin://pay")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("weixin://pay", opened.getDataString());

        // checkActivities(true) makes starting an unmatched intent fail, as on a device without
        // that app, and the app then shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Shell.client(activity).shouldOverrideUrlLoading(Shell.inner(activity), Shell.request("alipays://pay"));
        assertEquals("未安装该应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadOpensTheSystemBrowserAndGoesBack() throws Exception {
        MainActivitySingle activity = startAndClose();
        shadowOf(Shell.inner(activity)).setCanGoBack(true);
        shadowOf(Shell.inner(activity)).getDownloadListener()
                .onDownloadStart("https://site.example/app.apk", "agent", "", "application/octet-stream", 10);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://site.example/app.apk", opened.getDataString());
        assertEquals(1, shadowOf(Shell.inner(activity)).getGoBackInvocations());
    }

    @Test
    public void fileInputOpensThePickerAndHandsThePickBackOrNothingOnCancel() throws Exception {
        MainActivitySingle activity = startAndClose();
        // the engine's part: it reads the picker's result as the system web view's provider does
        ClassLoader loader = getClass().getClassLoader();
        // These proxies play the engine's part. The Statics result parser returns the chosen URI
        // on RESULT_OK and null otherwise, and the provider returns that Statics for any call.
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{Class.forName("android.webkit.WebViewFactoryProvider$Statics")},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[]{Class.forName("android.webkit.WebViewFactoryProvider")},
                (proxy, method, args) -> statics);
        // Injected through the private sProviderInstance field and cleared at the end.
        Field engine = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        engine.setAccessible(true);
        engine.set(null, provider);
        // Starts as an empty array, so a later null shows the cancel path delivered null.
        AtomicReference<Uri[]> given = new AtomicReference<>(new Uri[0]);
        shadowOf(Shell.inner(activity)).getWebChromeClient().onShowFileChooser(Shell.inner(activity), given::set, null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertArrayEquals(new String[]{"image/*", "video/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, given.get());

        // A cancelled pick must still hand the page null, because the web view expects every
        // chooser callback to be answered.
        shadowOf(Shell.inner(activity)).getWebChromeClient().onShowFileChooser(Shell.inner(activity), given::set, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(given.get());
        engine.set(null, null);
    }
}
