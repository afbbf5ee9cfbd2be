/*
 * Robolectric tests that start MainActivitySingle through Shell helpers and then call its WebView
 * client's callbacks by hand. They check which address is loaded, which record types are kept, and
 * which dialogs and buttons appear. Three MockWebServer rules serve two sites and an address list.
 * MainActivitySingle.logData is read at the end through last().
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewModeTest {
    /**
     * As a JUnit rule, each server starts before every test and shuts down after it, so ports and
     * request counts never carry over between tests.
     */
    @Rule public MockWebServer siteA = new MockWebServer();
    @Rule public MockWebServer siteB = new MockWebServer();
    @Rule public MockWebServer oss = new MockWebServer();

    @Test
    public void oneAddressIsLoadedAndRecorded() throws Exception {
        String url = Shell.serve(siteA, Shell.HEALTHY, "<html></html>");
        MainActivitySingle activity = Shell.start("packageUrl", url);
        assertEquals(url, Shell.loaded(activity));

        String redirect = url + "home";
        // A false return lets the WebView follow the redirect itself, so the load stays on the
        // same address and adds no failover step.
        assertFalse(Shell.client(activity).shouldOverrideUrlLoading(Shell.inner(activity), Shell.request(redirect)));
        Shell.client(activity).onPageStarted(Shell.inner(activity), redirect, null);
        Shell.client(activity).onPageFinished(Shell.inner(activity), redirect);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("P M", "P R", "L"), Shell.recordTypes());
        // siteA receives no request at all, even though its address was loaded, redirected and
        // recorded.
        assertEquals(0, siteA.getRequestCount());
    }

    @Test
    public void failoverChainFindsAHealthyOssAddressAndTriesItFirstNextTime() throws Exception {
        String bad = Shell.serve(siteA, "{\"data\":\"no\"}", "<html></html>");
        // The extra "m/" makes the healthy address differ from the server root, so the loaded and
        // saved value must be exactly the decrypted string.
        String good = Shell.serve(siteB, Shell.HEALTHY, "<html></html>") + "m/";
        // The list's first entry is plain text and the second is encrypted, so the chain has to
        // pass over the first to reach the healthy address.
        String ossUrl = Shell.serve(oss, "", "[\"not encrypted\",\"" + Shell.encrypt(good) + "\"]");
        MainActivitySingle activity = Shell.start("packageUrl", bad, "ossUrl", ossUrl);
        assertEquals(bad, Shell.loaded(activity));

        Shell.finishPage(activity);
        assertEquals(good, Shell.nextLoad(activity, bad));
        Shell.finishPage(activity);
        Shell.until(() -> good.equals(Shell.savedDomain()));
        // the page's record and its health check's are made on two threads, so their order may vary
        List<String> types = Shell.recordTypes();
        Collections.sort(types);
        // After sorting, the comparison only checks how many records of each type exist, not the
        // order they arrived in.
        assertEquals(Arrays.asList("H", "H", "L", "L", "O", "P M", "P O0"), types);

        // A second start with the same settings must load the address saved by the first run, and
        // its first record must be "P L".
        MainActivitySingle again = Shell.start("packageUrl", bad, "ossUrl", ossUrl);
        assertEquals(good, Shell.loaded(again));
        assertEquals("P L", Shell.recordTypes().get(0));
    }

    @Test
    public void timeoutMovesOnAndNothingLeftShowsTheWarningDialog() throws Exception {
        String slow = Shell.serve(siteA, Shell.HEALTHY, "");
        // The empty list leaves no address after the slow site, so the failover ends at the
        // warning dialog.
        String ossUrl = Shell.serve(oss, "", "[]");
        MainActivitySingle activity = Shell.start("packageUrl", slow, "ossUrl", ossUrl);
        Shell.client(activity).onPageStarted(Shell.inner(activity), slow, null);
        // The clock moves 15 seconds between start and finish, so the slow page is treated as
        // timed out rather than loaded.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        Shell.client(activity).onPageFinished(Shell.inner(activity), slow);
        Shell.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该地区目前无法访问，请使用VPN访问或者截屏网络日志联系客服", shadowOf(dialog).getMessage().toString());
        assertEquals(0, siteA.getRequestCount());
        // The negative button leads to LogActivity, which the next started intent must name.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(LogActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedPageAndServerErrorShowTheErrorDialogWhoseRefreshReloadsWithATimestamp() throws Exception {
        String url = Shell.serve(siteA, Shell.HEALTHY, "");
        MainActivitySingle activity = Shell.start("packageUrl", url);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, a failed page load reported before any HTTP
        // status exists.
        Shell.client(activity).onReceivedError(Shell.inner(activity), -2, "net::ERR_NAME_NOT_RESOLVED", url);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("访问失败，请使用VPN访问或者截屏网络日志联系客服", shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnShowLog).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadMask).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String reloaded = Shell.loaded(activity);
        // Refresh appends "?rd=" and a run of digits to the same address, for example url +
        // "?rd=1700".
        assertTrue(reloaded, reloaded.matches(java.util.regex.Pattern.quote(url) + "\\?rd=\\d+"));
        assertFalse(dialog.isShowing());

        Shell.client(activity).onPageStarted(Shell.inner(activity), reloaded, null);
        Shell.client(activity).onReceivedHttpError(Shell.inner(activity), Shell.request(reloaded),
                new android.webkit.WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        ShadowLooper.idleMainLooper();
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A 502 raised after the reload must show a new dialog rather than reuse the dismissed
        // one.
        assertTrue(second != dialog && second.isShowing());
    }

    @Test
    public void jsFilesAreCheckedWhenTheLogButtonsTimeComes() throws Exception {
        // The "down" health reply makes the packaged address fail, so backupUrlA is the next one
        // loaded.
        String bad = Shell.serve(siteA, "down", "");
        String good = Shell.serve(siteB, Shell.HEALTHY, "console.log(1)");
        MainActivitySingle activity = Shell.start("packageUrl", bad, "backupUrlA", good,
                "jsList", new String[]{"/static/app.js"});
        Shell.finishPage(activity);
        assertEquals(good, Shell.nextLoad(activity, bad));
        Shell.finishPage(activity);
        Shell.until(() -> !Shell.savedDomain().isEmpty());

        // The JS checks run only after this 15-second advance, when the log button's time comes.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        Shell.until(() -> "Code 200".equals(last().status));
        assertEquals("J", last().type);
        // good ends with "/" and the listed path starts with one, yet the record shows good +
        // "static/app.js", so the join keeps only one slash.
        assertEquals(good + "static/app.js", last().url);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnShowLog).getVisibility());
    }

    /**
     * Returns the newest entry of the shared static log.
     */
    private static RequestRecord last() {
        return MainActivitySingle.logData.getValue().get(MainActivitySingle.logData.getValue().size() - 1);
    }
}
