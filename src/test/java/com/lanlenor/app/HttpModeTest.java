/*
 * Exercises HTTP load mode against mock servers. Address servers answer with DES-encrypted site
 * addresses, and sites answer a health check. The app must load the first healthy site, move to
 * the next address after a bad one, and offer a contact button when none work. Each test switches
 * the static load mode to HTTP before starting the activity.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class HttpModeTest {
    @Rule public MockWebServer addressA = new MockWebServer();
    @Rule public MockWebServer addressB = new MockWebServer();
    @Rule public MockWebServer siteA = new MockWebServer();
    @Rule public MockWebServer siteB = new MockWebServer();

    @After
    public void backToWebViewMode() {
        // loadMode is static, so leaving it on HTTP would carry into later tests in the same
        // process.
        MainActivitySingle.loadMode = ModeEnum.WEBVIEW;
    }

    @Test
    public void addressAnswerLeadsToTheSiteWhoseReversedBase64HealthIsOk() throws Exception {
        // A health answer is also accepted as Base64 text reversed character by character; this
        // builds that form of the healthy answer.
        String reversed = new StringBuilder(java.util.Base64.getEncoder()
                .encodeToString(Shell.HEALTHY.getBytes(StandardCharsets.UTF_8))).reverse().toString();
        String site = origin(siteA, reversed);
        // The health answer is empty for the address server because only its other paths are used.
        String address = Shell.serve(addressA, "", "{\"data\":\"" + Shell.encrypt(site) + "\"}");
        MainActivitySingle.loadMode = ModeEnum.HTTP;
        MainActivitySingle activity = Shell.start("packageUrl", address);

        // Expects the site origin plus "/m/#/". Because previous is null, any first load counts.
        assertEquals(site + "/m/#/", Shell.nextLoad(activity, null));
        // The address is saved in the background, and the saved value is the address server, not
        // the site.
        Shell.until(() -> address.equals(Shell.savedDomain()));
        assertEquals("/api/api/health", siteA.takeRequest().getPath());
    }

    @Test
    public void badHealthMovesOnToTheNextAddressWhosePlainJsonHealthIsOk() throws Exception {
        String bad = origin(siteA, "{\"data\":\"down\"}");
        String good = origin(siteB, Shell.HEALTHY);
        String first = Shell.serve(addressA, "", "{\"data\":\"" + Shell.encrypt(bad) + "\"}");
        String second = Shell.serve(addressB, "", "{\"data\":\"" + Shell.encrypt(good) + "\"}");
        MainActivitySingle.loadMode = ModeEnum.HTTP;
        MainActivitySingle activity = Shell.start("packageUrl", first, "backupUrlA", second);

        assertEquals(good + "/m/#/", Shell.nextLoad(activity, null));
        assertEquals(1, siteA.getRequestCount());
    }

    @Test
    public void failedSearchWithAServiceAddressShowsTheContactButton() throws Exception {
        String bad = origin(siteA, "nothing");
        String contact = "https://contact.example/chat";
        String first = Shell.serve(addressA, "",
                "{\"data\":\"" + Shell.encrypt(bad) + "\",\"service\":\"" + Shell.encrypt(contact) + "\"}");
        // The second address answers with non-JSON, so the search runs out of candidates.
        String second = Shell.serve(addressB, "", "not json");
        MainActivitySingle.loadMode = ModeEnum.HTTP;
        MainActivitySingle activity = Shell.start("packageUrl", first, "backupUrlA", second);
        // The dialog appears only after the background requests end, so the test polls for it.
        Shell.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("联系客服", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(contact, opened.getDataString());
        // Opening the contact page also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** A site whose health check answers healthAnswer; its address as the servers send it. */
    private static String origin(MockWebServer site, String healthAnswer) {
        // The origin has no trailing slash, so appending "/m/#/" gives the page address.
        Shell.serve(site, healthAnswer, "<html></html>");
        return "http://" + site.getHostName() + ":" + site.getPort();
    }
}
