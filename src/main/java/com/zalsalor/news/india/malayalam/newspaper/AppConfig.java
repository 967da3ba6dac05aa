package com.zalsalor.news.india.malayalam.newspaper;

/**
 * Settings shared by the screens. fontSize and imageRemoved are saved by wb4 under "fsz" and
 * "ImgRemove" in the preferences file prefsName, and read back by MainActivity.
 */
public class AppConfig {
    /** The text zoom of the reader, in percent. */
    public static int fontSize = 100;

    public static boolean imageRemoved = false;

    /** The _id of the category last opened; wg1 saves new papers into it. */
    public static int selectedCategory;

    /** What wg1 searches for after "newspaper ", and the name it gives a saved paper. */
    public static String placeholderText = "Malayalam";

    /** The preferences file that DatabaseManager writes too. */
    public static String prefsName = "CBX";
}
