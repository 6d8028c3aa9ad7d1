package dalbenex.irongrudge3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import dalbenex.irongrudge3.model.Player;

/**
 * Access to the "player" table. Battles refer to players through battle.opponentId, so a player
 * used as an opponent cannot be deleted.
 */
public class PlayerDao extends Database {

    public PlayerDao(Context context) {
        super(context);
    }

    public boolean delete(long rowId) {
        if (canDelete(rowId)) {
            // This must run before the row delete, because deleteImage loads the player from this
            // row. After the row is gone, load would return null.
            deleteImage(rowId);
            return 1 == database.delete("player", "_id=" + rowId, null);
        } else {
            return false;
        }
    }

    /**
     * Returns a Cursor to retrieve all columns of a single row
     *
     * @return Cursor with retrieved columns _id, name, imagepath
     */
    public Cursor queryById(long rowId) {
        Cursor cursor = database.query(true, "player",
                new String[]{"_id", "name", "imagepath"},
                "_id=" + rowId, null, null, null, null, null);
        // The cursor is moved to its first row so callers can read columns directly. If no row has
        // that id, getCount() is 0.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns a Cursor to retrieve all columns of all rows
     *
     * @return Cursor with retrieved columns _id, name, imagepath
     */
    public Cursor queryAll() {
        Cursor cursor = database.query("player",
                new String[]{"_id", "name", "imagepath"},
                null, null, null, null, "name", null);
        return cursor;
    }

    public boolean isNameUnique(Player player) {
        String[] args;
        String selection;
        // A new player (no id) clashes with any row of the same name. A stored player leaves out
        // its own row, so keeping its name still counts as unique.
        if (player.getId() == null) {
            args = new String[]{player.getName()};
            selection = "name=?";
        } else {
            args = new String[]{player.getName(), player.getId().toString()};
            selection = "name=? AND _id!=?";
        }

        Cursor cursor = database.query(true, "player", new String[]{"_id"},
                selection, args, null, null, null, null);
        final int foundCount = cursor.getCount();
        cursor.close();

        return 0 == foundCount;
    }

    public boolean canDelete(long rowId) {
        return noBattlesFor(rowId);
    }

    private Boolean noBattlesFor(long rowId) {
        Cursor cursor = database.query(true, "battle", new String[]{"_id"},
                "opponentId=" + rowId, null, null, null, null, null);
        final int foundCount = cursor.getCount();
        cursor.close();
        return 0 == foundCount;
    }

    /**
     * Returns a player loaded from database
     * Returns null if no row was found matching rowId
     */
    public Player load(long rowId) {
        Cursor cursor = queryById(rowId);
        if (null != cursor && 0 != cursor.getCount()) {
            Player player = new Player();
            player.setId(rowId);
            player.setName(cursor.getString(cursor.getColumnIndex("name")));
            // A NULL imagepath column is read back as null.
            player.setImagePath(cursor.getString(cursor.getColumnIndex("imagepath")));
            cursor.close();
            return player;
        } else {
            if (null != cursor)
                cursor.close();
            return null;
        }
    }

    /**
     * Saves a player to database
     * Updates the player record if rowId was already set
     * Else creates a new record and writes its id into the object
     *
     * @param player Object with properties (id?) and name
     * @return Returns true if row was saved or created
     */
    public boolean save(Player player) {

        // Both checks run before anything is written. On failure this returns false and the
        // database is left unchanged.
        if (!player.hasName()) {
            return false;
        }
        if (!isNameUnique(player)) {
            return false;
        }

        ContentValues values = buildValues(player);
        if (null != player.getId()) {
            return updateRow(player.getId(), values);
        } else {
            long createdRowId = insertRow(values);
            // SQLiteDatabase.insert returns -1 on error. The id is set on the player only when the
            // insert succeeds.
            if (0 <= createdRowId) {
                player.setId(createdRowId);
                return true;
            } else {
                return false;
            }
        }
    }

    private ContentValues buildValues(Player player) {
        ContentValues values = new ContentValues();
        values.put("name", player.getName());
        // imagepath is written on every save, including updates, so a null path stores NULL over
        // the previous value.
        values.put("imagepath", player.getImagePath());
        return values;
    }

    private long insertRow(ContentValues values) {
        return database.insert("player", null, values);
    }

    private boolean updateRow(long rowId, ContentValues values) {
        // False unless exactly one row changed.
        return 1 == database.update("player", values, "_id=" + rowId, null);
    }

    private void deleteImage(long rowId) {
        Player player = load(rowId);
        player.deleteImage();
    }
}
