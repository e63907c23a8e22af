/*
 * Defines the names shared by the content provider and its database helper: the provider
 * authority, the URIs that select the posts or favourites table, the column names, the projections
 * to query with and the default sort order. FavouritesPosts reuses every Posts column and hides
 * only the table name and URIs, so both tables are built from the same column list.
 */
package com.pr.software.beppegrillo.contentprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public class BeppeDataContract {

    /**
     * Every URI below is built on this authority, and the provider's matcher registers its paths
     * under it.
     */
    public static final String AUTHORITY = "com.pr.software.beppegrillo.provider";

    public static class Posts implements BaseColumns {

        // first application version code stored in the posts
        public static final int FIRST_APP_WITH_VERSION_CODE = 13;

        public enum PostType {
            EMainPost,
            EMiniPost,
        }

        /**
         * The helper's upgrade SQL spells this name out literally, so renaming it here alone would
         * leave those statements on the old name.
         */
        public static final String TABLE_NAME = "posts_table";

        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/posts");

        // date with no time
        public static final String COLUMN_NAME_PUBDAY = "pubDay";
        // date with time
        public static final String COLUMN_NAME_PUBDATE = "pubDate";
        // date in milliseconds
        public static final String COLUMN_NAME_PUBDATE_MILLISECONDS = "pubDayMilliseconds";
        public static final String COLUMN_NAME_IMAGE = "image";
        public static final String COLUMN_NAME_CATEGORIES = "categories";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_LINK = "link";
        public static final String COLUMN_NAME_SUMMARY = "summary";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_VIDEO = "video";
        public static final String COLUMN_NAME_SAVED = "saved";
        public static final String COLUMN_NAME_IS_MINI_POST = "minipost";
        public static final String COLUMN_NAME_ENTRYCODE = "entryCCode";
        public static final String COLUMN_NAME_LANGUAGE = "language";
        public static final String COLUMN_NAME_NOTIFIED = "notified";
        public static final String COLUMN_NAME_APP_VERSION_CODE = "app_version_code";
        public static final String COLUMN_NAME_READ = "read";

        // it is added only when reading the cursor
        public static String COLUMN_DAY_TO_DISPLAY = "day2Display";

        public static final String COLUMN_NAME_SUGGESTED_READING = "suggested_reading";

        public static final String COLUMN_NAME_LAST_FOR_THE_DAY = "last_for_the_day";

        public static final String[] POST_COLUMN_NAMES = new String[] { _ID,
                COLUMN_NAME_TITLE, COLUMN_NAME_ENTRYCODE, COLUMN_NAME_LINK,
                COLUMN_NAME_PUBDATE, COLUMN_NAME_PUBDAY, COLUMN_NAME_DESCRIPTION,
                COLUMN_NAME_IMAGE, COLUMN_NAME_VIDEO, COLUMN_NAME_SUMMARY,
                COLUMN_NAME_LAST_FOR_THE_DAY, COLUMN_NAME_SAVED, COLUMN_NAME_IS_MINI_POST,
                COLUMN_NAME_CATEGORIES, COLUMN_NAME_SUGGESTED_READING, COLUMN_NAME_PUBDATE_MILLISECONDS,
                COLUMN_NAME_LANGUAGE, COLUMN_NAME_NOTIFIED, COLUMN_NAME_APP_VERSION_CODE,
                COLUMN_DAY_TO_DISPLAY, COLUMN_NAME_READ};

        /**
         * Unlike POST_COLUMN_NAMES, this puts read before app_version_code and computes
         * day2Display, so look columns up by name rather than by position. The last entry converts
         * milliseconds to seconds and formats the UTC date: 86400000 becomes 86400 s, shown as
         * 02-01-1970.
         */
        public static final String[] POST_COLUMN_NAMES_QUERY = new String[] { _ID,
                COLUMN_NAME_TITLE,COLUMN_NAME_ENTRYCODE, COLUMN_NAME_LINK,
                COLUMN_NAME_PUBDATE, COLUMN_NAME_PUBDAY, COLUMN_NAME_DESCRIPTION,
                COLUMN_NAME_IMAGE, COLUMN_NAME_VIDEO, COLUMN_NAME_SUMMARY,
                COLUMN_NAME_LAST_FOR_THE_DAY, COLUMN_NAME_SAVED, COLUMN_NAME_IS_MINI_POST,
                COLUMN_NAME_CATEGORIES, COLUMN_NAME_SUGGESTED_READING, COLUMN_NAME_PUBDATE_MILLISECONDS,
                COLUMN_NAME_LANGUAGE, COLUMN_NAME_NOTIFIED, COLUMN_NAME_READ, COLUMN_NAME_APP_VERSION_CODE,
                "strftime('%d-%m-%Y',"+ COLUMN_NAME_PUBDATE_MILLISECONDS +"/1000,'unixepoch')  as " + COLUMN_DAY_TO_DISPLAY};

        /**
         * Newest app version code first, then newest publication time within each code.
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_APP_VERSION_CODE +" DESC ,"+ COLUMN_NAME_PUBDATE_MILLISECONDS +" DESC";

        /**
         * posts/group_by_day is not registered with the provider's matcher, yet it reaches the
         * posts table through the no-match code and is still grouped by pubDay.
         */
        public static final Uri CONTENT_URI_GROUP_BY_PUB_DAY =
                Uri.parse("content://" + AUTHORITY + "/posts/group_by_day");

    }

    /**
     * Static fields are hidden, not overridden, so which table and URI a caller gets depends on
     * the class name it writes; the column constants always come from Posts.
     */
    public static class FavouritesPosts extends Posts {
        public static final String TABLE_NAME = "fav_posts_table";

        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/fav_posts");

        public static final Uri CONTENT_URI_GROUP_BY_PUB_DAY =
                Uri.parse("content://" + AUTHORITY + "/fav_posts/group_by_day");
    }


}
