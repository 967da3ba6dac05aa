/*
 * Copies a file bundled in the app's assets, byte for byte, to directory plus fileName and
 * overwrites anything already there, so the file can then be opened as a ready-made SQLite
 * database. The schema callbacks are empty because the tables come from the copied file. Any
 * failure leaves copyDatabaseFromAssets as an unchecked throw through rethrow.
 */
package com.zalsalor.news.india.malayalam.newspaper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is used to load the SQLite database from assets folder
 */
public class AssetDatabaseHelper extends SQLiteOpenHelper {

    private SQLiteDatabase database;
    private String directory = "";
    private String fileName = "";
    private final Context context;

    public AssetDatabaseHelper(Context context, String directory, String fileName) {
        super(context, fileName, null, 1);

        this.directory = directory;
        this.fileName = fileName;
        this.context = context;
    }

    public void copyDatabaseFromAssets() {

        try (InputStream fis = context.getAssets().open(fileName)) {
            String path = directory + fileName;
            // Opening and closing the database once makes SQLiteOpenHelper create the database
            // file, so the output stream below has a file to overwrite.
            getReadableDatabase().close();

            try (OutputStream output = new FileOutputStream(path)) {
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((length = fis.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                output.flush();
            } catch (IOException e) {
                // An IOException goes on to the outer catch, which rethrows it unchecked; other
                // exceptions are only logged.
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void prepareDatabase() {
        try {
            copyDatabaseFromAssets();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so callers need no throws clause.
        // The declared return type lets them write throw rethrow(t).
        throw (T) thrown;
    }

}
