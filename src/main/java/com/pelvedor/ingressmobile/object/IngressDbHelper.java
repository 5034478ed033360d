/*
 * Creates and versions the local SQLite database with four tables: eventlog, device, door and
 * user. SQLiteOpenHelper calls onCreate the first time the file is opened. It calls onUpgrade when
 * DATABASE_VERSION is higher than the stored version, and that drops every table and recreates
 * them empty. getRowCount is a utility for counting the rows in any table.
 */
package com.pelvedor.ingressmobile.object;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class IngressDbHelper extends SQLiteOpenHelper{

    private static final String DATABASE_NAME = "ingressmobile.db";
    /**
     * Raising this number makes existing installs run onUpgrade, which discards all stored rows.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Kept only so that onCreate can show a toast when table creation fails.
     */
    private Context context;

    public IngressDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * IF EXISTS lets this run even when some tables are missing; onCreate then rebuilds all four
     * as empty tables.
     */
    public void dropAllTables(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS eventlog");
        db.execSQL("DROP TABLE IF EXISTS device");
        db.execSQL("DROP TABLE IF EXISTS door");
        db.execSQL("DROP TABLE IF EXISTS user");

        onCreate(db);
    }

    /**
     * Counts  the number of rows / records in a given table.
     * @param db SQLIteDatabase object
     * @param table Name of the table to be counted.
     * @return The number of rows in a given table.
     */
    public int getRowCount(SQLiteDatabase db, String table) {
        int count=0;

        // Reads every row of the table through a cursor and takes its count, which is 0 for an
        // empty table; the table name is used exactly as passed.
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // If one statement fails, the remaining CREATE statements are skipped and the error is
        // shown as a toast rather than rethrown.
        try
        {
            // Every column except the autoincrement id is TEXT, including the times, types and
            // flags.
            db.execSQL("CREATE TABLE 'eventlog' ('id' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "'logtype' TEXT, 'ori_eventtime' TEXT, 'eventtime' TEXT, 'devicename' TEXT, " +
                    "'serialno' TEXT, 'doorname' TEXT, 'langcode' TEXT, 'description' TEXT, " +
                    "'userid' TEXT, 'username' TEXT, 'cardnum' TEXT, 'iddoor' TEXT, " +
                    "'controllerflag' TEXT, 'eventtype' TEXT, 'inoutstate' TEXT, 'bit6' TEXT, " +
                    "'verifycode' TEXT, 'doorno' TEXT);");

            db.execSQL("CREATE TABLE 'device' ('id' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "'deviceid' TEXT, 'devicename' TEXT, 'serialno' TEXT, 'doorid' TEXT, " +
                    "'doorname' TEXT, 'enabledflag' TEXT, 'statusflag' TEXT)");

            db.execSQL("CREATE TABLE 'door' ('id' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "'deviceid' TEXT, 'doorid' TEXT, 'doorname' TEXT, 'enabledflag' TEXT, " +
                    "'statusflag' TEXT, 'controllerstate' TEXT, 'doortype' TEXT, " +
                    "'latestupdate' TEXT)");

            // userid is a text primary key, so a second row with the same userid is rejected.
            db.execSQL("CREATE TABLE 'user' ('userid' TEXT PRIMARY KEY, " +
                    "'username' TEXT, 'password' TEXT, 'fullname' TEXT, 'department' TEXT)");
        }
        catch(SQLiteException e)
        {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Ignores the two version numbers, so every upgrade wipes the data and rebuilds the
        // tables.
        dropAllTables(db);
    }
}
