/*
 * Lets the reader find a newspaper site through a web search and save it as a new row in nps.
 * onCreate opens a search for newspaper plus AppConfig.placeholderText, and SearchWebViewClient
 * keeps navigation to http and https pages. onProgress and the page callbacks drive the progress
 * bar. The save menu item stores the page shown now under AppConfig.selectedCategory, then
 * finishes with RESULT_OK.
 */
package com.zalsalor.news.india.malayalam.newspaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalor.news.india.malayalam.newspaper.database.DatabaseManager;

import java.io.ByteArrayInputStream;

public class wg1 extends AppCompatActivity implements ProgressChromeClient.ProgressListener {
    WebView webView;
    ProgressBar progressBar;

    /**
     * The name passed in is the search text from AppConfig.placeholderText, not the page title.
     */
    public void saveNewspaper(String name, String url) {
        try {
            DatabaseManager databaseManager = new DatabaseManager(this);
            ContentValues cv = new ContentValues();

            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            cv.put("name", name);
            cv.put("u", url);
            cv.put("pid", AppConfig.selectedCategory);
            // A new row starts with vc and r at 10 and an empty img, and its pid ties it to the
            // category chosen in AppConfig.
            cv.put("vc", 10);
            cv.put("r", 10);
            cv.put("img", "");
            databaseManager.database.insert("nps", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(int progress) {
        progressBar.setProgress(progress);

        // The bar appears below 10 and hides above 90; values from 10 to 90 leave its visibility
        // as it was.
        if (progress < 10)
            progressBar.setVisibility(View.VISIBLE);
        else if (progress > 90)
            progressBar.setVisibility(View.INVISIBLE);
    }

    class SearchWebViewClient extends WebViewClient {
        boolean shouldBlock(String url) {
            if (!(url.startsWith("http:") || url.startsWith("https:"))) return true;

            if (url.contains("market://")) return true;

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }


        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // An empty text body is served in place of a blocked resource; returning null lets the
            // WebView fetch the URL normally.
            if (shouldBlock(request.getUrl().toString())) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream("".getBytes());
                return new WebResourceResponse("text/plain", "utf-8", byteArrayInputStream);
            }

            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // true cancels the navigation, so links with any scheme other than http or https do
            // nothing.
            if (shouldBlock(url)) return true;

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wg1);
        progressBar = findViewById(R.id.pb);

        setTitle("Search On Google");
        webView = findViewById(R.id.web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new SearchWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient(this));
        // The search term is the word newspaper followed by AppConfig.placeholderText.
        webView.loadUrl("https://google.com/search?q=newspaper+" + AppConfig.placeholderText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back steps through search and site history before the key falls through to the
            // default handling.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.close) {
            finish();
        } else if (id == R.id.refresh) {
            webView.loadUrl("javascript:window.location.reload(true)");
        } else if (id == R.id.save) {
            // canGoBack is false while the reader is still on the first search page, so there is
            // nothing to save yet.
            if (!webView.canGoBack()) {
                Toast.makeText(this, "Open Newspaper you want to Add", Toast.LENGTH_LONG).show();
            } else {
                saveNewspaper(AppConfig.placeholderText, webView.getUrl());
                Toast.makeText(this, AppConfig.placeholderText, Toast.LENGTH_LONG).show();
                // saveNewspaper catches and prints its own errors, so RESULT_OK is set whether or
                // not the insert succeeded.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
