/*
 * Exercises wb4 after opening it the way a user would, through the launcher on paper _id 2. It
 * checks what the reader does to the WebView, to the saved preferences and to that paper's row.
 * Navigation is simulated with the shadow WebView's history, and page events go straight to the
 * reader's own WebViewClient and WebChromeClient. Time on the main looper is advanced to reach the
 * delayed count, and one test routes HTTP through a local socket to catch the report request.
 */
package com.zalsalor.news.india.malayalam.newspaper;

import static com.zalsalor.news.india.malayalam.newspaper.LauncherTest.context;
import static com.zalsalor.news.india.malayalam.newspaper.LauncherTest.openReader;
import static com.zalsalor.news.india.malayalam.newspaper.LauncherTest.value;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

/** The reader wb4, opened from the launcher on Mathrubhumi (_id 2). */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * FIRST is the paper's stored url and NEXT a page one step into it; goToNextPage leaves the
     * view on NEXT.
     */
    static final String FIRST = "https://www.mathrubhumi.com";
    static final String NEXT = "https://www.mathrubhumi.com/news";

    wb4 reader;
    WebView web;

    /**
     * Resets the static settings, then starts a new launcher, which loads them again from
     * preferences. A test can write preferences and call this again to open the reader with them.
     */
    @Before
    public void open() {
        AppConfig.fontSize = 100;
        AppConfig.imageRemoved = false;
        reader = openReader();
        web = reader.findViewById(R.id.web);
    }

    SharedPreferences prefs() {
        return context().getSharedPreferences(AppConfig.prefsName, 0);
    }

    void goToNextPage() {
        shadowOf(web).pushEntryToHistory(FIRST);
        shadowOf(web).pushEntryToHistory(NEXT);
    }

    /**
     * Opens the options dialog from the fab, taps one item, and requires the dialog to close
     * afterwards.
     */
    void option(int id) {
        reader.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A request for a subresource, not the main frame, that carries only the given url.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void readsThePageWithTheSavedSettingsProgressAndBackKey() {
        prefs().edit().putInt("fsz", 120).putBoolean("ImgRemove", true).commit();
        // Reopened so the launcher reads the 120 and true just written.
        open();
        assertEquals(FIRST, web.getUrl());
        assertEquals(120, web.getSettings().getTextZoom());
        assertFalse(web.getSettings().getLoadsImagesAutomatically());

        ProgressBar progressBar = reader.findViewById(R.id.pb);
        // At 5 the bar shows that progress; at 95 it is already hidden, before the load reaches
        // 100.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 5);
        assertEquals(5, progressBar.getProgress());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 95);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());

        goToNextPage();
        // With history behind it, back steps to the previous page and reports the key as handled.
        assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(FIRST, web.getUrl());
    }

    @Test
    public void blocksAdHostsAndOutsideLinks() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The second url is blocked only through its parent domain, found by the checker's
        // dot-by-dot walk. The third shares the text but not a dot boundary, so it loads.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://doubleclick.net/ad"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://stats.g.doubleclick.net/ad"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://notdoubleclick.net/"));
        assertFalse(client.shouldOverrideUrlLoading(web, NEXT));
        // intent: and market: links are swallowed here rather than loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan"));
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        // An ad host gets a non-null replacement response, while the paper's own assets get null
        // and load normally.
        assertNotNull(client.shouldInterceptRequest(web, request("https://pagead2.googlesyndication.com/a.js")));
        assertNull(client.shouldInterceptRequest(web, request(NEXT + "/a.js")));

        // A link to another host is not loaded in the view but handed to the system as
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://examplepub.com/app"));
        Intent outside = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://examplepub.com/app", outside.getDataString());
    }

    @Test
    public void fifteenSecondsAfterAPageWithHistoryCountsReportsAndShowsHome() throws Exception {
        // Routes plain HTTP through a loopback ServerSocket via the proxy system properties, so
        // the reader's report request arrives here; accept gives up after 10 seconds.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            proxy.setSoTimeout(10000);
            View home = reader.findViewById(R.id.fabh);
            goToNextPage();
            WebViewClient client = shadowOf(web).getWebViewClient();
            client.onPageStarted(web, NEXT, null);
            client.onPageFinished(web, NEXT);
            // At 14 seconds the count is still 11, the value left by the launcher tap; one more
            // second brings it to 12.
            ShadowLooper.idleMainLooper(14, SECONDS);
            assertEquals("11", value("select vc from nps where _id = 2"));

            ShadowLooper.idleMainLooper(1, SECONDS);
            assertEquals("12", value("select vc from nps where _id = 2"));
            assertEquals(View.VISIBLE, home.getVisibility());
            // The first request line carries the page url percent-encoded, appid 2 for the paper
            // and pid 1.
            try (Socket report = proxy.accept()) {
                String line = new BufferedReader(new InputStreamReader(report.getInputStream())).readLine();
                assertEquals("GET http://stats.example/top20/t20.php?ulx721=https%3A%2F%2Fwww.mathrubhumi.com%2Fnews&appid=2&pid=1 HTTP/1.1", line);
            }
        } finally {
            // Cleared even when the test fails, so later tests do not send traffic to a closed
            // port.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void withoutHistoryThePageIsNotCounted() {
        // The first page alone, with no history, leaves the count at 11 and the home button hidden
        // even after the full 15 seconds.
        shadowOf(web).getWebViewClient().onPageFinished(web, FIRST);
        ShadowLooper.idleMainLooper(15, SECONDS);
        assertEquals("11", value("select vc from nps where _id = 2"));
        assertEquals(View.GONE, reader.findViewById(R.id.fabh).getVisibility());
    }

    @Test
    public void optionsChangeTheTextSizeAndPhotosAndSaveThem() {
        // Zoom moves in steps of 10: 100 becomes 110, is shown in a toast as 110% and saved under
        // fsz, and zooming out returns it to 100.
        option(R.id.fontzoomin);
        assertEquals(110, web.getSettings().getTextZoom());
        assertEquals("110%", ShadowToast.getTextOfLatestToast());
        assertEquals(110, prefs().getInt("fsz", 0));
        option(R.id.fontzoomout);
        assertEquals(100, prefs().getInt("fsz", 0));

        // Photo toggles: the first press turns images off and saves true, the second turns them on
        // and saves false.
        option(R.id.photo);
        assertFalse(web.getSettings().getLoadsImagesAutomatically());
        assertTrue(prefs().getBoolean("ImgRemove", false));
        option(R.id.photo);
        assertTrue(web.getSettings().getLoadsImagesAutomatically());
        assertFalse(prefs().getBoolean("ImgRemove", true));
    }

    @Test
    public void optionsSaveDeleteUndoAndFavourThePaper() {
        goToNextPage();
        // Share here stores the current page as the paper's url.
        option(R.id.share);
        assertEquals(NEXT, value("select u from nps where _id = 2"));
        // Delete sets the count to -50, which hides the paper from the launcher's vc >= 0 list; a
        // second press gives 5, and fevo then adds 20, making 25.
        option(R.id.del);
        assertEquals("-50", value("select vc from nps where _id = 2"));
        option(R.id.del);
        assertEquals("5", value("select vc from nps where _id = 2"));
        option(R.id.fevo);
        assertEquals("25", value("select vc from nps where _id = 2"));
    }

    @Test
    public void optionsOpenOutsideGoHomeRefreshAndClose() {
        goToNextPage();
        // Back opens the current page in another app, home reloads the stored url, and refresh
        // reloads through a javascript: url.
        option(R.id.back);
        assertEquals(NEXT, shadowOf(reader).getNextStartedActivity().getDataString());
        option(R.id.moreApps);
        assertEquals("market://search?q=pub:ExamplePub", shadowOf(reader).getNextStartedActivity().getDataString());
        option(R.id.home);
        assertEquals(FIRST, web.getUrl());
        option(R.id.refresh);
        assertEquals("javascript:window.location.reload(true)", shadowOf(web).getLastLoadedUrl());

        reader.findViewById(R.id.fab).performClick();
        // The dialog's close only dismisses the dialog; the reader stays open.
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(reader.isFinishing());
    }

    @Test
    public void buttonsShareGoHomeAndClose() {
        // On the first page home only shows the toast @Home; after navigating it loads the stored
        // url.
        reader.findViewById(R.id.fabh).performClick();
        assertEquals("@Home", ShadowToast.getTextOfLatestToast());
        goToNextPage();
        // The share button puts the current url in EXTRA_TEXT inside a chooser.
        reader.findViewById(R.id.fabs).performClick();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(NEXT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        reader.findViewById(R.id.fabh).performClick();
        assertEquals(FIRST, web.getUrl());

        shadowOf(reader).clickMenuItem(R.id.refresh);
        assertEquals("javascript:window.location.reload(true)", shadowOf(web).getLastLoadedUrl());
        assertFalse(reader.isFinishing());
        // Unlike the dialog's close, this button finishes the reader.
        reader.findViewById(R.id.fabc).performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void menuCloseFinishes() {
        // The menu's close finishes the reader, unlike the dialog item of the same id.
        shadowOf(reader).clickMenuItem(R.id.close);
        assertTrue(reader.isFinishing());
    }
}
