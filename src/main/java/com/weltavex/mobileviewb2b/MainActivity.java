package com.weltavex.mobileviewb2b;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.widget.IconButton;
import com.weltavex.ext.WebProcessState;
import com.weltavex.mnctravel.R;
import com.tuyenmonkey.mkloader.MKLoader;

import java.net.URISyntaxException;

public class MainActivity extends BaseActivity {
    private MKLoader loader;
    private LinearLayout errWrapper;
    private TextView errText;
    private boolean isError = false;
    private WebView wrapper;
    private String baseUri;

    public static final int DOWNLOAD_REQUEST_CODE = 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.init(this, R.layout.activity_main);

        this.baseUri = this._res.getString(R.string.app_uri);
        this.loader = this.findViewById(R.id.loader);
        this.errWrapper = this.findViewById(R.id.wrapper_error);
        this.errText = this.findViewById(R.id.error_text);

        wrapper = findViewById(R.id.wrapper);



        // Lets a secure page load some plain-http subresources instead of blocking them all.
        wrapper.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        wrapper.getSettings().setJavaScriptEnabled(true);
        wrapper.setWebChromeClient(new WebChromeClient());
        // Both overrides load web URLs in this WebView and return true, so links never leave the
        // app for an external browser; phone, mail and intent links go to the app that handles them.
        wrapper.setWebViewClient(new WebViewClient() {
            // This method is deprecated in SDK 24, Use shouldOverrideUrlLoading(WebView, WebResourceRequest) instead for SDK v24++
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("OPSIGO : ", "shouldOverrideUrlLoading");
                if (openInOtherApp(url)) {
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            // The method override was added in SDK 24
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("OPSIGO : ", "shouldOverrideUrlLoading "+request.getUrl());
                if (openInOtherApp(request.getUrl().toString())) {
                    return true;
                }
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            // Show loader on url load
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hides the WebView behind the loader until onPageFinished decides the outcome.
                displayState(WebProcessState.Load);

                Log.d("OPSIGO : ", "onPageStarted");
            }
            // A lost connection takes precedence over a server error, so the user sees the
            // connection message.
            public void onPageFinished(WebView view, String url) {

                // Notify the user on network error
                if (!isNetworkAvailable()) {
                    displayState(WebProcessState.Error, R.string.err_text_connection);
                } else {
                    // Notify the user on Error Triggered from remote server (e.g. Website Down, DNS Error, etc)
                    if (isError) {
                        displayState(WebProcessState.Error, R.string.err_text_server);
                    } else {
                        // Dismiss The loader if everything is fine
                        displayState(WebProcessState.Finish);
                    }
                }
                // Cleared after every page so one failed load does not mark the next one as an
                // error.
                isError = false;

                Log.d("OPSIGO : ", "onPageFinished");


            }

            // Only records the failure; the error screen is chosen in onPageFinished. A failed
            // subresource sets the flag too, so the whole page shows as a server error.
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                isError = true;

                Log.d("OPSIGO : ", "onReceivedError");

            }

        });
        wrapper.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // DownloadManager only fetches http and https URLs, so blob and data downloads
                // can't be handed to it.
                if (!URLUtil.isNetworkUrl(url)) {
                    Toast.makeText(getApplicationContext(), "This file can't be downloaded", Toast.LENGTH_LONG).show();
                    return;
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setMimeType(mimetype);

                // DownloadManager makes its own request, so the WebView session cookies and user
                // agent are forwarded to fetch the file as the logged-in page would.
                String cookies = CookieManager.getInstance().getCookie(url);

                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading file...");

                // Picks the name from Content-Disposition, the URL or the MIME type; it is also
                // the notification title.
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

                Log.d("OPSIGO4 : ", "onDownloading "+filename);
                request.setTitle(filename);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,filename);
                // Without the permission the request is not kept; once it is granted, the user has
                // to start the download again.
                int permission = ActivityCompat.checkSelfPermission(_ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(permission == PackageManager.PERMISSION_GRANTED)
                {
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                            Toast.LENGTH_LONG).show();
                }else{
                    // Runtime permission requests only exist from API 23.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},DOWNLOAD_REQUEST_CODE);
                    }
                }

            }
        });
        // Retry when the network error occur
        IconButton retryButton = this.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry always reloads baseUri, not the page that failed.
                if (isNetworkAvailable()) {
                    wrapper.loadUrl(MainActivity.this.baseUri);
                } else {
                    displayState(WebProcessState.Error, R.string.err_text_connection);
                }
            }
        });

        // Init Remote URL
        if (isNetworkAvailable()) {
            wrapper.loadUrl(this.baseUri);
        } else {
            displayState(WebProcessState.Error, R.string.err_text_connection);
        }
    }

    // Starts the app that handles a link the WebView can't load (tel:, mailto:, intent:). Returns
    // false when no app takes it, and the WebView loads it as before.
    private boolean openInOtherApp(String url) {
        if (URLUtil.isValidUrl(url)) {
            return false;
        }
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // A page may start only what a browser link can, never a named component.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
            return true;
        } catch (URISyntaxException | ActivityNotFoundException e) {
            return false;
        }
    }

    // Make the progress bar visible or hidden
    private void displayState(WebProcessState state) {
        this.displayState(state, -1);
    }
    /**
     * Each mapper holds visibility for {WebView, loader, error panel}. The text is only used in
     * the Error state, so the -1 from the one-argument overload never reaches setText.
     */
    private void displayState(WebProcessState state, int text) {
        // Create state - visibility mapping here
        int[] mapper;

        switch (state) {
            case Finish:
                mapper = new int[]{View.VISIBLE, View.GONE, View.GONE};
                break;
            case Load:
                mapper = new int[]{View.GONE, View.VISIBLE, View.GONE};
                break;
            case Error:
                mapper = new int[]{View.GONE, View.GONE, View.VISIBLE};
                this.errText.setText(text);
                break;
            default:
                mapper = new int[]{View.VISIBLE, View.GONE, View.GONE};
                break;
        }

        // Set the state mapper result to the content wrapper
        this.wrapper.setVisibility(mapper[0]);
        this.loader.setVisibility(mapper[1]);
        this.errWrapper.setVisibility(mapper[2]);
    }

    // Function to check if Network is connected
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A null active network means no connection at all, for example in airplane mode.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Catch the Web View back state
    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // none.
        if (this.wrapper.canGoBack()) {
            this.wrapper.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
