package com.mimenix.driverscheck.UI.VideoIdent;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.DeepLinkCheckupActivity;
import com.mimenix.driverscheck.Entity.User;

/**
 * The ident screen: shows the vendor's ident page for the app user in a WebView.
 * The ident counts as over when the page leaves the ident host (the vendor sends the driver on
 * to another page when the session ends) or closes its window. Either way this screen is
 * replaced by EndVideoIdentificationActivity, once.
 */
public class WebAdapterActivity extends VideoIdentActivity {

    private boolean identOver = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isDeepLink = extras.getBoolean("isDeepLink");
        }

        final String identHost = Uri.parse(Constants.VIDEO_IDENTIFICATION_BASE_URL).getHost();

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages on the ident host stay here; any other page means the ident is over.
                if (identHost != null && identHost.equals(Uri.parse(url).getHost())) {
                    return false;
                }
                endIdent();
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The ident page needs the camera and microphone.
                request.grant(request.getResources());
            }

            @Override
            public void onCloseWindow(WebView window) {
                endIdent();
            }
        });
        setContentView(webView);

        webView.loadUrl(Constants.VIDEO_IDENTIFICATION_BASE_URL + User.getAppUser().getUserIdEncrypted());
    }

    private void endIdent() {
        if (identOver) {
            return;
        }
        identOver = true;
        Intent intent = new Intent(this, EndVideoIdentificationActivity.class);
        intent.putExtra("isDeepLink", isDeepLink);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving the ident screen before its end is a disruption for a calling app.
        super.onBackPressed();
        if (isDeepLink) {
            DeepLinkCheckupActivity.errorDisruption(this);
        }
    }
}
