/*
 * Shows one stored newspaper site in a WebView. The starting intent's extras give the start URL,
 * the row id in nps, a title and whether ad blocking is on. PageWebViewClient filters each request
 * and navigation, and onProgress drives the progress bar. After each page loads, the client strips
 * images if that option is on and restarts autoReturnTimer, whose finish calls countVisit to bump
 * vc and send a visit report once the reader has moved off the start page. Floating buttons and
 * the options dialog route to optBtnClick and the helpers that change this row in nps, the text
 * zoom, image loading and sharing, with AppConfig holding the zoom, image and category state they
 * read and persist.
 */
package com.zalsalor.news.india.malayalam.newspaper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.zalsalor.news.india.malayalam.newspaper.database.DatabaseManager;

import java.io.ByteArrayInputStream;

public class wb4 extends AppCompatActivity implements ProgressChromeClient.ProgressListener {
    /**
     * Row id in nps, read from the "sid" extra; every database update in this screen targets this
     * one row.
     */
    int newspaperId;
    WebView webView;
    FloatingActionButton fab, homeFab;
    ProgressBar progressBar;
    Context context;

    Dialog dialog;
    /**
     * Overwritten in onCreate from the "nad" extra; when it is false, adHelper stays null and no
     * ad check runs.
     */
    private boolean blockAds = true;
    /**
     * Start URL from the "url" extra; reportVisit compares the current page against it so the
     * start page itself is never reported.
     */
    String url;
    BlockedHostChecker adHelper;

