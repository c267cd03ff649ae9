/*
 * Creates user_table, with an autoincrement id and email and is_new_user text columns, when
 * buca.db is first opened.
 */
package com.symerio.buca.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local database behind DBSource; user_table records which e-mail addresses have
 * signed in on this device.
 */
public class DBHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "buca.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE user_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT, is_new_user TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change drops the table and recreates it empty, so stored rows are lost when
        // DATABASE_VERSION rises.
        db.execSQL("DROP TABLE IF EXISTS user_table");
        onCreate(db);
    }
}
