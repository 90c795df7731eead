/*
 * Opens an SQLite database whose schema comes from SQL that the caller supplies. onCreate runs the
 * create statement on a new database, and onUpgrade runs the update statement and then the create
 * statement again when the version number rises.
 */
package ktc.dairi.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MyDBHelper extends SQLiteOpenHelper {

    String   CreateQuery 	= "";
    String   UpdateQuery 	= "";

    public MyDBHelper(Context context, String dbName, int version, String createQuery, String updateQuery) {
        super(context, dbName, null, version);

        CreateQuery   = createQuery;
        UpdateQuery = updateQuery;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL( CreateQuery );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL( UpdateQuery );
        // The create SQL runs on whatever the update SQL left, so both statements must fit
        // together.
        onCreate(db);
    }
}
