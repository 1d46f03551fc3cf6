package com.mellelia.viewer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BASE = "https://mellelia_12:secret@cloud2.viewer-host.example:12443/mobile/mellelia_12/";
    private MainActivity activity;
    private WebView view;

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.findViewById(R.id.webview);
    }

    private void start(String usernum, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("prefUsernum", usernum).putString("prefPassword", password).commit();
        launch();
    }

    private void assertMessage(String text) {
        assertEquals(text, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    private static void clickOk() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private Intent assertSettingsStarted() {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        return started.intent;
    }

    private void assertViewStarted(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private void httpError(String url, int status) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, request, new WebResourceResponse("text/html", "UTF-8", status, "Error", null, null));
    }

    @Test
    public void firstStartWelcomesAndOkOpensSettings() {
        start("", "");
        assertMessage(activity.getString(R.string.welcome));
        clickOk();
        assertSettingsStarted();
    }

    @Test
    public void settingsKeepWhatTheUserEntersForMain() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String[] entries = {"12", "secret"};
        for (int position = 0; position < entries.length; position++) {
            settings.getListView().performItemClick(null, position, 0);
            ((EditTextPreference) settings.getPreferenceScreen().getPreference(position)).getEditText().setText(entries[position]);
            clickOk();
        }
        launch();
        assertEquals(BASE + "en/index.php", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void eachCredentialFaultHasItsMessageOverABlankPage() {
        Object[][] cases = {{"", "pw", R.string.missing_usernum}, {"7", "", R.string.missing_password},
            {"abc", "pw", R.string.invalid_usernum}, {"-5", "pw", R.string.invalid_usernum}, {"99999999999", "pw", R.string.invalid_usernum}};
        for (Object[] c : cases) {
            start((String) c[0], (String) c[1]);
            assertMessage(activity.getString((Integer) c[2], c[0]));
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void viewerLoadsTheUsersPageWithJavaScriptAndNoCache() {
        start("12", "secret");
        assertEquals(BASE + "en/index.php", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
        start("12", "a@b/c:d#e%");
        assertEquals(BASE.replace("secret", "a%40b%2Fc%3Ad%23e%25") + "en/index.php", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backFromSettingsReadsTheCredentialsAgain() {
        start("12", "secret");
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent settings = assertSettingsStarted();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefPassword", "").commit();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertMessage(activity.getString(R.string.missing_password));
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void linksOutsideTheUsersBaseOpenInAnotherApp() {
        start("12", "secret");
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, BASE + "en/page.php"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/"));
        assertViewStarted("https://other.example/");
    }

    @Test
    public void secondUnauthorizedForOneUrlShowsItsMessageThenErrorsAreIgnored() {
        start("12", "secret");
        httpError(BASE + "a", 401);
        httpError(BASE + "b", 401);
        assertNull(ShadowDialog.getLatestDialog());
        httpError(BASE + "b", 401);
        httpError(BASE + "c", 404);
        assertMessage(activity.getString(R.string.http401));
        clickOk();
        assertSettingsStarted();
    }

    @Test
    public void notFoundShowsItsMessageThenErrorsAreIgnored() {
        start("12", "secret");
        httpError(BASE + "style.css", 404);
        assertMessage(activity.getString(R.string.http404));
        httpError(BASE + "x", 401);
        httpError(BASE + "x", 401);
        assertMessage(activity.getString(R.string.http404));
    }

    @Test
    public void pageAlertShowsItsMessageAndOkReleasesThePage() {
        start("12", "secret");
        boolean[] confirmed = {false};
        assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, BASE, "Saved", new JsResult(r -> confirmed[0] = r.getResult())));
        assertMessage("Saved");
        clickOk();
        assertTrue(confirmed[0]);
        JsResult gone = new JsResult(r -> {});
        shadowOf(view).getWebChromeClient().onJsAlert(view, BASE, "Gone", gone);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(gone).wasCancelled());
    }

    @Test
    public void menuInTheActionBarOpensSettingsAndHelp() {
        start("12", "secret");
        assertTrue(activity.getSupportActionBar().isShowing());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.settings).getTitle().toString());
        assertEquals("Help", menu.findItem(R.id.help).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertSettingsStarted();
        shadowOf(activity).clickMenuItem(R.id.help);
        assertViewStarted("https://help-site.example/help/viewer/");
    }

    @Test
    public void backGoesThroughWebViewHistoryThenLeaves() {
        start("12", "secret");
        shadowOf(view).pushEntryToHistory(BASE + "en/index.php");
        shadowOf(view).pushEntryToHistory(BASE + "en/page.php");
        for (int goBacks : new int[] {1, 1}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(goBacks, shadowOf(view).getGoBackInvocations());
        }
        assertTrue(activity.isFinishing());
    }
}
