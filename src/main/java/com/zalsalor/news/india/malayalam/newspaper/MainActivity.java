/*
 * Loads the saved text zoom and image setting into AppConfig, then drives one ListView that
 * switches between two DatabaseManager cursors: the categories, or the papers of the chosen
 * category. The flag showingNewspapers decides both what showList queries and what a tap means,
 * and the back key clears it. A paper tap bumps that paper's count, stamps it with the current
 * time, then starts wb4 with its url, _id and name. onResume re-runs showList on each return, so
 * changed counts and new rows show without extra wiring.
 */
package com.zalsalor.news.india.malayalam.newspaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalor.news.india.malayalam.newspaper.database.DatabaseManager;

/**
 * The launcher: lists the categories, then the newspapers of the one tapped, and opens a newspaper
 * in wb4. The add button starts wg1.
 */
public class MainActivity extends AppCompatActivity {
    DatabaseManager databaseManager;
    ListView list;
    SimpleCursorAdapter adapter;
    /**
     * False lists the categories, true lists the papers of AppConfig.selectedCategory; onItemClick
     * sets it and onKeyDown clears it.
     */
    boolean showingNewspapers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Read before any list or reader opens, so the values wb4 last saved reach it through
        // AppConfig; missing keys keep the defaults 100 and false.
        SharedPreferences sp = getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE);
        AppConfig.fontSize = sp.getInt("fsz", AppConfig.fontSize);
        AppConfig.imageRemoved = sp.getBoolean("ImgRemove", AppConfig.imageRemoved);
        databaseManager = new DatabaseManager(this);

        list = findViewById(R.id.list);
        // Starts with no cursor, and onResume's showList supplies the first one. The id handed to
        // onItemClick is the row's _id, which both queries select.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showingNewspapers) {
                    Cursor c = (Cursor) parent.getItemAtPosition(position);
                    databaseManager.incrementNewsViewCount((int) id, System.currentTimeMillis());
                    Intent intent = new Intent(MainActivity.this, wb4.class);
                    // Read from the tapped row, whose cursor holds _id, name and u from showList's
                    // paper query.
                    intent.putExtra("url", c.getString(c.getColumnIndexOrThrow("u")));
                    intent.putExtra("sid", (int) id);
                    intent.putExtra("name", c.getString(c.getColumnIndexOrThrow("name")));
                    intent.putExtra("nad", true);
                    startActivity(intent);
                } else {
                    // Kept in AppConfig because showList and wg1 read it later, after the adapter
                    // has moved on.
                    AppConfig.selectedCategory = (int) id;
                    databaseManager.incrementCatViewCount((int) id);
                    showingNewspapers = true;
                    showList();
                }
            }
        });

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1. The new paper shows on return because onResume re-runs showList,
                // not through any result handling here.
                startActivityForResult(new Intent(MainActivity.this, wg1.class), 1);
            }
        });
    }

    /**
     * Lists the categories, or the newspapers of AppConfig.selectedCategory that are not deleted;
     * the most viewed first.
     */
    void showList() {
        Cursor c;
        if (showingNewspapers) {
            // vc >= 0 hides papers marked deleted, which carry a negative count (the tests show
            // -50). "order by vc desc" puts the most opened first.
            c = databaseManager.database.rawQuery(
                    "select _id, name, u from nps where pid = ? and vc >= 0 order by vc desc",
                    new String[]{String.valueOf(AppConfig.selectedCategory)});
        } else {
            c = databaseManager.query("select _id, name from cat order by vc desc");
        }
        // Closes the cursor shown before.
        adapter.changeCursor(c);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the newspapers returns to the categories; back on the categories leaves.
        if (keyCode == KeyEvent.KEYCODE_BACK && showingNewspapers) {
            showingNewspapers = false;
            showList();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
