/*
 * Drives MainActivity under Robolectric against the database that DatabaseManager copies, tapping
 * rows by their shown name and pressing back as real key events. Each test checks both the screen
 * and the stored counts, read back through a fresh DatabaseManager. ReaderTest imports context,
 * value and openReader from here, so changing them affects both suites.
 */
package com.zalsalor.news.india.malayalam.newspaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.zalsalor.news.india.malayalam.newspaper.database.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The launcher, the search screen and the shipped database. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * AppConfig's fields are static, so a value set in one test would otherwise carry into the
     * next.
     */
    @Before
    public void resetSettings() {
        AppConfig.fontSize = 100;
        AppConfig.imageRemoved = false;
        AppConfig.selectedCategory = 0;
    }

    static ListView list(Activity launcher) {
        return launcher.findViewById(R.id.list);
    }

    /**
     * Column 1 is name in both of showList's queries, so this works for categories and papers
     * alike.
     */
    static List<String> shown(Activity launcher) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(launcher).getCount(); i++)
            names.add(((Cursor) list(launcher).getItemAtPosition(i)).getString(1));
        return names;
    }

    /**
     * Passes the row id as the click id because MainActivity treats that id as the _id; a name
     * that is not listed fails the test instead of clicking row -1.
     */
    static void tap(Activity launcher, String name) {
        ListView list = list(launcher);
        int position = shown(launcher).indexOf(name);
        if (position < 0) fail(name + " is not listed");
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /**
     * Opens its own DatabaseManager so it reads what is stored, not the activity's cursor, and
     * returns the first column of the first row as text.
     */
    static String value(String sql) {
        try (Cursor c = new DatabaseManager(context()).query(sql)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Sends both halves because default back handling finishes the activity on key up, while
     * MainActivity consumes the key down when papers are listed.
     */
    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Starts the launcher and opens Mathrubhumi (_id 2, in "Top Newspapers") in the reader. */
    static wb4 openReader() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(launcher, "Top Newspapers");
        tap(launcher, "Mathrubhumi");
        // Built from the intent the launcher really started, so url, sid and the other extras come
        // from the tap itself.
        return Robolectric.buildActivity(wb4.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    @Test
    public void startCopiesTheDatabaseReadsTheSettingsAndListsCategoriesMostViewedFirst() {
        // Written to the preferences file before launch, so onCreate has to read them rather than
        // keep the defaults.
        context().getSharedPreferences("CBX", 0).edit().putInt("fsz", 130).putBoolean("ImgRemove", true).commit();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The copied database sits under the name img.png in the app's database folder.
        assertTrue(context().getDatabasePath("img.png").exists());
        assertEquals(130, AppConfig.fontSize);
        assertTrue(AppConfig.imageRemoved);
        assertEquals(List.of("Top Newspapers", "More Newspapers"), shown(launcher));
    }

    @Test
    public void tappingACategoryCountsItAndListsItsPapersAndBackReturns() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Marks _id 4 deleted and lifts _id 6 to 30, so the list below shows both the filter (one
        // paper dropped) and the order (_id 6 first).
        launcher.databaseManager.database.execSQL("update nps set vc = -50 where _id = 4");
        launcher.databaseManager.database.execSQL("update nps set vc = 30 where _id = 6");

        tap(launcher, "More Newspapers");
        assertEquals(1, AppConfig.selectedCategory);
        // One tap moves the category's count from 10 to 11.
        assertEquals("11", value("select vc from cat where _id = 1"));
        assertEquals(List.of("Deepika", "Kerala Kaumudi"), shown(launcher));

        back(launcher);
        assertEquals(List.of("Top Newspapers", "More Newspapers"), shown(launcher));
        // The first back only returns to the categories; the second reaches the default handler
        // and finishes.
        assertFalse(launcher.isFinishing());
        back(launcher);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void tappingANewspaperCountsItAndOpensTheReader() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(launcher, "Top Newspapers");
        // Taken before the tap, so the stored t must be at least this.
        long before = System.currentTimeMillis();
        tap(launcher, "Mathrubhumi");

        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(wb4.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.mathrubhumi.com", intent.getStringExtra("url"));
        assertEquals(2, intent.getIntExtra("sid", 0));
        assertEquals("Mathrubhumi", intent.getStringExtra("name"));
        assertTrue(intent.getBooleanExtra("nad", false));
        assertEquals("11", value("select vc from nps where _id = 2"));
        assertTrue(Long.parseLong(value("select t from nps where _id = 2")) >= before);
    }

    /** Starts wg1 from the launcher's add button, after opening category "More Newspapers". */
    static wg1 openSearch(MainActivity launcher) {
        tap(launcher, "More Newspapers");
        launcher.findViewById(R.id.add).performClick();
        // The add button uses startActivityForResult, so the intent is taken from that queue and
        // not from getNextStartedActivity.
        Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(wg1.class, intent).setup().get();
    }

    @Test
    public void searchSavesTheOpenedPageIntoTheSelectedCategory() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        wg1 search = openSearch(controller.get());
        WebView web = search.findViewById(R.id.web);
        // The query is the word newspaper followed by AppConfig.placeholderText.
        assertEquals("https://google.com/search?q=newspaper+Malayalam", web.getUrl());

        // Two history entries move the view past its first page, which save requires; the last
        // entry is the url that gets saved.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        shadowOf(web).pushEntryToHistory("www.suprabhaatham.com");
        shadowOf(search).clickMenuItem(R.id.save);

        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertTrue(search.isFinishing());
        try (Cursor c = new DatabaseManager(context()).query(
                "select name, u, pid, vc, r, img from nps where _id = 7")) {
            assertTrue(c.moveToFirst());
            assertEquals("Malayalam", c.getString(0));
            assertEquals("http://www.suprabhaatham.com", c.getString(1));
            assertEquals(1, c.getInt(2));
            assertEquals(10, c.getInt(3));
            assertEquals(10, c.getInt(4));
            assertEquals("", c.getString(5));
        }
        // Pausing and resuming runs showList through onResume, which re-queries and picks up the
        // new paper.
        controller.pause().resume();
        assertTrue(shown(controller.get()).contains("Malayalam"));
    }

    @Test
    public void searchSaveOnTheFirstPageOnlyWarns() {
        wg1 search = openSearch(Robolectric.buildActivity(MainActivity.class).setup().get());
        shadowOf(search).clickMenuItem(R.id.save);

        assertEquals("Open Newspaper you want to Add", ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        assertEquals("6", value("select count(*) from nps"));
    }

    @Test
    public void theDatabaseIsCopiedOnceAndCountsAreKept() {
        // The first manager copies the file; the second must open that copy rather than copy
        // again, or the counts changed below would be lost.
        DatabaseManager first = new DatabaseManager(context());
        assertTrue(new File(first.dbPath + first.dbName).exists());
        first.incrementCatViewCount(2);
        first.incrementNewsViewCount(3, 1234L);

        DatabaseManager later = new DatabaseManager(context());
        // Category 2 goes from 20 to 21, paper 3 from 10 to 11, and t holds exactly the time
        // passed in.
        try (Cursor c = later.query("select c.vc, n.vc, n.t from cat c, nps n where c._id = 2 and n._id = 3")) {
            assertTrue(c.moveToFirst());
            assertEquals(21, c.getInt(0));
            assertEquals(11, c.getInt(1));
            assertEquals(1234L, c.getLong(2));
        }
    }
}
