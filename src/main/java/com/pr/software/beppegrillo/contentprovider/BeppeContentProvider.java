/*
 * Exposes two SQLite tables, posts and favourite posts, through Android's content-provider calls,
 * and every method picks its table from the URI via sUriMatcher. The database helper is built in
 * onCreate, and each call then gets a database from it. delete, insert and update notify observers
 * only when a row actually changed. bulkInsert upserts by _id inside one transaction, and query
 * groups rows by publication day when the URI ends in group_by_day.
 */
package com.pr.software.beppegrillo.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class BeppeContentProvider extends ContentProvider {

    /**
     * Set in onCreate; the database file is only opened when a method asks the helper for a
     * database.
     */
    private BeppeSqliteOpenHelper mDbHelper;

    /**
     * The no-match code is 0, the same code as "posts". Any URI other than exactly the fav_posts
     * paths therefore resolves to the posts table.
     */
    static UriMatcher sUriMatcher = new UriMatcher(0);
    static {
        sUriMatcher.addURI(BeppeDataContract.AUTHORITY, "posts", 0);
        // Both fav_posts paths share code 1, so every method's table choice treats them alike;
        // whether to group is decided separately in query from the last path segment.
        sUriMatcher.addURI(BeppeDataContract.AUTHORITY, "fav_posts", 1);
        sUriMatcher.addURI(BeppeDataContract.AUTHORITY, "fav_posts/group_by_day", 1);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String tableName = BeppeDataContract.Posts.TABLE_NAME;
        if (sUriMatcher.match(uri) == 1) {
            tableName = BeppeDataContract.FavouritesPosts.TABLE_NAME;
        }

        // A null where deletes every row of the chosen table, and the count of removed rows
        // decides whether observers are notified.
        int count = db.delete(tableName, where, whereArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = BeppeDataContract.Posts.TABLE_NAME;
        if (sUriMatcher.match(uri) == 1) {
            tableName = BeppeDataContract.FavouritesPosts.TABLE_NAME;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        int counter = 0;
        for (int i = 0; i < values.length; i++) {
            ContentValues contentValue = values[i];

            // _id is the primary key of both tables, so an _id that is already stored makes
            // insertOrThrow fail, and the catch below updates that row instead. counter therefore
            // counts only new rows: three values, one with a stored _id, return 2.
            try {
                db.insertOrThrow(tableName, null, contentValue);
                counter++;
            } catch (SQLiteConstraintException e) {
                // Notified, read and saved are removed from the caller's own ContentValues before
                // the update, so the stored flags survive a refresh. The objects in values keep
                // lacking those keys afterwards.
                Long id = contentValue.getAsLong(BeppeDataContract.Posts._ID);
                // these fields mustn't be modified
                contentValue.remove(BeppeDataContract.Posts.COLUMN_NAME_NOTIFIED);
                contentValue.remove(BeppeDataContract.Posts.COLUMN_NAME_READ);
                contentValue.remove(BeppeDataContract.Posts.COLUMN_NAME_SAVED);
                // The existing row is matched by _id alone, in the table chosen from the URI.
                db.update(tableName, contentValue, BeppeDataContract.Posts._ID+" = "+id, null);
            }
        }
        // The commit happens once after the loop, so all inserts and updates land together.
        db.setTransactionSuccessful();
        db.endTransaction();
        return counter;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri result = null;
        String tableName = BeppeDataContract.Posts.TABLE_NAME;
        if (sUriMatcher.match(uri) == 1) {
            tableName = BeppeDataContract.FavouritesPosts.TABLE_NAME;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // insert returns -1 on failure, so no URI comes back and nobody is notified. On success,
        // the number appended to the URI is SQLite's row id for the new row.
        long id = db.insert(tableName, null, contentValues);
        if (id > 0) {
            result = ContentUris.withAppendedId(uri, id);
            getContext().getContentResolver().notifyChange(result, null);
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new BeppeSqliteOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final String GROUP_BY_DAY = "group_by_day";

        String tableName = BeppeDataContract.Posts.TABLE_NAME;
        if (sUriMatcher.match(uri) == 1) {
            tableName = BeppeDataContract.FavouritesPosts.TABLE_NAME;
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tableName);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // A null or empty sort falls back to app version code descending, then publication time
        // descending.
        if (sortOrder == null || TextUtils.isEmpty(sortOrder)) {
            sortOrder = BeppeDataContract.Posts.DEFAULT_SORT_ORDER;
        }

        String groupBy = null;
        String lastPathSegment = uri.getLastPathSegment();
        // Only the last segment is checked, case-insensitively. So fav_posts/group_by_day groups
        // the favourites table, and posts/group_by_day, which the matcher does not register, still
        // groups the posts table. Grouping on pubDay yields one row per publication day.
        boolean needToGroupByDate = GROUP_BY_DAY.equalsIgnoreCase(lastPathSegment);
        if (needToGroupByDate) {
            groupBy = BeppeDataContract.Posts.COLUMN_NAME_PUBDAY;
        }

        return qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String where,
                      String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String tableName = BeppeDataContract.Posts.TABLE_NAME;
        if (sUriMatcher.match(uri) == 1) {
            tableName = BeppeDataContract.FavouritesPosts.TABLE_NAME;
        }
        // With CONFLICT_IGNORE, a row whose update would break a constraint, such as a duplicate
        // _id, is skipped instead of raising. The returned count holds only rows that actually
        // changed.
        int count = db.updateWithOnConflict( tableName, contentvalues, where, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
