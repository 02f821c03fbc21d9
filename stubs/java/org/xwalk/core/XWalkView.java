// Stand-in for the Crosswalk web runtime's view: a plain android.webkit.WebView with the members the player calls.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the url, or the given content as if it came from that url. */
    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void onShow() {
        onResume();
    }

    public void onHide() {
        onPause();
    }

    public void onDestroy() {
        destroy();
    }

    /**
     * Empty in this stub, whereas Crosswalk's view passes results on to internal features such as
     * its file chooser.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    /** SSL errors go to the client, which proceeds or cancels by its answer. */
    public void setResourceClient(final XWalkResourceClient client) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                client.onReceivedSslError(XWalkView.this, value -> {
                    if (value) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                }, error);
            }
        });
    }
}
