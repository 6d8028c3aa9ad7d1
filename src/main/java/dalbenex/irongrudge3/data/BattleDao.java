/*
 * Persists battles in the battle table and rebuilds them as Battle objects. Saving goes through
 * toValues, which turns faction and caster pairs into army ids with BattleHelper, then inserts or
 * updates depending on whether the battle already has an id. The three list queries share one
 * SELECT that left-joins army, caster, faction, player, scenario and event, so display names come
 * back with each row; queryAll and queryFiltered order it with buildOrderClause from the sortKey
 * and descending fields. getBattle turns one row back into a Battle, opening further DAOs for the
 * rows it references. open() must run before any query, since it sets the connection.
 */
package dalbenex.irongrudge3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.Date;

import dalbenex.irongrudge3.BattleHelper;
import dalbenex.irongrudge3.model.ArmyList;
import dalbenex.irongrudge3.model.Battle;
import dalbenex.irongrudge3.model.Event;
import dalbenex.irongrudge3.model.Player;
import dalbenex.irongrudge3.model.Scenario;

public class BattleDao extends Database {

	/**
	 * Sort key for list queries: null or one of the names matched in buildOrderClause, and any
	 * other value orders by date.
	 */
	String sortKey;
	/**
	 * Direction flag read by buildOrderClause; for date ordering it is inverted there.
	 */
	boolean descending;
	/**
	 * Kept for BattleHelper and for the PlayerDao, ScenarioDao, EventDao and ArmyListDao instances
	 * that getBattle opens.
	 */
	final Context context;

	/**
	 * Builds the ORDER BY clause for queryAll and queryFiltered. The row id is added as a second
	 * key in the same direction, so battles with equal values still come out in a fixed order.
	 */
	private String buildOrderClause()
	{
		String columns = "ORDER BY B." + "date";
		boolean reverse = descending;
		if (sortKey == null || (sortKey.equals("DATE")))
		{
			// For date and unknown keys the descending flag is inverted for this query, and the
			// field keeps its value. With the default false, dates therefore come out newest
			// first. Other keys use the flag as it was set.
			reverse = !descending;
		}
		else
		{
			// These aliases must match the shared SELECT: F and C for the player's faction and
			// caster, O for the opponent, OF and OC for the opponent's faction and caster, S for
			// the scenario.
			if (sortKey.equals("MY_FACTION"))
				columns = "ORDER BY F.name";
			else if (sortKey.equals("MY_CASTER"))
				columns = "ORDER BY C.shortname";
			else if (sortKey.equals("OPPONENT"))
				columns = "ORDER BY O.name";
			else if (sortKey.equals("OPPONENT_FACTION"))
				columns = "ORDER BY OF.name";
			else if (sortKey.equals("OPPONENT_CASTER"))
				columns = "ORDER BY OC.shortname";
			else if (sortKey.equals("SCENARIO"))
				columns = "ORDER BY S.name";
			else if (sortKey.equals("POINTS"))
				columns = "ORDER BY B.points";
			else if (sortKey.equals("RESULT"))
				columns = "ORDER BY B.result";
			else
				reverse = !descending;
		}
		
		// Example: sortKey POINTS with descending true gives ORDER BY B.points DESC, B._ID DESC;
		// sortKey null with descending false flips to ORDER BY B.date DESC, B._ID DESC.
		if (reverse)
			columns += " DESC, B._ID DESC";
		else
			columns += " ASC, B._ID ASC";
		
		return columns;
	}

