package com.pr.software.beppegrillo.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

public class BeppeSqliteOpenHelper extends SQLiteOpenHelper {


    public static final String NAME = "BEPPE_DB_1.db";
    // NOTE IF YOU CHANGE THE VERSION CODE
    // YOU MUST CHANGE THE onUpgrade METHOD ACCORDINGLY
    private static final int VERSION = 9;
    private static final int FIRST_DATABASE_VERSION = 2;

    public BeppeSqliteOpenHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Fresh installs get the full current schema here, and onUpgrade never runs for them. Both
     * tables are built from one column list.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        SqliteTableDesc postsTable = new SqliteTableDesc();
        postsTable.tableName = BeppeDataContract.Posts.TABLE_NAME;

        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_TITLE, "TEXT");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_ENTRYCODE, "LONG");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_LINK, "TEXT");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_PUBDATE, "DATE");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_PUBDAY, "DATE");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_DESCRIPTION, "TEXT");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_IMAGE, "TEXT");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_VIDEO, "TEXT");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_SUMMARY, "TEXT");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_LAST_FOR_THE_DAY, "INTEGER");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_SAVED, "INTEGER");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_IS_MINI_POST, "INTEGER");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_CATEGORIES, "TEXT");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_SUGGESTED_READING, "TEXT");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_PUBDATE_MILLISECONDS, "LONG");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_LANGUAGE, "TEXT");
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_NOTIFIED, "BOOL DEFAULT 1");
        // Rows created without an explicit version get FIRST_APP_WITH_VERSION_CODE - 1, which is
        // 12.
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_APP_VERSION_CODE, "INTEGER DEFAULT " + (BeppeDataContract.Posts.FIRST_APP_WITH_VERSION_CODE -1));
        postsTable.add(BeppeDataContract.Posts.COLUMN_NAME_READ, "BOOL DEFAULT 0");

        String sql = postsTable.createTableQuery();
        db.execSQL(sql);


        // The same descriptor is reused with only the name changed, so the favourites table has
        // identical columns.
        postsTable.tableName = BeppeDataContract.FavouritesPosts.TABLE_NAME;
        sql = postsTable.createTableQuery();
        db.execSQL(sql);

    }

    /**
     * Opening once through the helper creates the database directory and file. The helper is
     * closed before the file is overwritten with the bundled asset. The asset's stored schema
     * version then decides whether onUpgrade runs at the next open.
     */
    public static void copyDatabase(Context context) {
        // create database and copy it
        BeppeSqliteOpenHelper db = new BeppeSqliteOpenHelper(context);
        db.getWritableDatabase();
        db.close();


        // Opens input stream from the asset file
        Context appC = context.getApplicationContext();
        String DB_PATH = appC.getDatabasePath(BeppeSqliteOpenHelper.NAME).getAbsolutePath();
        File file = new File(DB_PATH);
        try {
            // createNewFile leaves an existing file in place, and FileOutputStream then truncates
            // it.
            file.createNewFile();
            InputStream input = appC.getAssets().open("default_db.db");
            FileOutputStream output = new FileOutputStream(file);
            IOUtils.copy(input, output);
            // Close the streams
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            // On IOException the error is only printed and the method returns normally.
            e.printStackTrace();
        }

    }
    /**
     * Column names and types are parallel lists: entry i of one belongs with entry i of the other.
     */
    private static class SqliteTableDesc {

        public final static String _ID = "_id";

        private ArrayList<String> mColumnsNames = new ArrayList<String>();
        private ArrayList<String> mColumnsTypes = new ArrayList<String>();

        public String tableName;

        public void add(String columnName, String type) {
            mColumnsNames.add(columnName);
            mColumnsTypes.add(type);
        }

        public String createTableQuery() {
            StringBuilder sql = new StringBuilder("CREATE TABLE ");
            sql.append(tableName);
            // _id is a primary key but is not declared INTEGER, so it is not SQLite's rowid alias.
            // Ids come from the caller, and a repeated _id raises the constraint error that
            // bulkInsert relies on.
            sql.append(" (_id LONG PRIMARY KEY,");
            for (int i = 0; i < mColumnsNames.size(); i++) {
                String name = mColumnsNames.get(i);
                String type = mColumnsTypes.get(i);
                sql.append(name + " " + type);
                // Commas go between columns only, so two columns give "CREATE TABLE t (_id LONG
                // PRIMARY KEY,a TEXT,b INTEGER);".
                if (i < mColumnsNames.size()-1) {
                    sql.append(",");
                }
            }
            sql.append(");");
            return sql.toString();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case j moves the schema from version j to j+1, and the cases run in order.
        // Upgrading from 5 to 9 runs cases 5, 6, 7 and 8, and a new VERSION needs a matching case.
        for (int j = oldVersion; j < newVersion; j++) {
            switch (j) {
                case 2:
                    // add suggested reading column
                    String sql = "ALTER TABLE posts_table ADD suggested_reading TEXT";
                    db.execSQL(sql);

                    sql = "ALTER TABLE fav_posts_table ADD suggested_reading TEXT";
                    db.execSQL(sql);
                    break;
                case 3:
                    // update posts id so that they match the hash code of the title, this is useful
                    // so that we can be sure that if we load again saved posts we don't get any
                    // duplicate.
                    updatePostsIdAndRemoveDuplicates(db);
                    break;
                case 4:
                    sql = "ALTER TABLE posts_table ADD pubDayMilliseconds LONG";
                    db.execSQL(sql);
                   updatePublicationDateMilliseconds(db);
                    break;
                case 5:
                    sql = "ALTER TABLE posts_table ADD language TEXT";
                    db.execSQL(sql);

                    // previous users can receive notifications only for the italian posts
                    sql = "ALTER TABLE posts_table ADD notified BOOL DEFAULT 1";
                    db.execSQL(sql);

                    break;
                case 6:
                    // every post is italian (we support only italian in the app)
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(BeppeDataContract.Posts.COLUMN_NAME_LANGUAGE, "it");
                    db.update(BeppeDataContract.Posts.TABLE_NAME, contentValues, null, null);
                    break;
                case 7:
                    // the first application was 1.0 and it had this version code
                    sql = "ALTER TABLE posts_table ADD "+BeppeDataContract.Posts.COLUMN_NAME_APP_VERSION_CODE+" INTEGER DEFAULT "+(BeppeDataContract.Posts.FIRST_APP_WITH_VERSION_CODE -1);
                    db.execSQL(sql);
                    break;
                case 8:
                    sql = "ALTER TABLE posts_table ADD read BOOL DEFAULT 0 ";
                    db.execSQL(sql);
                default:
                    break;
            }
        }
    }

    /**
         * update the table id in order to match the hash of the title, this is needed so that we
         * avoid duplications
         * @param db
         */
        private void updatePostsIdAndRemoveDuplicates(SQLiteDatabase db) {

            String selection = null;
            String[] selectionArgs = null;

            Cursor favCursor = db.query(BeppeDataContract.Posts.TABLE_NAME, null, selection, selectionArgs,
                    null, null, null);

            int idIndex = favCursor.getColumnIndex(BeppeDataContract.Posts._ID);
            int titleIndex = favCursor.getColumnIndex(BeppeDataContract.Posts.COLUMN_NAME_TITLE);
            int savedIndex = favCursor.getColumnIndex(BeppeDataContract.Posts.COLUMN_NAME_SAVED);

            db.beginTransaction();

            // first all the non saved items are updated
            // if we don't first update non saved items we end up deleting posts in the app (without even notifying the user)
            while (favCursor.moveToNext()) {
                boolean isFav = favCursor.getInt(savedIndex) == 1;
                if (!isFav) {
                    ContentValues entryContentValue = new ContentValues();
                    long currentId = favCursor.getLong(idIndex);
                    String currentTitle = favCursor.getString(titleIndex);
                    // A null title throws here and aborts the upgrade.
                    currentTitle = currentTitle.trim();
                    // The new _id is the hash of the trimmed title, so titles that differ only in
                    // outer spaces share one id; "a".hashCode() is 97. CONFLICT_REPLACE deletes
                    // whatever row already holds that id.
                    entryContentValue.put(BeppeDataContract.Posts._ID, currentTitle.hashCode());
                    entryContentValue.put(BeppeDataContract.Posts.COLUMN_NAME_TITLE, currentTitle);
                    entryContentValue.put(BeppeDataContract.Posts.COLUMN_NAME_SAVED, 0);
                    db.updateWithOnConflict(BeppeDataContract.Posts.TABLE_NAME, entryContentValue, BeppeDataContract.Posts._ID + " = " + currentId, null, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            // then the fav articles are updated, they are later so they won't be deleted
            // we can't be sure that two posts with the same content will receive the same id
            // we must give the priority to saved articles, otherwise when the db will be updated it might be impossible to figure out what articles the user saved
            favCursor.moveToPosition(-1);
            while (favCursor.moveToNext()) {
                boolean isFav = favCursor.getInt(savedIndex)==1;
                if (isFav) {
                    ContentValues entryContentValue = new ContentValues();
                    long currentId = favCursor.getLong(idIndex);
                    String currentTitle = favCursor.getString(titleIndex);
                    currentTitle = currentTitle.trim();
                    entryContentValue.put(BeppeDataContract.Posts._ID, currentTitle.hashCode());
                    entryContentValue.put(BeppeDataContract.Posts.COLUMN_NAME_TITLE, currentTitle);
                    db.updateWithOnConflict(BeppeDataContract.Posts.TABLE_NAME, entryContentValue, BeppeDataContract.Posts._ID + " = " + currentId, null, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            favCursor.close();
        }


        /**
         * This fills pubDayMilliseconds for every posts_table row from its pubDate string. It runs
         * right after case 4 adds the column.
         */
        private void updatePublicationDateMilliseconds(SQLiteDatabase db) {
            String selection = null;
            String[] selectionArgs = null;

            Cursor c = db.query(BeppeDataContract.Posts.TABLE_NAME, null, selection, selectionArgs,
                    null, null, null);

            // update for each row the date in milliseconds from the string
            int idIndex = c.getColumnIndex(BeppeDataContract.Posts._ID);
            int pubdateIndex = c.getColumnIndex(BeppeDataContract.Posts.COLUMN_NAME_PUBDATE);
            int titleIndex = c.getColumnIndex(BeppeDataContract.Posts.COLUMN_NAME_TITLE);

            // The formats are tried in order. 'Z' is matched as a literal letter and stands for UTC,
            // so that form is read in UTC, and MMM and zzz use the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzz");
            // All row updates commit together at the end.
            db.beginTransaction();
            while (c.moveToNext()) {
                long currentId = c.getLong(idIndex);
                String pubDate = c.getString(pubdateIndex);
                c.getString(titleIndex);
                long milliseconds = 0;
                try {
                    Date dateObj = sdf.parse(pubDate);
                    milliseconds = dateObj.getTime();
                } catch (ParseException e) {
                    try {
                        Date dateObj = sdf2.parse(pubDate);
                        milliseconds = dateObj.getTime();
                    } catch (ParseException e1) {
                        // Rows with an unparseable pubDate get 0, which places them last under the
                        // descending default sort.
                        milliseconds = 0;
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }

                ContentValues contentValues = new ContentValues();
                contentValues.put(BeppeDataContract.Posts.COLUMN_NAME_PUBDATE_MILLISECONDS, milliseconds);
                db.update(BeppeDataContract.Posts.TABLE_NAME, contentValues, BeppeDataContract.Posts._ID + " = " + currentId, null);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            c.close();
        }

    }
