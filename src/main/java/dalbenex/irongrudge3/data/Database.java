/*
 * Base class for the DAOs: it owns the SQLite connection, which exists only between open() and
 * close(), so subclasses must call open() before touching database. SchemaHelper creates the
 * tables on first use and fills the faction, caster and army tables by running each entry of a
 * string array resource as SQL. On a version change only those three tables are dropped and
 * rebuilt from the resources, so user tables such as battle, player and armylist keep their rows.
 */
package dalbenex.irongrudge3.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import dalbenex.irongrudge3.R;

public class Database {
	/**
	 * Null until open() runs; subclasses query through it.
	 */
	protected SQLiteDatabase database;
	/**
	 * Replaced on each open(); close() closes it, which also closes the connection it handed out.
	 */
	private SchemaHelper helper;
	private final Context context;

	/**
	 * Creates a new instance of Database, does not open the connection yet.
	 * @param ctx	the Context used to open the database and read the seed data
	 */
	public Database(Context ctx) {
		context = ctx;
	}

	public void close() {
		helper.close();
	}

	/**
	 * Opens the database
	 */
	public void open() {
		// Each call builds a new helper, so a DAO can be opened and closed repeatedly and gets a
		// fresh connection each time.
		helper = new SchemaHelper(context);
		database = helper.getWritableDatabase();
	}

	private class SchemaHelper extends SQLiteOpenHelper {
		SchemaHelper(Context ctx) {
			// Raising the version number makes SQLiteOpenHelper call onUpgrade on the next open.
			super(ctx, "data", null, 25);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table player ("
							+ BaseColumns._ID + " integer primary key autoincrement, "
							+ "name text not null, "
							+ "imagepath text);"
					);
			db.execSQL("create table scenario ("
							+ BaseColumns._ID + " integer primary key autoincrement, "
							+ "name text not null);"
					);
			db.execSQL("create table battle ("
							+ BaseColumns._ID + " integer primary key autoincrement, "
							+ "armyId integer, "
							+ "controlPoints integer,"
							+ "armyPoints integer,"
							+ "killPoints integer,"
							+ "armylistId integer,"
							+ "opponentId integer, "
							+ "opponentArmyId integer,"
							+ "opponentControlPoints integer,"
							+ "opponentArmyPoints integer,"
							+ "opponentKillPoints integer,"
							+ "opponentArmylistId integer,"
							+ "scenarioId integer,"
							+ "date integer,"
							+ "points integer,"
							+ "result integer,"
							+ "eventId integer,"
							+ "comment text,"
							+ "initiative integer"
							+ ");"
					);
			db.execSQL("create table event ("
							+ BaseColumns._ID + " integer primary key autoincrement, "
							+ "name text not null);"
					);
			db.execSQL("create table log ("
							+ BaseColumns._ID + " integer primary key autoincrement, "
							+ "date integer,"
							+ "type text,"
							+ "message text not null);"
					);
			db.execSQL("create table searchfilter ("
							+ BaseColumns._ID + " integer primary key autoincrement, "
							+ "name text,"
							+ "sql text);"
					);
			db.execSQL("create table armylist ("
							+ BaseColumns._ID + " integer primary key autoincrement, "
							+ "armyId integer, "
							+ "name text not null, "
							+ "content text);"
					);
			seedFactions(db);
			seedCasters(db);
			seedArmies(db);
		}

		/**
		 * Battle rows keep army ids that join to army._id, so the reseeded tables have to keep the
		 * same ids for old battles to show the same faction and caster.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + "faction;");
			seedFactions(db);
			
			db.execSQL("DROP TABLE IF EXISTS " + "caster");
			seedCasters(db);
			
			db.execSQL("DROP TABLE IF EXISTS " + "army");
			seedArmies(db);
		}
		
		private void seedFactions(SQLiteDatabase db) {
			db.execSQL("create table faction ("
				+ BaseColumns._ID + " integer primary key, "
				+ "name text not null, "
				+ "depth integer not null, "
				+ "header integer not null, "
				+ "sorting integer not null);"
				);
			
			// Each array entry is executed as a complete SQL statement, after the table has been
			// created above.
			String[] factions = context.getResources().getStringArray(R.array.initialFactions);
			for (String item : factions) {
				db.execSQL(item);
			}
		}
		
		private void seedCasters(SQLiteDatabase db) {
			db.execSQL("create table caster ("
				+ BaseColumns._ID + " integer primary key, "
				+ "name text not null, "
				+ "shortname text not null);"
				);
			
			String[] casters = context.getResources().getStringArray(R.array.initialCasters);
			for (String item : casters) {
				db.execSQL(item);
			}
		}
		
		private void seedArmies(SQLiteDatabase db) {
			db.execSQL("create table army ("
				+ BaseColumns._ID + " integer primary key, "
				+ "casterId integer, "
				+ "factionId integer not null);"
				);
			
			String[] armies = context.getResources().getStringArray(R.array.initialArmies);
			for (String item : armies) {
				db.execSQL(item);
			}
		}
		
	}
}