	/**
	 * Maps a Battle to column values. Each nullable reference is put as an explicit null rather
	 * than left out, so an update through updateRow also clears a column that held a list, player,
	 * scenario or event before.
	 */
	private ContentValues toValues(Battle battle)
	{
		BattleHelper helper = BattleHelper.getInstance(context);

		ContentValues values = new ContentValues();
		// The battle stores one army id for the faction and caster pair; queryById reads faction
		// and caster back through the army join.
		values.put("armyId", helper.findArmyId(battle.getFactionId(), battle
				.getCasterId()));
		if (battle.getArmyList() != null)
			values.put("armyListId", battle.getArmyList().getId());
		else
			values.put("armyListId", (Long) null);
		values.put("controlPoints", battle.getControlPoints());
		values.put("armyPoints", battle.getArmyPoints());
		values.put("killPoints", battle.getKillPoints());
		if (battle.getOpponent() != null)
			values.put("opponentId", battle.getOpponent().getId());
		else
			values.put("opponentId", (Long) null);
		values.put("opponentArmyId", helper.findArmyId(battle
				.getOpponentFactionId(), battle.getOpponentCasterId()));
		if (battle.getOpponentArmyList() != null)
			values.put("opponentArmyListId", battle.getOpponentArmyList().getId());
		else
			values.put("opponentArmyListId", (Long) null);
		values.put("opponentControlPoints", battle.getOpponentControlPoints());
		values.put("opponentArmyPoints", battle.getOpponentArmyPoints());
		values.put("opponentKillPoints", battle.getOpponentKillPoints());
		if (battle.getScenario() != null)
			values.put("scenarioId", battle.getScenario().getId());
		else
			values.put("scenarioId", (Long) null);
		// Dates are stored as milliseconds since the epoch; getBattle rebuilds them with new Date.
		if (battle.getDate() != null)
			values.put("date", battle.getDate().getTime());
		else
			values.put("date", (Long) null);
		// The points column holds the army size, and buildOrderClause sorts the POINTS key on it.
		values.put("points", battle.getArmySize());
		values.put("result", battle.getResult());
		if (battle.getEvent() != null)
			values.put("eventId", battle.getEvent().getId());
		else
			values.put("eventId", (Long) null);
		values.put("comment", battle.getComment());
		values.put("initiative", battle.getInitiative());
		
		return values;
	}

	private long insertRow(ContentValues values)
	{
		return database.insert("battle", null, values);
	}

	/**
	 * True only when exactly one row changed, so an id with no row gives false.
	 */
	private boolean updateRow(long rowId, ContentValues values)
	{
		return database
				.update("battle", values, BaseColumns._ID + "=" + rowId, null) == 1;
	}

	/**
	 * Deletes by id without checking other tables; true only when exactly one row was removed.
	 */
	public boolean deleteBattle(long rowId)
	{
		return database.delete("battle", BaseColumns._ID + "=" + rowId, null) == 1;
	}

