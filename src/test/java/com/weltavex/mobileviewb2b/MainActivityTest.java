/*
 * Drives MainActivity in Robolectric through the same entry point the launcher uses, then plays
 * WebView events on the installed WebViewClient and DownloadListener directly instead of loading
 * real pages. Each test checks the visible outcome: which of WebView, loader and error panel show,
 * which URL was last loaded, which intent was started, which download was queued and which toast
 * appeared. Network loss is simulated by clearing the shadow connectivity state, either before
 * launch or between two callbacks, so the tests can tell when the activity reads the network.
 * Shadow state such as toasts, permissions and download requests starts fresh for each test.
 */
package com.weltavex.mobileviewb2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.weltavex.helper.ResourceHelper;
import com.weltavex.mnctravel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The Robolectric runner supplies the Android framework and the shadowOf accessors used
 * throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    // Starts the manifest's launcher activity from the package's launch intent, as Android does
    private MainActivity launch() throws Exception {
        // If the manifest names no launcher activity this intent is null and the next line throws,
        // so the test also proves MainActivity is the launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so whatever the activity loads in onCreate is
        // already loaded when the test reads it; the cast fails if the launcher is any other
        // activity.
        return (MainActivity) Robolectric.buildActivity(main, intent).setup().get();
    }

    private void setNetworkDown() {
        // A null active network is what the activity's connectivity check sees as offline; call it
        // before launch to affect startup, or between callbacks to affect the next decision.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private WebView web(Activity a) {
        // The view with id wrapper is the WebView; casting it any other way would fail here.
        return a.findViewById(R.id.wrapper);
    }

    private WebViewClient client(Activity a) {
        // Tests call this client's callbacks by hand to stand in for real page events.
        return shadowOf(web(a)).getWebViewClient();
    }

    // Visibility of {WebView, loader, error panel}, and the error text when the panel shows
    private void assertState(Activity a, int webView, int loader, int error, int text) {
        assertEquals(webView, web(a).getVisibility());
        assertEquals(loader, a.findViewById(R.id.loader).getVisibility());
        assertEquals(error, a.findViewById(R.id.wrapper_error).getVisibility());
        // Callers pass 0 as text when the panel is hidden; the check is skipped then, because
        // getString(0) would throw a resource-not-found error.
        if (error == View.VISIBLE) {
            assertEquals(a.getString(text), ((TextView) a.findViewById(R.id.error_text)).getText().toString());
        }
    }

    @Test
    public void launcherOpensAppUriWithJavaScript() throws Exception {
        MainActivity a = launch();
        assertEquals(a.getString(R.string.app_uri), shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void pageStatesFollowLoadErrorsAndNetwork() throws Exception {
        MainActivity a = launch();
        WebView w = web(a);
        WebViewClient c = client(a);
        String url = a.getString(R.string.app_uri);

        // A start alone shows only the loader.
        c.onPageStarted(w, url, null);
        assertState(a, View.GONE, View.VISIBLE, View.GONE, 0);
        c.onPageFinished(w, url);
        assertState(a, View.VISIBLE, View.GONE, View.GONE, 0);

        // Null request and error must be tolerated; the error is noted and shown only when the
        // page finishes, here as a server error because the network is up.
        c.onReceivedError(w, null, null);
        c.onPageFinished(w, url);
        assertState(a, View.GONE, View.GONE, View.VISIBLE, R.string.err_text_server);

        // A fresh start clears the earlier error, so the next finish shows the page again.
        c.onPageStarted(w, url, null);
        c.onPageFinished(w, url);
        assertState(a, View.VISIBLE, View.GONE, View.GONE, 0);

        c.onReceivedError(w, null, null);
        // Going offline between the error and the finish switches the message to the connection
        // one, so the message is chosen at finish time.
        setNetworkDown();
        c.onPageFinished(w, url);
        assertState(a, View.GONE, View.GONE, View.VISIBLE, R.string.err_text_connection);
    }

    @Test
    public void noNetworkAtStartLoadsNothing() throws Exception {
        setNetworkDown();
        MainActivity a = launch();
        // Offline at start, the WebView never receives a URL at all.
        assertNull(shadowOf(web(a)).getLastLoadedUrl());
        assertState(a, View.GONE, View.GONE, View.VISIBLE, R.string.err_text_connection);
    }

    @Test
    public void retryReloadsAppUriOrShowsConnectionError() throws Exception {
        MainActivity a = launch();
        // Loading some other URL first makes the retry's reload of app_uri visible as the last
        // loaded URL.
        client(a).shouldOverrideUrlLoading(web(a), "https://example.org/failed");
        a.findViewById(R.id.retry_button).performClick();
        assertEquals(a.getString(R.string.app_uri), shadowOf(web(a)).getLastLoadedUrl());

        setNetworkDown();
        // Offline, retry shows the connection error instead of loading.
        a.findViewById(R.id.retry_button).performClick();
        assertState(a, View.GONE, View.GONE, View.VISIBLE, R.string.err_text_connection);
    }

    private WebResourceRequest request(String url) {
        // Every method on this proxy returns the Uri, so the client may only call getUrl on it; a
        // method returning boolean or String would throw when the result is cast.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void linksOpenInTheSameWebViewOrInTheirOwnApp() throws Exception {
        MainActivity a = launch();
        // True means the client took the link itself and loaded it in the same WebView rather than
        // letting the system decide.
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), "https://example.org/a"));
        assertEquals("https://example.org/a", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), request("https://example.org/b")));
        assertEquals("https://example.org/b", shadowOf(web(a)).getLastLoadedUrl());

        // Phone and mail links go to the app that handles them; the page stays
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), "mailto:desk@example.org"));
        // getNextStartedActivity removes the intent it returns, so the tel check below sees only
        // its own intent.
        assertEquals(Uri.parse("mailto:desk@example.org"), shadowOf(a).getNextStartedActivity().getData());
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), request("tel:+622155501")));
        assertEquals(Uri.parse("tel:+622155501"), shadowOf(a).getNextStartedActivity().getData());
        // Neither mail nor tel link was loaded into the WebView, so the last URL is still the
        // https one.
        assertEquals("https://example.org/b", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void grantedDownloadIsQueuedWithSessionHeaders() throws Exception {
        MainActivity a = launch();
        // Without this grant the download path asks for permission instead, as the next test
        // shows.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String url = "https://example.org/files/get?id=7";
        // The cookie is set for the exact download URL so it can be read back and forwarded as a
        // header.
        CookieManager.getInstance().setCookie(url, "session=abc");

        // The filename inside the Content-Disposition value becomes both the request title and the
        // saved file name.
        shadowOf(web(a)).getDownloadListener().onDownloadStart(url, "TestAgent/1.0",
                "attachment; filename=\"ticket.pdf\"", "application/pdf", 100);

        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        // containsAll lets the request carry other headers too; the cookie header name is checked
        // in lowercase.
        assertTrue(request.getRequestHeaders().containsAll(Arrays.asList(
                Pair.create("cookie", "session=abc"), Pair.create("User-Agent", "TestAgent/1.0"))));
        assertEquals("application/pdf", request.getMimeType().toString());
        assertEquals("ticket.pdf", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/ticket.pdf"));
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());

        // DownloadManager takes only http and https
        shadowOf(web(a)).getDownloadListener().onDownloadStart("blob:https://example.org/5e1f", "TestAgent/1.0",
                null, "application/pdf", 100);
        // The count stays at 1: the blob URL queued nothing and only the refusal toast appeared.
        assertEquals(1, dm.getRequestCount());
        assertEquals("This file can't be downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutPermissionRequestsIt() throws Exception {
        MainActivity a = launch();
        shadowOf(web(a)).getDownloadListener().onDownloadStart("https://example.org/t.pdf", "TestAgent/1.0",
                null, "application/pdf", 100);

        // Permissions are denied by default here, so nothing is queued.
        assertEquals(0, shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals(MainActivity.DOWNLOAD_REQUEST_CODE, shadowOf(a).getLastRequestedPermission().requestCode);
        // No toast at all, not even "Downloading File", when the permission is missing.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() throws Exception {
        MainActivity a = launch();
        shadowOf(web(a)).setCanGoBack(true);
        a.onBackPressed();
        // With history, back steps the WebView back once and the activity stays open.
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());

        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        // The count is still 1, so without history back is not passed to the WebView and the
        // activity finishes instead.
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void resourceHelperServesTheAppsResources() throws Exception {
        MainActivity a = launch();
        // _res is protected, reachable here because the test shares the activity's package.
        ResourceHelper res = a._res;
        assertEquals(a.getString(R.string.app_uri), res.getString(R.string.app_uri));
        assertEquals(Arrays.asList(a.getResources().getStringArray(android.R.array.phoneTypes)),
                Arrays.asList(res.getArrayString(android.R.array.phoneTypes)));
        // Opaque white is 0xffffffff, which as an int is -1.
        assertEquals(0xffffffff, res.getColor(android.R.color.white));
        assertNotNull(res.getDrawable(android.R.drawable.ic_delete));
        // The helper's view parent is the activity's content frame.
        assertEquals(a.findViewById(android.R.id.content), res.getViewParent());
        assertNotNull(res.getFont());
    }
}