    /**
     * The count and the interval are both 15000 ms, so onTick never does work and onFinish fires
     * once, 15 s after start. onPageFinished restarts the timer, so countVisit runs 15 s after the
     * latest page finishes loading, unless the screen has been destroyed by then.
     */
    CountDownTimer autoReturnTimer = new CountDownTimer(15000, 15000) {
        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            if (!isDestroyed())
                countVisit();
        }
    };

    private void showOptionsDialog() {
        // Each call builds a fresh Dialog and replaces the field, so the close icon and
        // optBtnClick always act on the latest one shown.
        View view = View.inflate(this, R.layout.dialouge_box, null);
        dialog = new Dialog(this, R.style.MyAlertDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        ImageView close = dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // A transparent window background means only the inflated layout is drawn, without the
        // default dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    void stripMedia() {
        // Walks the DOM from the root, counting child indexes down so that removing a node does
        // not shift the ones still to visit. It removes img, object, iframe and embed nodes; any
        // other element whose computed background image contains url has its background cleared,
        // and the scan then recurses into it. Passing it to loadUrl as a javascript: URL runs it
        // in the current page.
        String js = "javascript:(function(){var scan = function(par){var n=par.childNodes,i=n?n.length:0,e,s;while(--i>=0){if((s=(e=n[i]).tagName)&&((s=s.toLowerCase())=='img'||s=='object'||s=='iframe'||s=='embed'))par.removeChild(e);else{if(s&&((typeof(getComputedStyle)!='undefined'?getComputedStyle(e,''):e.currentStyle||{}).backgroundImage||'').indexOf('url') > -1)e.style.background='none';scan(e);}}};scan(document.body.parentNode);})()";
        webView.loadUrl(js);
    }

    void applyTextZoom() {
        WebSettings webSettings = webView.getSettings();
        // AppConfig.fontSize is a percentage, so 110 shows text at 110% of normal size, and the
        // toast shows the same number.
        webSettings.setTextZoom(AppConfig.fontSize);
        Toast.makeText(this, AppConfig.fontSize + "%", Toast.LENGTH_SHORT).show();
        SharedPreferences sp = getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE);
        // commit writes synchronously, so the new size is stored under "fsz" before this method
        // returns.
        sp.edit().putInt("fsz", AppConfig.fontSize).commit();
    }

    void countVisit() {
        // canGoBack is true only after the reader has left the first page in history, so the start
        // page never counts or reports, and the home button stays hidden there.
        if (webView.canGoBack())
        {
            incrementViewCount();
            reportVisit();
            showHomeFab();
        }
        else
        {
            hideHomeFab();
        }
    }

    /**
     * false means the next toggleDelete press deletes, and true means it undoes; it is not saved,
     * so a new instance of this screen starts at false.
     */
    boolean undoPending = false;

    void toggleDelete() {
        try {
            DatabaseManager databaseManager = new DatabaseManager(this);
            Toast toast;
            // Presses alternate: the first sets vc to -50, the second sets it to 5, the third back
            // to -50, and so on. The flag flips only after the update and toast succeed, because
            // an exception skips the flip.
            if (undoPending) {
                databaseManager.database.execSQL("UPDATE nps SET vc = 5   where _id = " + newspaperId);
                toast = Toast.makeText(this, "Undo Done, Newspaper Stored.", Toast.LENGTH_LONG);
            } else {
                databaseManager.database.execSQL("UPDATE nps SET vc = -50 where _id = " + newspaperId);
                toast = Toast.makeText(this, "Deleted, To Undo press same button again.", Toast.LENGTH_LONG);
            }
            toast.show();
            undoPending = !undoPending;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void addToFavourites() {
        try {
            DatabaseManager databaseManager = new DatabaseManager(this);
            // Adds 20 to the current vc, so repeated presses keep adding; for example 5 becomes
            // 25, then 45.
            databaseManager.database.execSQL("UPDATE nps SET vc = vc + 20 where _id = " + newspaperId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void hideHomeFab() {
        homeFab.hide();
    }

    void openStore() {
        // Opens a store search for the publisher's apps through the market: scheme, handled by
        // whatever app claims it.
        Uri uri = Uri.parse("market://search?q=pub:" + "ExamplePub");
        Intent gotoMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
        startActivity(gotoMarket);
    }

    void toggleImages() {
        // With imageRemoved false: image loading turns off, the page reloads, stripMedia clears
        // what is already shown, the toast says No Photo and the flag becomes true. With it true:
        // loading turns back on, the page reloads, the toast says Load Photo and the flag becomes
        // false. The setting is read before the flip, so it takes the new state.
        webView.getSettings().setLoadsImagesAutomatically(AppConfig.imageRemoved);
        webView.loadUrl("javascript:window.location.reload(true)");
        if (!AppConfig.imageRemoved) {
            // The reload finishes later, so this strip acts on the page still shown; once the
            // reload completes, onPageFinished strips again because the flag is true by then.
            stripMedia();
        }
        Toast.makeText(this, (AppConfig.imageRemoved ? "Load Photo" : "No Photo"), Toast.LENGTH_LONG).show();
        AppConfig.imageRemoved = !AppConfig.imageRemoved;
        SharedPreferences sp = getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE);
        sp.edit().putBoolean("ImgRemove", AppConfig.imageRemoved).commit();
        // setByUser is stored as true alongside ImgRemove, marking the image choice as one made
        // from this button.
        sp.edit().putBoolean("setByUser", true).commit();
    }

    void shareUrl() {
        try {
            // Shares the address of the page shown now, not the start URL.
            String text = webView.getUrl();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.setType("text/plain");
            // The chooser lists apps that accept plain text; if starting it throws, the error
            // toast is shown instead.
            startActivity(Intent.createChooser(shareIntent, "Share by"));
        } catch (Exception e) {
            Toast.makeText(this, "Error !! Try Again Later.", Toast.LENGTH_LONG).show();
        }
    }

    void showHomeFab() {
        homeFab.show();
    }

    void reportVisit() {
        boolean shouldReport = true;
        // No report is sent when the current page is still the starting url, when selectedCategory
        // is 50, or when the page is a data:text/html document. The request result and any errors
        // are ignored; either one stops the request's queue.
        if (url.compareTo(webView.getUrl()) == 0) shouldReport = false;
        if (AppConfig.selectedCategory == 50) shouldReport = false;
        String reportUrl = webView.getUrl();
        if (reportUrl.contains("data:text/html")) shouldReport = false;
        // Uri.encode percent-encodes the page address so its own ? and & do not split the query;
        // appid carries selectedCategory.
        String u = "http://stats.example/top20/t20.php?ulx721=" + Uri.encode(reportUrl) + "&appid=" + AppConfig.selectedCategory + "&pid=1";
        if (shouldReport) {
            try {
                // A new queue is built for each report and stopped from its own callbacks, so each
                // queue serves this single request.
                final RequestQueue queue = Volley.newRequestQueue(context);
                queue.add(new StringRequest(Request.Method.GET, u, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                    }
                }));
            } catch (Exception ex) {
            }
        }
    }

    public void incrementViewCount() {
        try {
            DatabaseManager databaseManager = new DatabaseManager(this);
            // Adds 1 to vc each time countVisit finds the reader off the start page.
            databaseManager.database.execSQL("UPDATE nps SET vc = vc+1 where _id = " + newspaperId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(int progress) {
        // Progress runs from 0 to 100; the bar appears below 10 and hides above 90, and values
        // from 10 to 90 leave its visibility as it was.
        progressBar.setProgress(progress);

        if (progress < 10)
            progressBar.setVisibility(View.VISIBLE);
        else if (progress > 90)
            progressBar.setVisibility(View.INVISIBLE);
    }

    class PageWebViewClient extends WebViewClient {

        boolean isExternal(String url) {
            if (url.contains("market://")) return true;

            return !(url.startsWith("http:") || url.startsWith("https:"));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the bar even if onProgress never passed 90.
            progressBar.setVisibility(View.INVISIBLE);
            if (AppConfig.imageRemoved)
                stripMedia();

            // Cancelling and then starting resets the 15 s wait, so a chain of redirects or quick
            // navigations leads to one countVisit call after the last page finishes.
            autoReturnTimer.cancel();
            autoReturnTimer.start();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progressBar.setVisibility(View.VISIBLE);
            // The home button hides while a page loads and comes back only if countVisit later
            // finds the new page off the start page.
            hideHomeFab();
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // URLs containing this publisher text are handed to an outside app, and the WebView
            // receives an empty body in place of the resource.
            if (url.contains("examplepub")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream("".getBytes());
                return new WebResourceResponse("text/plain", "utf-8", byteArrayInputStream);
            }

            // adHelper is created only when blockAds is true, and && short-circuits, so
            // isBlocked is never called on a null adHelper. Returning an empty response blocks the
            // resource, while returning null lets the WebView fetch it normally.
            if (isExternal(url) || (blockAds && adHelper.isBlocked(url))) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream("".getBytes());
                return new WebResourceResponse("text/plain", "utf-8", byteArrayInputStream);
            }
            return null;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation in the WebView; for these URLs an outside app
            // opens them instead.
            if (url.contains("examplepub")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                return true;
            }

            if (isExternal(url)) return true;

            // false lets the WebView load the URL itself.
            return blockAds && adHelper.isBlocked(url);
        }
    }

    void saveCurrentUrl() {
        try {
            DatabaseManager databaseManager = new DatabaseManager(context);
            // The page address is bound as a parameter and the id is concatenated; this stores the
            // page shown now in column u of this row.
            databaseManager.database.execSQL("UPDATE nps SET u = ?   where _id = " + newspaperId, new Object[]{webView.getUrl()});
            Toast.makeText(context, "Updated.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wb4);
        progressBar = findViewById(R.id.pb);
        context = this;
        Bundle b = getIntent().getExtras();
        // A missing "nad" extra reads as false, which turns ad blocking off.
        url = b.getString("url");
        newspaperId = b.getInt("sid");
        String name = b.getString("name");
        blockAds = b.getBoolean("nad");
        if (blockAds)
            adHelper = new BlockedHostChecker(this);

        setTitle(name);
        webView = findViewById(R.id.web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(false);
        webSettings.setSaveFormData(true);
        // Text zoom and image loading start from the AppConfig values that applyTextZoom and
        // toggleImages update.
        webSettings.setTextZoom(AppConfig.fontSize);

        webView.getSettings().setLoadsImagesAutomatically(!AppConfig.imageRemoved);
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient(this));
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // restoreState brings back the saved history, but loadUrl below still opens the start URL
        // on top of it.
        if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);

        // Keeps the display on while this WebView is visible.
        webView.setKeepScreenOn(true);
        webView.loadUrl(url);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsDialog();
            }
        });

        FloatingActionButton closeFab = findViewById(R.id.fabc);
        closeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        homeFab = findViewById(R.id.fabh);
        homeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back through history to the first entry; on the first page there is
                // nothing to go back to, so only a toast shows.
                if (!webView.canGoBack()) {
                    Toast.makeText(context, "@Home", Toast.LENGTH_SHORT).show();
                } else {
                    while (webView.canGoBack())
                        webView.goBack();
                }
            }
        });

        FloatingActionButton shareFab = findViewById(R.id.fabs);
        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareUrl();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Replaces the page with an empty data:text/html document before teardown; reportVisit
        // treats such a page as not reportable.
        webView.loadData("", "text/html", "utf-8");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only on the first page does the key fall
        // through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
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
            // Reloads by running a script in the page through a javascript: URL.
            webView.loadUrl("javascript:window.location.reload(true)");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's extra processing along with the activity, until onResume resumes
        // it.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * This handles the buttons in the options dialog. dialog is assigned only in showOptionsDialog, so
     * the dialog must have been shown before any of these buttons can be used. The ids do not
     * match their actions by name: share saves the current URL, and back opens the page in an
     * outside app.
     */
    public void optBtnClick(View v) {
        int id = v.getId();
        if (id == R.id.close) {
            finish();
        } else if (id == R.id.refresh) {
            webView.loadUrl("javascript:window.location.reload(true)");
        } else if (id == R.id.home) {
            while (webView.canGoBack())
                webView.goBack();
        } else if (id == R.id.back) {
            // Opens the page shown now in whatever outside app handles its URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl())));
        } else if (id == R.id.fontzoomin) {
            // Each press changes fontSize by 10, for example 100 to 110; zoom-out stops at 10.
            // applyTextZoom applies the value, shows it and stores it under "fsz".
            AppConfig.fontSize += 10;
            applyTextZoom();
        } else if (id == R.id.fontzoomout) {
            if (AppConfig.fontSize > 10)
                AppConfig.fontSize -= 10;
            applyTextZoom();
        } else if (id == R.id.share) {
            saveCurrentUrl();
        } else if (id == R.id.del) {
            toggleDelete();
        } else if (id == R.id.fevo) {
            addToFavourites();
        } else if (id == R.id.photo) {
            toggleImages();
        } else if (id == R.id.moreApps) {
            openStore();
        }

        // Runs after every branch, including finish, and also for ids that match no branch.
        dialog.dismiss();
    }
}
