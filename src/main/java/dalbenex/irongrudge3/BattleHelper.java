/*
 * Turns faction ids and battle result codes into drawable, color and string resources, and reads
 * caster, faction and army values from the database through short-lived DAO objects. The two
 * static icon lookups need no context, while every other method runs against the context stored by
 * the first getInstance call. Each database method opens its DAO, reads one column from the
 * returned cursor, and closes the cursor and then the DAO, so no connection outlives the call.
 * Result codes run from -7 to 7: the sign picks victory or defeat, and 0 means a draw.
 */
package dalbenex.irongrudge3;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;

import dalbenex.irongrudge3.data.ArmyQuery;
import dalbenex.irongrudge3.data.CasterDao;
import dalbenex.irongrudge3.data.FactionDao;

/**
 * Process-wide helper that maps faction ids and result codes to display resources,
 * and reads names through the DAOs.
 */
public final class BattleHelper {
	/**
	 * Lazily created single instance, shared by the whole process.
	 */
	private static BattleHelper instance;
	/**
	 * Captured once by getInstance and used for every resource, string and DAO lookup.
	 */
	private Context context;
	
	private BattleHelper() {}
	
	public static int getIconResource(Long factionId) {
		// Null gives the transparent color, so an ImageView bound to it shows nothing.
		if (factionId == null)
			return android.R.color.transparent;
		
		if (factionId == 2L)
			return 2131165277;
		if (factionId == 3L)
			return 2131165339;
		if (factionId == 4L)
			return 2131165305;
		if (factionId == 5L)
			return 2131165276;
		if (factionId == 6L)
			return 2131165331;
		if (factionId == 7L)
			return 2131165278;
		if (factionId == 8L)
			return 2131165314;
		if (factionId == 10L)
			return 2131165341;
		if (factionId == 11L)
			return 2131165274;
		if (factionId == 12L)
			return 2131165306;
		if (factionId == 13L)
			return 2131165338;
		if (factionId == 14L)
			return 2131165315;
		if (factionId == 15L)
			return 2131165297;
		if (factionId == 16L)
			return 2131165275;
		if (factionId == 17L)
			return 2131165303;
		// Shared fallback for every id not matched above, for example 1, 9 or anything above 17.
		return 2131165329;
	}
	
	/**
	 * Valid results run from -7 to 7. Positive results use green, negative ones red, and 0 yellow.
	 * The magnitude picks a, s, 1 to 4 or c. Null or out-of-range results give transparent.
	 */
	public static Integer getResultIconResource(Integer result) {
		if (result == null)
			return android.R.color.transparent;
		
		if (result == 1)
			return R.drawable.gear_green_a;
		if (result == 2)
			return R.drawable.gear_green_s;
		if (result == 3)
			return R.drawable.gear_green_1;
		if (result == 4)
			return R.drawable.gear_green_2;
		if (result == 5)
			return R.drawable.gear_green_3;
		if (result == 6)
			return R.drawable.gear_green_4;
		if (result == 7)
			return R.drawable.gear_green_c;
		if (result == 0)
			return R.drawable.gear_yellow;
		if (result == -1)
			return R.drawable.gear_red_a;
		if (result == -2)
			return R.drawable.gear_red_s;
		if (result == -3)
			return R.drawable.gear_red_1;
		if (result == -4)
			return R.drawable.gear_red_2;
		if (result == -5)
			return R.drawable.gear_red_3;
		if (result == -6)
			return R.drawable.gear_red_4;
		if (result == -7)
			return R.drawable.gear_red_c;
		return android.R.color.transparent;
	}
	
	/**
	 * Only the first call stores its context. Later calls return the same instance and ignore
	 * their argument.
	 */
	public static BattleHelper getInstance(Context context) {
		if (instance == null) {
			instance = new BattleHelper();
			instance.context = context;
		}
			
		return instance;
	}
	
	/**
	 * Returns null when queryArmyIds gives no cursor, and otherwise the _id value at the cursor's
	 * current position. The query object is opened and closed within this one call.
	 */
	public Long findArmyId(Long factionId, Long casterId) {
		Long armyId = null;
		
		ArmyQuery armyQuery = new ArmyQuery(context);
		armyQuery.open();
		Cursor cursor = armyQuery.queryArmyIds(factionId, casterId);
		if (cursor != null) {
			int column = cursor.getColumnIndex("_id");
			armyId = cursor.getLong(column);
			cursor.close();
		}
		// Closed only after the cursor has been read and closed, so the read happens while the
		// database is still open.
		armyQuery.close();
		
		return armyId;
	}
	
