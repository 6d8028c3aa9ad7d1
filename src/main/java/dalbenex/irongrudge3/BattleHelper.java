package dalbenex.irongrudge3;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;

import dalbenex.irongrudge3.data.ArmyQuery;
import dalbenex.irongrudge3.data.CasterDao;
import dalbenex.irongrudge3.data.FactionDao;

/**
 * Process-wide helper that maps faction ids, token states and result codes to display resources,
 * and reads names through the DAOs.
 */
public final class BattleHelper {
	private static BattleHelper instance;
	private Context context;
	
	private BattleHelper() {}
	
	/**
	 * A null id gives a transparent colour. Any id not listed, such as 1 or 9, gets the final
	 * fallback drawable.
	 */
	public static int getIconResource(Long factionId) {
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
		return 2131165329;
	}
	
	/**
	 * Valid states run from -7 to 7. Positive states use green, negative ones red, and 0 yellow.
	 * The magnitude picks a, s, 1 to 4 or c. Null or out-of-range states give transparent.
	 */
	public static Integer getGearIconResource(Integer tokenState) {
		if (tokenState == null)
			return android.R.color.transparent;
		
		if (tokenState == 1)
			return R.drawable.gear_green_a;
		if (tokenState == 2)
			return R.drawable.gear_green_s;
		if (tokenState == 3)
			return R.drawable.gear_green_1;
		if (tokenState == 4)
			return R.drawable.gear_green_2;
		if (tokenState == 5)
			return R.drawable.gear_green_3;
		if (tokenState == 6)
			return R.drawable.gear_green_4;
		if (tokenState == 7)
			return R.drawable.gear_green_c;
		if (tokenState == 0)
			return R.drawable.gear_yellow;
		if (tokenState == -1)
			return R.drawable.gear_red_a;
		if (tokenState == -2)
			return R.drawable.gear_red_s;
		if (tokenState == -3)
			return R.drawable.gear_red_1;
		if (tokenState == -4)
			return R.drawable.gear_red_2;
		if (tokenState == -5)
			return R.drawable.gear_red_3;
		if (tokenState == -6)
			return R.drawable.gear_red_4;
		if (tokenState == -7)
			return R.drawable.gear_red_c;
		return android.R.color.transparent;
	}
	
	/**
	 * Only the first caller's context is stored; contexts passed on later calls are ignored.
	 */
	public static BattleHelper getInstance(Context context) {
		if (instance == null) {
			instance = new BattleHelper();
			instance.context = context;
		}
			
		return instance;
	}
	
	/**
	 * Returns the _id column, or null when the query gives no cursor.
	 */
	public Long findRecordId(Long factionId, Long subfactionId) {
		Long recordId = null;
		
		ArmyQuery armyQuery = new ArmyQuery(context);
		armyQuery.open();
		Cursor cursor = armyQuery.queryArmyIds(factionId, subfactionId);
		if (cursor != null) {
			int column = cursor.getColumnIndex("_id");
			recordId = cursor.getLong(column);
			cursor.close();
		}
		armyQuery.close();
		
		return recordId;
	}
	
	/**
	 * A null id gives "", while a null cursor gives null, so callers can see two different empty
	 * results.
	 */
	public String getRecordName(Long recordId) {
		if (recordId == null)
			return "";
		
		CasterDao casterDao = new CasterDao(context);
		casterDao.open();
		Cursor cursor = casterDao.getCaster(recordId);
		String name = null;
		if (cursor != null) {
			int column = cursor.getColumnIndex("name");
			name = cursor.getString(column);
			cursor.close();
		}
		casterDao.close();
		
		return name;
	}
	
	public String getRecordShortName(Long recordId) {

		if (recordId == null)
			return "";
		
		CasterDao casterDao = new CasterDao(context);
		casterDao.open();
		Cursor cursor = casterDao.getCaster(recordId);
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
	 * Codes 1 to 7 colour as victory, 0 as draw and -1 to -7 as defeat. Any other non-null code
	 * falls back to draw. Returns a resolved colour value, not a resource id.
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
		
		return context.getResources().getColor(colorId);
	}
	
	/**
	 * Looks the name up by id in the faction table. A null id gives "", a null cursor gives null.
	 */
	public String getEntryName(Long entryId) {
		if (entryId == null)
			return "";
		
		FactionDao factionDao = new FactionDao(context);
		factionDao.open();
		Cursor cursor = factionDao.queryById(entryId);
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
	 * Only 1 to 3 have their own text. Any other non-null score, including 0 and 4, gets the lc
	 * text.
	 */
	public String getInitiativeText(Integer score) {
		if (score == null)
			return "";
		
		if (score == 1)
			return context.getString(R.string.battle_initiative_wd);
		else if (score == 2)
			return context.getString(R.string.battle_initiative_wc);
		else if (score == 3)
			return context.getString(R.string.battle_initiative_ld);
		else
			return context.getString(R.string.battle_initiative_lc);
	}
	
	/**
	 * The sign gives the outcome and the magnitude the kind: 1 assassination, 2 scenario, 3 to 6
	 * first to fourth tiebreaker, 7 timed, 0 draw. Example: -4 means a second tiebreaker defeat.
	 * Codes outside -7 to 7 return null.
	 */
	public String getResultText(Integer score) {
		if (score == null)
			return null;
		
		if (score == 1)
			return context.getString(R.string.battle_assassination_victory);
		else if (score == 2)
			return context.getString(R.string.battle_scenario_victory);
		else if (score == 3)
			return context.getString(R.string.battle_first_tiebreaker_victory);
		else if (score == 4)
			return context.getString(R.string.battle_second_tiebreaker_victory);
		else if (score == 5)
			return context.getString(R.string.battle_third_tiebreaker_victory);
		else if (score == 6)
			return context.getString(R.string.battle_fourth_tiebreaker_victory);
		else if (score == 7)
			return context.getString(R.string.battle_timed_victory);
		else if (score == 0)
			return context.getString(R.string.battle_draw);
		else if (score == -1)
			return context.getString(R.string.battle_assassination_defeat);
		else if (score == -2)
			return context.getString(R.string.battle_scenario_defeat);
		else if (score == -3)
			return context.getString(R.string.battle_first_tiebreaker_defeat);
		else if (score == -4)
			return context.getString(R.string.battle_second_tiebreaker_defeat);
		else if (score == -5)
			return context.getString(R.string.battle_third_tiebreaker_defeat);
		else if (score == -6)
			return context.getString(R.string.battle_fourth_tiebreaker_defeat);
		else if (score == -7)
			return context.getString(R.string.battle_timed_defeat);
		else
			return null;
	}
	
	/**
	 * The folder sits under the external storage root and is created together with its parents
	 * when absent.
	 */
	public File getAppFolder() {
		File folder = new File( Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.app_folder));
		if (!folder.exists())
			folder.mkdirs();
		return folder;
	}
}
