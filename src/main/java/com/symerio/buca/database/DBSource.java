/*
 * Opens the database that DBHelper provides, records users by email, and checks whether an email
 * is still flagged as new. open must run before addUser or isNewUser, because both use the handle
 * it sets. close releases that handle.
 */
package com.symerio.buca.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class DBSource
{
    private SQLiteDatabase database;
    private DBHelper dbHelper;
 
    public DBSource(Context context)
    {
        dbHelper = new DBHelper(context);
    }
 
    /**
     * Sets the shared handle that every later call uses. If the database cannot be opened,
     * getWritableDatabase throws an SQLiteException.
     */
    public void open() throws SQLiteException
    {
        database = dbHelper.getWritableDatabase();
    }
 
    public void close()
    {
        database.close();
    }
 
    public long addUser(String email)
    {
        ContentValues values = new ContentValues();
        values.put("email", email);
        // The flag is stored as the text "1", which matches the quoted literal in isNewUser's
        // selection.
        values.put("is_new_user", "1");
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return database.insert("user_table", null, values);
    }
 
    public boolean isNewUser(String email)
    {
    	String selection = "email=? AND is_new_user='1'";

        // The email is passed as a bound argument, not spliced into the selection. A match needs
        // both the email and the flag.
        Cursor cursor = database.query("user_table", null, selection, new String[]{ String.valueOf(email) }, null, null, null);
        boolean newUser = cursor.getCount() > 0;
        
        cursor.close();

        return newUser;
    }
}
