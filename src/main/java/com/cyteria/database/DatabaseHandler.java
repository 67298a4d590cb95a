/*
 * Keeps one SQLite table of typed addresses. create appends one row per call, and read returns the
 * rows whose text contains a search term, ordered by the auto-incremented id so older entries come
 * first. Schema changes go through DATABASE_VERSION; a higher version makes onUpgrade drop the
 * table and rebuild it empty.
 */
package com.cyteria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyteria.model.AutoComplete;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the addresses entered with Go, for the autocomplete of the address field.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cyteria.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_AUTOCOMPLETE = "autocomplete";
    private static final String KEY_TEXT = "autocomplete_text";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_AUTOCOMPLETE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TEXT + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored address rather than migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTOCOMPLETE);
        onCreate(db);
    }

    public void create(AutoComplete autoComplete) {
        ContentValues values = new ContentValues();
        values.put(KEY_TEXT, autoComplete.autocomplete_text);
        // Nothing is checked for duplicates, so storing the same address twice gives two rows and
        // read returns it twice.
        getWritableDatabase().insert(TABLE_AUTOCOMPLETE, null, values);
    }

    /**
     * Returns the stored texts that contain searchTerm, in the order they were stored.
     */
    public List<AutoComplete> read(String searchTerm) {
        List<AutoComplete> records = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_AUTOCOMPLETE, new String[]{KEY_TEXT},
                KEY_TEXT + " LIKE ?", new String[]{"%" + searchTerm + "%"}, null, null, "id");
        while (cursor.moveToNext()) {
            records.add(new AutoComplete(cursor.getString(0)));
        }
        cursor.close();
        return records;
    }
}