	/**
	 * A null id gives an empty string, but a missing cursor gives null, so callers can meet either
	 * value.
	 */
	public String getCasterName(Long casterId) {
		if (casterId == null)
			return "";
		
		CasterDao casterDao = new CasterDao(context);
		casterDao.open();
		Cursor cursor = casterDao.getCaster(casterId);
		String name = null;
		if (cursor != null) {
			int column = cursor.getColumnIndex("name");
			name = cursor.getString(column);
			cursor.close();
		}
		casterDao.close();
		
		return name;
	}
	
	/**
	 * Same lookup as getCasterName, but it reads the shortname column instead of name.
	 */
	public String getCasterShortName(Long casterId) {

		if (casterId == null)
			return "";
		
		CasterDao casterDao = new CasterDao(context);
		casterDao.open();
		Cursor cursor = casterDao.getCaster(casterId);
		String name = null;
		if (cursor != null) {
			int column = cursor.getColumnIndex("shortname");
			name = cursor.getString(column);
			cursor.close();
		}
		casterDao.close();
		
		return name;
	}
	
	/**
	 * Null gives null. Codes 1 to 7 map to the victory color, -7 to -1 map to defeat, and anything
	 * else keeps the draw color; for example, 9 yields the same color as 0.
	 */
	public Integer getResultColor(Integer result) {
		if (result == null)
			return null;
		
		Integer colorId = R.color.draw;
		if (result == 1 || result == 2 || result == 3 || result == 4 || result == 5 || result == 6 || result == 7)
			colorId = R.color.victory;
		else if (result == 0)
			colorId = R.color.draw;
		else if (result == -1 || result == -2 || result == -3 || result == -4 || result == -5 || result == -6 || result == -7)
			colorId = R.color.defeat;
		
		// Resolves the resource id through the stored context, so the value returned is an ARGB
		// color, not a resource id.
		return context.getResources().getColor(colorId);
	}
	
	/**
	 * A null id gives an empty string and a missing cursor gives null; the name column is read
	 * from the cursor that queryById returns.
	 */
	public String getFactionName(Long factionId) {
		if (factionId == null)
			return "";
		
		FactionDao factionDao = new FactionDao(context);
		factionDao.open();
		Cursor cursor = factionDao.queryById(factionId);
		String name = null;
		if (cursor != null) {
			int column = cursor.getColumnIndex("name");
			name = cursor.getString(column);
			cursor.close();
		}
		factionDao.close();
		
		return name;
	}
	
	/**
	 * Only 1 to 3 have their own text. Any other non-null value, including 0 and 4, gets the lc
	 * text.
	 */
	public String getInitiativeText(Integer initiative) {
		if (initiative == null)
			return "";
		
		if (initiative == 1)
			return context.getString(R.string.battle_initiative_wd);
		else if (initiative == 2)
			return context.getString(R.string.battle_initiative_wc);
		else if (initiative == 3)
			return context.getString(R.string.battle_initiative_ld);
		else
			return context.getString(R.string.battle_initiative_lc);
	}
	
	/**
	 * Null and any value outside -7 to 7 give null, unlike getInitiativeText, which returns an
	 * empty string for null. Negative codes mirror positive ones: 3 is a first tiebreaker victory
	 * and -3 a first tiebreaker defeat.
	 */
	public String getResultText(Integer result) {
		if (result == null)
			return null;
		
		if (result == 1)
			return context.getString(R.string.battle_assassination_victory);
		else if (result == 2)
			return context.getString(R.string.battle_scenario_victory);
		else if (result == 3)
			return context.getString(R.string.battle_first_tiebreaker_victory);
		else if (result == 4)
			return context.getString(R.string.battle_second_tiebreaker_victory);
		else if (result == 5)
			return context.getString(R.string.battle_third_tiebreaker_victory);
		else if (result == 6)
			return context.getString(R.string.battle_fourth_tiebreaker_victory);
		else if (result == 7)
			return context.getString(R.string.battle_timed_victory);
		else if (result == 0)
			return context.getString(R.string.battle_draw);
		else if (result == -1)
			return context.getString(R.string.battle_assassination_defeat);
		else if (result == -2)
			return context.getString(R.string.battle_scenario_defeat);
		else if (result == -3)
			return context.getString(R.string.battle_first_tiebreaker_defeat);
		else if (result == -4)
			return context.getString(R.string.battle_second_tiebreaker_defeat);
		else if (result == -5)
			return context.getString(R.string.battle_third_tiebreaker_defeat);
		else if (result == -6)
			return context.getString(R.string.battle_fourth_tiebreaker_defeat);
		else if (result == -7)
			return context.getString(R.string.battle_timed_defeat);
		else
			return null;
	}
	
	/**
	 * Builds the path from the external storage root plus the app_folder string, and creates the
	 * folder and any missing parents when it is absent. The same File is returned whether it
	 * already existed or was just created.
	 */
	public File getAppFolder() {
		File folder = new File( Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.app_folder));
		if (!folder.exists())
			folder.mkdirs();
		return folder;
	}
}
