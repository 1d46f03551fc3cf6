/*
 * Shows a per-user web app in a single WebView and builds its address from a user number and
 * password stored in the default preferences. On creation, and again whenever the settings screen
 * returns, startup checks those values. If a value is missing or the number is invalid, it blanks
 * the page and shows a prompt whose button opens SettingsActivity. Otherwise it sets up and loads
 * the WebView. Links outside the base address open in another app, and a repeated 401 or any 404
 * sends the user back to the prompt. Page alerts reuse the same dialog builder, and the back key
 * steps through WebView history first.
 */
package com.mellelia.viewer;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for SettingsActivity; onActivityResult reruns startup for it whatever the
     * resultCode, so a cancelled settings screen still rechecks the stored values.
     */
    private static final int SETTINGS_RESULT = 1;
    /**
     * One builder shared by loadSettings and page alerts; each show() uses whatever message and
     * button were last set on it.
     */
    private AlertDialog.Builder dialog;
    /**
     * baseURL is set only when loadCredentials succeeds, and every link the page follows is
     * compared against it.
     */
    private String usernum, username, password, baseURL;
    /**
     * Stays null until loadSettings or loadWebview runs, which onKeyDown relies on.
     */
    private WebView myWebView = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dialog = new AlertDialog.Builder(this);

        startup();
    }

    /**
     * Because startup also runs after settings return, edited credentials take effect by reloading
     * the page from scratch.
     */
    private void startup() {
        if (loadCredentials()) {
            loadWebview();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    private void loadSettings(String message) {
        myWebView = findViewById(R.id.webview);
        // Blanking the page keeps a previous or rejected page from staying visible behind the
        // prompt.
        myWebView.loadUrl("about:blank");
        dialog.setMessage(message)
            .setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The result comes back through onActivityResult, which calls startup
                        // again, so the prompt repeats until the values pass.
                        startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), SETTINGS_RESULT);
                    }
                })
            .show();
    }

    private boolean loadCredentials() {
        boolean loaded = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        usernum = sharedPrefs.getString("prefUsernum", "");
        password = sharedPrefs.getString("prefPassword", "");

        // Both empty is tested first, so a fresh install gets the welcome text rather than a
        // missing-field message.
        if (usernum.equals("") && password.equals("")) {
            loadSettings(getString(R.string.welcome));
        } else if (usernum.equals("")) {
            loadSettings(getString(R.string.missing_usernum));
        } else if (password.equals("")) {
            loadSettings(getString(R.string.missing_password));
        } else {
            try {
                // parseInt throws for text like "12a" or values beyond int range; a negative such
                // as "-5" parses, so it is forced into the same catch and gets the same
                // invalid-number message.
                if (Integer.parseInt(usernum) < 0) {
                    throw new NumberFormatException();
                }
            } catch(NumberFormatException e) {
                loadSettings(String.format(getString(R.string.invalid_usernum), usernum));
                return loaded;
            }

            username = "mellelia_" + usernum;
            // Uri.encode percent-encodes the password so characters such as '@' or ':' cannot
            // split the user-info part; a user number of 42 gives mellelia_42 as both the login
            // and a path segment.
            baseURL = "https://" + username + ":" + Uri.encode(password) + "@cloud2.viewer-host.example:12443/mobile/" + username + "/";
            loaded = true;
        }
        return loaded;
    }

    private void loadWebview() {
        myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.setWebViewClient(new WebViewClient() {
            // These fields belong to this client instance, and loadWebview creates a new one each
            // time, so both reset on every reload.
            private boolean handled = false;
            private Uri latest401 = null;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overridden = false;
                // Returning true stops the WebView and hands the link to whichever app handles
                // ACTION_VIEW; returning false lets the WebView load addresses under the base
                // itself.
                if (!url.startsWith(baseURL)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    overridden = true;
                }
                return overridden;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // After one prompt is shown, later errors from the same load are ignored, so
                // dialogs do not stack.
                if (!handled) {
                    switch (errorResponse.getStatusCode()) {
                        case 401:
                            // A second 401 for the same URL means the credentials were rejected
                            if (latest401 != null && request.getUrl().equals(latest401)) {
                                loadSettings(getString(R.string.http401));
                                handled = true;
                            } else {
                                // A 401 for a different URL replaces the remembered one, so the
                                // prompt needs two 401s for the same URL with no other 401 between
                                // them.
                                latest401 = request.getUrl();
                            }
                            break;
                               
                        // Any other status code is ignored.
                        case 404:
                            loadSettings(getString(R.string.http404));
                            handled = true;
                            break;
                    }
                }
            }

        });
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true below tells the WebView the app shows the alert itself; the
                // page's script waits until result is confirmed or cancelled.
                dialog.setMessage(message)
                    .setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                result.confirm();
                            }
                        })
                    .show()
                    // Set on this dialog, not the shared Builder: back or a touch outside releases the page too.
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        });
                return true;
            }
        });
        myWebView.getSettings().setJavaScriptEnabled(true);
        // The path segment comes from the language string resource, so the locale that resource
        // resolves to picks the page.
        myWebView.loadUrl(baseURL + getString(R.string.language) + "/index.php");
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.settings:
                startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), SETTINGS_RESULT);
                break;
            case R.id.help:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help-site.example/help/viewer/")));
                break;
            // Unrecognised items go to the default handling, and its return value is passed back.
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case SETTINGS_RESULT:
                startup();
                break;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back only steps through page history when there is any; otherwise the key falls to the
        // default handling.
        if ((myWebView != null) && (keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            myWebView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
