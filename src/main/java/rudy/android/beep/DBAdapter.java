/*
 * Reads random quotes from a SQLite database shipped with the app, opened through
 * SQLiteAssetHelper under the name and version given to the constructor. Call open() before
 * getQuote(), since db is set only there, and close() when done.
 */
package rudy.android.beep;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DBAdapter {
	 
	private static final String TAG = "DBAdapter";
         
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private final Context context;
 
        public DBAdapter(Context ctx, String DB_NAME, int DB_VERSION) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context, DB_NAME, DB_VERSION);
	}
        
	
	public DBAdapter open() throws SQLException {
		db = DBHelper.getWritableDatabase();
                return this;
	}
	
	public void close() {
		DBHelper.close();
	}
	
	public Cursor getQuote() {
		// Shuffles all rows and keeps the first, so the cursor holds one random quote, or no rows
		// if the table is empty.
		String query = "select quote from expresso order by random() limit 1";
		return db.rawQuery(query, new String[]{});
	}
        
     private static class DatabaseHelper extends SQLiteAssetHelper {
         DatabaseHelper(Context context, String DB_Name, int Versionnum) {
             super (context, DB_Name, null, Versionnum);
             setForcedUpgrade();
         }
    }
}