	/**
	 * Loads one battle with display names. The left joins keep the battle even when its army,
	 * opponent, scenario or event is unset or missing, leaving those names null. The cursor is
	 * moved to its first row and must be closed by the caller.
	 */
	public Cursor queryById(long rowId)
	{
		String sql = "SELECT B._id, A.factionId, A.casterId, B.opponentId, B.controlPoints,"
				+ " B.armyPoints, B.killPoints, OA.factionId AS opponentFactionId,"
				+ " OA.casterId AS opponentCasterId, B.opponentControlPoints, B.opponentArmyPoints,"
				+ " B.opponentKillPoints, B.scenarioId, B.date, B.points, B.result, B.eventId, B.comment, "
				+ "B.initiative, F.name AS faction, C.name AS caster, C.shortname AS casterShort, O.name AS opponent,"
				+ " OF.name AS oFaction, OC.name AS oCaster, OC.shortname AS oCasterShort,"
				+ " S.name AS scenario, E.name AS event, B.armyListId AS armyListId, B.opponentArmyListId as opponentArmyListId"
				+ " FROM  battle B"
				+ " LEFT JOIN army A ON A._id = B.armyId"
				+ " LEFT JOIN armylist L ON L._id = B.armyListId"
				+ " LEFT JOIN caster C ON C._id = A.casterId"
				+ " LEFT JOIN faction F ON F._id = A.factionId"
				+ " LEFT JOIN player O ON O._id = B.opponentId"
				+ " LEFT JOIN army OA ON OA._id = B.opponentArmyId"
				+ " LEFT JOIN armylist OL ON OL._id = B.opponentArmyListId"
				+ " LEFT JOIN caster OC ON OC._id = OA.casterId"
				+ " LEFT JOIN faction OF ON OF._id = OA.factionId"
				+ " LEFT JOIN scenario S ON S._id = B.scenarioId"
				+ " LEFT JOIN event E ON E._id = B.eventId where b._id=" + rowId;

		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Same columns and joins as queryById for every battle, ordered by the current sortKey and
	 * descending values.
	 */
	public Cursor queryAll()
	{
		String sql = "SELECT B._id, A.factionId, A.casterId, B.opponentId, B.controlPoints,"
				+ " B.armyPoints, B.killPoints, OA.factionId AS opponentFactionId,"
				+ " OA.casterId AS opponentCasterId, B.opponentControlPoints, B.opponentArmyPoints,"
				+ " B.opponentKillPoints, B.scenarioId, B.date, B.points, B.result, B.eventId, B.comment, "
				+ "B.initiative, F.name AS faction, C.name AS caster, C.shortname AS casterShort, O.name AS opponent,"
				+ " OF.name AS oFaction, OC.name AS oCaster, OC.shortname AS oCasterShort,"
				+ " S.name AS scenario, E.name AS event, B.armyListId AS armyListId, B.opponentArmyListId as opponentArmyListId"
				+ " FROM  battle B"
				+ " LEFT JOIN army A ON A._id = B.armyId"
				+ " LEFT JOIN armylist L ON L._id = B.armyListId"
				+ " LEFT JOIN caster C ON C._id = A.casterId"
				+ " LEFT JOIN faction F ON F._id = A.factionId"
				+ " LEFT JOIN player O ON O._id = B.opponentId"
				+ " LEFT JOIN army OA ON OA._id = B.opponentArmyId"
				+ " LEFT JOIN armylist OL ON OL._id = B.opponentArmyListId"
				+ " LEFT JOIN caster OC ON OC._id = OA.casterId"
				+ " LEFT JOIN faction OF ON OF._id = OA.factionId"
				+ " LEFT JOIN scenario S ON S._id = B.scenarioId"
				+ " LEFT JOIN event E ON E._id = B.eventId " 
				+ buildOrderClause();
		
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * The filter is inserted as written after "WHERE 1=1", so it must be empty or begin with "
	 * AND". The order comes from buildOrderClause.
	 */
	public Cursor queryFiltered(String filter)
	{
		String sql = "SELECT B._id, A.factionId, A.casterId, B.opponentId, B.controlPoints,"
				+ " B.armyPoints, B.killPoints, OA.factionId AS opponentFactionId,"
				+ " OA.casterId AS opponentCasterId, B.opponentControlPoints, B.opponentArmyPoints,"
				+ " B.opponentKillPoints, B.scenarioId, B.date, B.points, B.result, B.eventId, B.comment, "
				+ "B.initiative, F.name AS faction, C.name AS caster, C.shortname AS casterShort, O.name AS opponent,"
				+ " OF.name AS oFaction, OC.name AS oCaster, OC.shortname AS oCasterShort,"
				+ " S.name AS scenario, E.name AS event, B.armyListId AS armyListId, B.opponentArmyListId as opponentArmyListId"
				+ " FROM  battle B"
				+ " LEFT JOIN army A ON A._id = B.armyId"
				+ " LEFT JOIN armylist L ON L._id = B.armyListId"
				+ " LEFT JOIN caster C ON C._id = A.casterId"
				+ " LEFT JOIN faction F ON F._id = A.factionId"
				+ " LEFT JOIN player O ON O._id = B.opponentId"
				+ " LEFT JOIN army OA ON OA._id = B.opponentArmyId"
				+ " LEFT JOIN armylist OL ON OL._id = B.opponentArmyListId"
				+ " LEFT JOIN caster OC ON OC._id = OA.casterId"
				+ " LEFT JOIN faction OF ON OF._id = OA.factionId"
				+ " LEFT JOIN scenario S ON S._id = B.scenarioId"
				+ " LEFT JOIN event E ON E._id = B.eventId"
				+ " WHERE 1=1 "
				+ filter + " " + buildOrderClause();
		
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Builds defaults for a new battle from the battle with the highest row id, which is the last
	 * one inserted rather than the one with the latest date. Only faction, caster and army size
	 * are copied; with no battles stored the Battle comes back blank.
	 */
	public Battle loadLatest() {
		Battle result = new Battle();
		
		Cursor cursor = database.rawQuery("SELECT B._id"
				+ " FROM battle B ORDER BY B._id DESC LIMIT 1", null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast())
		{
			Battle other = getBattle(cursor.getLong(cursor.getColumnIndex("_id")));
			
			result.setFactionId(other.getFactionId());
			result.setCasterId(other.getCasterId());
			result.setArmySize(other.getArmySize());
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Rebuilds a Battle from queryById. Each column is checked with isNull first, so unset values
	 * leave the Battle's defaults in place instead of reading as zero. Referenced rows are loaded
	 * through their own DAOs, each opened and closed around a single load, so each of them opens a
	 * connection of its own.
	 */
	public Battle getBattle(long id)
	{
		Battle battle = null;
		Cursor cursor = queryById(id);
		if (cursor != null)
		{
			battle = new Battle();
			battle.setBattleId(id);
			
			// factionId and casterId come from the army row joined on B.armyId, reversing the
			// lookup that toValues makes.
			if (!cursor.isNull(cursor.getColumnIndex("factionId")))
				battle.setFactionId(cursor.getLong(cursor.getColumnIndex("factionId")));
				
			if (!cursor.isNull(cursor.getColumnIndex("casterId")))
				battle.setCasterId(cursor.getLong(cursor.getColumnIndex("casterId")));
			
			if (!cursor.isNull(cursor.getColumnIndex("controlPoints")))
				battle.setControlPoints(cursor.getInt(cursor.getColumnIndex("controlPoints")));
			
			if (!cursor.isNull(cursor.getColumnIndex("armyPoints")))
				battle.setArmyPoints(cursor.getInt(cursor.getColumnIndex("armyPoints")));
			
			if (!cursor.isNull(cursor.getColumnIndex("killPoints")))
				battle.setKillPoints(cursor.getInt(cursor.getColumnIndex("killPoints")));
			
			if (!cursor.isNull(cursor.getColumnIndex("opponentId")))
			{
				PlayerDao dao = new PlayerDao(context);
				dao.open();
				Player opponent = dao.load(cursor.getLong(cursor.getColumnIndex("opponentId")));
				dao.close();
				battle.setOpponent(opponent);
			}

			if (!cursor.isNull(cursor.getColumnIndex("opponentFactionId")))
				battle.setOpponentFactionId(cursor.getLong(cursor.getColumnIndex("opponentFactionId")));
			
			if (!cursor.isNull(cursor.getColumnIndex("opponentCasterId")))
				battle.setOpponentCasterId(cursor.getLong(cursor.getColumnIndex("opponentCasterId")));

			if (!cursor.isNull(cursor.getColumnIndex("opponentControlPoints")))
				battle.setOpponentControlPoints(cursor.getInt(cursor.getColumnIndex("opponentControlPoints")));
			
			if (!cursor.isNull(cursor.getColumnIndex("opponentArmyPoints")))
				battle.setOpponentArmyPoints(cursor.getInt(cursor.getColumnIndex("opponentArmyPoints")));
			
			if (!cursor.isNull(cursor.getColumnIndex("opponentKillPoints")))
				battle.setOpponentKillPoints(cursor.getInt(cursor.getColumnIndex("opponentKillPoints")));
			
			if (!cursor.isNull(cursor.getColumnIndex("scenarioId")))
			{
				ScenarioDao sc = new ScenarioDao(context);
				sc.open();
				Scenario scenario = sc.load(cursor.getLong(cursor.getColumnIndex("scenarioId")));
				sc.close();
				battle.setScenario(scenario);
			}
			
			if (!cursor.isNull(cursor.getColumnIndex("date")))
				battle.setDate(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
			
			if (!cursor.isNull(cursor.getColumnIndex("points")))
				battle.setArmySize(cursor.getInt(cursor.getColumnIndex("points")));
			
			if (!cursor.isNull(cursor.getColumnIndex("result")))
				battle.setResult(cursor.getInt(cursor.getColumnIndex("result")));
			
			if (!cursor.isNull(cursor.getColumnIndex("eventId")))
			{
				EventDao dao = new EventDao(context);
				dao.open();
				Event event = dao.load(cursor.getLong(cursor.getColumnIndex("eventId")));
				dao.close();
				
				battle.setEvent(event);
			}
			
			if (!cursor.isNull(cursor.getColumnIndex("comment")))
				battle.setComment(cursor.getString(cursor.getColumnIndex("comment")));

			if (!cursor.isNull(cursor.getColumnIndex("initiative")))
				battle.setInitiative(cursor.getInt(cursor.getColumnIndex("initiative")));

			if (!cursor.isNull(cursor.getColumnIndex("armyListId"))) {
				ArmyListDao dao = new ArmyListDao(context);
				dao.open();
				ArmyList al = dao.getArmyList(cursor.getLong(cursor.getColumnIndex("armyListId")));
				dao.close();
				
				battle.setArmyList(al);
			}
			
			if (!cursor.isNull(cursor.getColumnIndex("opponentArmyListId"))) {
				ArmyListDao dao = new ArmyListDao(context);
				dao.open();
				ArmyList al = dao.getArmyList(cursor.getLong(cursor.getColumnIndex("opponentArmyListId")));
				dao.close();
				
				battle.setOpponentArmyList(al);
			}
			cursor.close();
		}
		
		return battle;
	}

	/**
	 * Inserts when the battle has no id yet and updates otherwise. insert returns -1 on failure,
	 * so only a non-negative id is kept; storing it on the battle makes a second save of the same
	 * object update that row.
	 */
	public boolean save(Battle battle) {
		ContentValues cv = toValues(battle);
		if (battle.getBattleId() != null) {
			return updateRow(battle.getBattleId(), cv);
		} else {
			long assignedId = insertRow(cv);
			if (assignedId >= 0) {
				// Set battle id
				battle.setBattleId(assignedId);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Takes effect on the next queryAll or queryFiltered call.
	 */
	public void setDescending(boolean descending) {
		this.descending = descending;
	}

	
	/**
	 * Copies the opponent's faction and caster from the most recent battle, by row id, against the
	 * same player. newBattle must have a non-null opponent; if that opponent has no id, or no
	 * battle names them, newBattle is left unchanged.
	 */
	public void fillOpponentFromLastBattle(Battle newBattle) {
		Long opponentId = newBattle.getOpponent().getId();
		
		if (opponentId != null) {
			String query = "SELECT B._id"
					+ " FROM battle B where B.opponentId = " + opponentId + " ORDER BY B._id DESC LIMIT 1";
			
			Cursor cursor = database.rawQuery(query, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				Battle other = getBattle(cursor.getLong(cursor.getColumnIndex("_id")));
				
				newBattle.setOpponentFactionId(other.getOpponentFactionId());
				newBattle.setOpponentCasterId(other.getOpponentCasterId());
			}
			cursor.close();
		}
	}

	/**
	 * Takes effect on the next list query; buildOrderClause lists the accepted keys.
	 */
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * With sortKey null and descending false, list queries start out newest date first.
	 */
	public BattleDao(Context ctx) {
		super(ctx);
		context = ctx;
		
		this.sortKey = null;
		this.descending = false;
	}

}
