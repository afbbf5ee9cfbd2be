package com.lanlenor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;

import androidx.lifecycle.MutableLiveData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Runs the app for the tests: the build settings set before the activity is created, and the web engine
 * played through the system web view that the X5 web view falls back to under Robolectric.
 */
final class Shell {
    /** A health check's answer for a working site. */
    static final String HEALTHY = "{\"data\":\"ok\"}";

    /** Starts MainActivitySingle with INTERNET granted and the given build settings (name, value, ...). */
    static MainActivitySingle start(Object... settings) throws Exception {
        // Without INTERNET the activity asks for the permission instead of loading.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // a fresh process's log: a value posted at the end of an earlier test would hold back later posts
        MainActivitySingle.logData = new MutableLiveData<>();
        ActivityController<MainActivitySingle> controller = Robolectric.buildActivity(MainActivitySingle.class);
        // Settings come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            Field field = MainActivitySingle.class.getDeclaredField((String) settings[i]);
            field.setAccessible(true);
            field.set(controller.get(), settings[i + 1]);
        }
        // The fields are set before setup, so onCreate already sees them.
        controller.setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** A site: its health check gives healthAnswer, every other path gives otherAnswer. */
    static String serve(MockWebServer server, String healthAnswer, String otherAnswer) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matched by prefix, so a health check with a query string still counts.
                boolean health = request.getPath().startsWith("/api/api/health");
                return new MockResponse().setBody(health ? healthAnswer : otherAnswer);
            }
        });
        return server.url("/").toString();
    }

    static android.webkit.WebView inner(Activity activity) {
        return find(activity.findViewById(R.id.webview));
    }

    /**
     * Depth-first search: the first android.webkit.WebView found is returned, or null if there is
     * none.
     */
    private static android.webkit.WebView find(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static android.webkit.WebViewClient client(Activity activity) {
        return shadowOf(inner(activity)).getWebViewClient();
    }

    static String loaded(Activity activity) {
        return shadowOf(inner(activity)).getLastLoadedUrl();
    }

    /** The engine loads the page the web view was last told to load. */
    static void finishPage(Activity activity) {
        String url = loaded(activity);
        client(activity).onPageStarted(inner(activity), url, null);
        client(activity).onPageFinished(inner(activity), url);
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds with 10ms sleeps, about ten seconds, before the assertion fails.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /** Waits until the web view is told to load an address other than the given one, and returns it. */
    static String nextLoad(Activity activity, String previous) throws InterruptedException {
        until(() -> !String.valueOf(previous).equals(loaded(activity)));
        return loaded(activity);
    }

    /** The address saved as the last working one. */
    static String savedDomain() {
        // Empty when nothing has been saved yet.
        return RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getString("domains", "");
    }

    static List<String> recordTypes() {
        List<String> types = new ArrayList<>();
        // logData must already hold a list when this is called.
        for (RequestRecord record : new ArrayList<>(MainActivitySingle.logData.getValue())) {
            types.add(record.type);
        }
        return types;
    }

    /** What a server sends: Base64 of the DES-encrypted value, with the app's key. */
    static String encrypt(String value) throws Exception {
        // The reverse of DES.decrypt; the basic encoder's output is accepted by the MIME decoder.
        Cipher cipher = Cipher.getInstance(DES.ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(DES.KEY.getBytes(StandardCharsets.UTF_8))));
        return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    /** A main-frame request that the page made without a gesture. */
    static WebResourceRequest request(String url) {
        // A redirect with no gesture; every other method keeps its interface default.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
