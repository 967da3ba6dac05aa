/*
 * Adapts WebChromeClient's progress callback to a one-method listener, so a screen can drive its
 * own progress bar.
 */
package com.zalsalor.news.india.malayalam.newspaper;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hands the loading progress of a WebView on to a ProgressListener.
 */
public class ProgressChromeClient extends WebChromeClient {

    public interface ProgressListener {
        void onProgress(int progress);
    }

    private final ProgressListener listener;

    public ProgressChromeClient(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Runs after the superclass handler and passes the raw 0 to 100 value on unfiltered, so
        // any threshold for hiding a bar lives in the listener.
        listener.onProgress(newProgress);
    }
}
