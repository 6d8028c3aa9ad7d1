/*
 * Drives a screen that creates or edits one Battle, held in the battle field, which every handler
 * reads and writes and BattleViewBinder renders. The battle comes from the saved instance state,
 * from the stored row named by the "rowId" extra, or from BattleDao.loadLatest. Tapping a field
 * starts a picker activity under its own request code. onActivityResult writes the picked value
 * into the battle and rebinds only the views that depend on it. A long press offers set or unset
 * through a context menu, text watchers copy typed numbers and the comment into the battle, and
 * the save button stores it through BattleDao.
 */
package dalbenex.irongrudge3;

import android.app.Activity;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import dalbenex.irongrudge3.data.ArmyListDao;
import dalbenex.irongrudge3.data.BattleDao;
import dalbenex.irongrudge3.data.EventDao;
import dalbenex.irongrudge3.data.PlayerDao;
import dalbenex.irongrudge3.data.ScenarioDao;
import dalbenex.irongrudge3.model.ArmyList;
import dalbenex.irongrudge3.model.Battle;
import dalbenex.irongrudge3.model.Event;
import dalbenex.irongrudge3.model.Player;
import dalbenex.irongrudge3.model.Scenario;
import dalbenex.irongrudge3.scenarioview.BattleViewBinder;

public class BattleCreateActivity extends Activity {

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the pickers apart by these
	 * values, so each must stay distinct. DIALOG_DATE is not a request code but the id passed to
	 * showDialog and matched in onCreateDialog.
	 */
	private static final int FACTION_REQ = 0;
	private static final int CASTER_REQ = 1;
	private static final int OPPONENTFACTION_REQ = 2;
	private static final int OPPONENTCASTER_REQ = 3;
	private static final int OPPONENT_REQ = 4;
	private static final int SCENARIO_REQ = 5;
	private static final int DIALOG_DATE = 6;
	private static final int RESULT_REQ = 7;
	private static final int EVENT_REQ = 8;
	private static final int INITIATIVE_REQ = 9;
	private static final int ARMYLIST_REQ = 10;
	private static final int OPPONENTARMYLIST_REQ = 11;

	/**
	 * The battle being edited. It is replaced wholesale by the loaders, and BattleViewBinder is
	 * given this same object in onCreate.
	 */
	private Battle battle;
	private BattleViewBinder battleView;

	/**
	 * Receives the date chosen in the date dialog, stores it in the battle and redraws only the
	 * date view.
	 */
	private final OnDateSetListener dateListener = new OnDateSetListener() {

		@SuppressWarnings("deprecation")
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The deprecated Date constructor counts years from 1900 and months from 0, and
			// DatePicker also reports a 0-based month, so only the year needs shifting. The time
			// of day is midnight in the device's zone.
			Date d = new Date(year - 1900, month, day);
			battle.setDate(d);
			battleView.bindDate();
		}
	};

	/**
	 * Id of the view whose context menu is open. onCreateContextMenu sets it and
	 * onContextItemSelected reads it to know which field the set or unset applies to.
	 */
	private int contextViewId;

	/**
	 * Without a faction id no picker opens and the click does nothing. The faction is passed under
	 * "id" so the caster list can be limited to that faction.
	 */
	private void pickCaster(final int requestCode, final Long factionID) {
		if (factionID != null) {
			final Intent i = new Intent(this, CasterListActivity.class);
			i.putExtra("id", factionID);
			startActivityForResult(i, requestCode);
		}
	}

	private void pickEvent() {
		final Intent i = new Intent(this, EventListActivity.class);
		startActivityForResult(i, EVENT_REQ);
	}

	private void pickFaction(final int requestCode) {
		final Intent i = new Intent(this, FactionListActivity.class);
		startActivityForResult(i, requestCode);
	}

	private void pickInitiative() {
		final Intent i = new Intent(this, InitiativeActivity.class);
		startActivityForResult(i, INITIATIVE_REQ);
	}

	private void pickPlayer() {
		final Intent i = new Intent(this, PlayerListActivity.class);
		startActivityForResult(i, OPPONENT_REQ);
	}

	private void pickResult() {
		final Intent i = new Intent(this, ResultActivity.class);
		startActivityForResult(i, RESULT_REQ);
	}

	private void pickScenario() {
		final Intent i = new Intent(this, ScenarioListActivity.class);
		startActivityForResult(i, SCENARIO_REQ);
	}

	/**
	 * Shows or hides the additional section and swaps the toggle icon to match. It flips whatever
	 * state the view is in now, so calling it twice restores the original state.
	 */
	private void toggleAdditional() {
		final View layout = findViewById(R.id.additionalLayout);
		final ImageView img = (ImageView) findViewById(R.id.additionaltoggleimage);
		if (layout.getVisibility() == View.VISIBLE) {
			layout.setVisibility(View.GONE);
			img.setImageResource(R.drawable.quickcollapse);
		} else {
			layout.setVisibility(View.VISIBLE);
			img.setImageResource(R.drawable.quickexpand);
		}
	}

	/**
	 * Besides the tap listener, registers the view for a context menu, so a long press on any view
	 * bound here opens the set/unset menu built in onCreateContextMenu.
	 */
	private void bindClick(final int id, final View.OnClickListener listener) {
		final View view = findViewById(id);
		view.setOnClickListener(listener);
		registerForContextMenu(view);
	}

	/**
	 * Used only when saving instance state, so onCreate can reopen the section after a rotation.
	 */
	private boolean isAdditionalVisible() {
		return findViewById(R.id.additionalLayout).getVisibility() == View.VISIBLE;
	}

	/**
	 * Each loader opens a DAO for one call and closes it at once, replacing the battle field with
	 * the loaded object.
	 */
	private void loadNewBattle() {
		final BattleDao db = new BattleDao(this);
		db.open();
		battle = db.loadLatest();
		db.close();
	}

	private void loadBattle(final Long rowId) {
		final BattleDao db = new BattleDao(this);
		db.open();
		battle = db.getBattle(rowId);
		db.close();
	}

	/**
	 * Army lists are looked up by their row id, not by the army id. Without a row id the current
	 * value is kept as it is.
	 */
	private void resolveArmyList() {
		// reload the army list from the database
		final ArmyList ar = battle.getArmyList();
		if ((ar != null) && (ar.getId() != null)) {
			final ArmyListDao db = new ArmyListDao(this);
			db.open();
			battle.setArmyList(db.getArmyList(ar.getId()));
			db.close();
		}
	}

	/**
	 * On a cancelled event pick, replaces the event held by the battle with the copy stored under
	 * the same id. It does nothing when there is no event or the event has no id.
	 */
	private void resolveEvent() {
		// reload the event from the database
		final Event ev = battle.getEvent();
		if ((ev != null) && (ev.getId() != null)) {
			final EventDao db = new EventDao(this);
			db.open();
			battle.setEvent(db.load(ev.getId()));
			db.close();
		}
	}

	/**
	 * Same reload as for the event, for the opponent player, used when the player picker is
	 * cancelled.
	 */
	private void resolvePlayer() {
		// reload the opponent from the database
		final Player p = battle.getOpponent();
		if ((p != null) && (p.getId() != null)) {
			final PlayerDao db = new PlayerDao(this);
			db.open();
			battle.setOpponent(db.load(p.getId()));
			db.close();
		}
	}

	/**
	 * Reloads the opponent's army list by its id. Both army-list result branches call it, together
	 * with resolveArmyList, so the two lists are always refreshed as a pair.
	 */
	private void resolveOpponentArmyList() {
		// reload the opponent army list from the database
		final ArmyList oar = battle.getOpponentArmyList();

		if ((oar != null) && (oar.getId() != null)) {
			final ArmyListDao db = new ArmyListDao(this);
			db.open();
			battle.setOpponentArmyList(db.getArmyList(oar.getId()));
			db.close();
		}
	}

	/**
	 * Reloads the scenario by id after a cancelled scenario pick. A scenario without an id is left
	 * as it is.
	 */
	private void resolveScenario() {
		// reload the scenario from the database
		final Scenario sc = battle.getScenario();
		if ((sc != null) && (sc.getId() != null)) {
			final ScenarioDao db = new ScenarioDao(this);
			db.open();
			battle.setScenario(db.load(sc.getId()));
			db.close();
		}
	}

	/**
	 * Tells the Android backup service that app data changed, so a backup can be scheduled. Called
	 * only after a successful save.
	 */
	private void notifyBackup() {
		final BackupManager bm = new BackupManager(this);
		bm.dataChanged();
	}

	/**
	 * On success it shows a confirmation, flags the backup and closes the screen. On failure it
	 * only shows an error toast, so the screen stays open with the edits intact and the user can
	 * try again.
	 */
	private void saveBattle() {
		final BattleDao db = new BattleDao(this);
		db.open();
		final boolean result = db.save(battle);
		db.close();
		if (result) {
			Toast.makeText(this, R.string.battlecreate_save_ok,
					Toast.LENGTH_LONG).show();
			notifyBackup();
			finish();
		} else {
			Toast.makeText(this, R.string.battlecreate_save_error,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * requestWindowFeature must run before setContentView, or Android refuses the feature. The
	 * custom title layout can only be installed after the content is set, which is why the call
	 * order here is fixed. If the feature is refused, the default title stays and the text is not
	 * set.
	 */
	private void setupTitle(final int id) {
		final boolean featureSet = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.battlecreate);
		if (featureSet) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.window_title);
			final TextView titlebar = (TextView) findViewById(R.id.title_text);
			titlebar.setText(id);
		}
	}

	/**
	 * Wires every input on the screen. Each tappable field has an image and a text view, sharing
	 * one listener so both open the same picker.
	 */
	private void bindFields() {
		((EditText) findViewById(R.id.armysizeedit))
				.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(final Editable s) {
						final String value = s.toString();
						// The regex "" matches only the empty string, so clearing the box stores
						// null rather than a number. Any other text goes through Integer.valueOf,
						// which throws NumberFormatException on text that is not a decimal int,
						// for example a value above 2147483647.
						if (value.matches("")) {
							battle.setArmySize(null);
						} else {
							battle.setArmySize(Integer.valueOf(value));
						}
					}

					public void beforeTextChanged(final CharSequence s,
							final int start, final int count, final int after) {
					}

					public void onTextChanged(final CharSequence s,
							final int start, final int before, final int count) {
					}
				});

		OnClickListener listener = new OnClickListener() {

			public void onClick(final View v) {
				pickFaction(FACTION_REQ);
			}
		};
		bindClick(R.id.factionimage, listener);
		bindClick(R.id.factiontext, listener);

		listener = new OnClickListener() {

			public void onClick(final View v) {
				// The faction id is read at click time, not at bind time, so a faction picked a
				// moment earlier is the one used to filter casters.
				pickCaster(CASTER_REQ, battle.getFactionId());
			}
		};
		bindClick(R.id.casterimage, listener);
		bindClick(R.id.castertext, listener);

		listener = new OnClickListener() {

			public void onClick(final View v) {
				pickPlayer();
			}
		};
		bindClick(R.id.opponentimage, listener);
		bindClick(R.id.opponenttext, listener);

		listener = new OnClickListener() {

			public void onClick(final View v) {
				pickFaction(OPPONENTFACTION_REQ);
			}
		};
		bindClick(R.id.opponentfactionimage, listener);
		bindClick(R.id.opponentfactiontext, listener);

		listener = new OnClickListener() {

			public void onClick(final View v) {
				pickCaster(OPPONENTCASTER_REQ, battle.getOpponentFactionId());
			}
		};
		bindClick(R.id.opponentcasterimage, listener);
		bindClick(R.id.opponentcastertext, listener);

		listener = new OnClickListener() {

			public void onClick(final View v) {
				pickScenario();
			}
		};
		bindClick(R.id.scenarioimage, listener);
		bindClick(R.id.scenariotext, listener);

		listener = new OnClickListener() {

			public void onClick(final View v) {
				// Uses the managed-dialog API. onCreateDialog builds the dialog on the first call,
				// and later calls show the same instance again.
				showDialog(DIALOG_DATE);
			}
		};
		bindClick(R.id.dateimage, listener);
		bindClick(R.id.datetext, listener);

		listener = new OnClickListener() {

			public void onClick(final View v) {
				pickResult();
			}
		};
		bindClick(R.id.resultimage, listener);
		bindClick(R.id.resulttext, listener);

		// Only the tap is bound here, not a context menu, because the toggle has no set or unset
		// actions.
		findViewById(R.id.additionaltoggleimage).setOnClickListener(
				new OnClickListener() {

					public void onClick(final View v) {
						toggleAdditional();
					}
				});

		((EditText) findViewById(R.id.controlpointsedit))
				.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(final Editable s) {
						final String value = s.toString();
						// Same empty-to-null rule as the army size field; the remaining point
						// fields below repeat it for their own setters.
						if (value.matches("")) {
							battle.setControlPoints(null);
						} else {
							battle.setControlPoints(Integer.valueOf(value));
						}
					}

					public void beforeTextChanged(final CharSequence s,
							final int start, final int count, final int after) {
					}

					public void onTextChanged(final CharSequence s,
							final int start, final int before, final int count) {
					}
				});

		((EditText) findViewById(R.id.armypointsedit))
				.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(final Editable s) {
						final String value = s.toString();
						if (value.matches("")) {
							battle.setArmyPoints(null);
						} else {
							battle.setArmyPoints(Integer.valueOf(value));
						}
					}

					public void beforeTextChanged(final CharSequence s,
							final int start, final int count, final int after) {
					}

					public void onTextChanged(final CharSequence s,
							final int start, final int before, final int count) {
					}
				});

		((EditText) findViewById(R.id.killpointsedit))
				.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(final Editable s) {
						final String value = s.toString();
						if (value.matches("")) {
							battle.setKillPoints(null);
						} else {
							battle.setKillPoints(Integer.valueOf(value));
						}
					}

					public void beforeTextChanged(final CharSequence s,
							final int start, final int count, final int after) {
					}

					public void onTextChanged(final CharSequence s,
							final int start, final int before, final int count) {
					}
				});

		((EditText) findViewById(R.id.opponentcontrolpointsedit))
				.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(final Editable s) {
						final String value = s.toString();
						if (value.matches("")) {
							battle.setOpponentControlPoints(null);
						} else {
							battle.setOpponentControlPoints(Integer
									.valueOf(value));
						}
					}

					public void beforeTextChanged(final CharSequence s,
							final int start, final int count, final int after) {
					}

					public void onTextChanged(final CharSequence s,
							final int start, final int before, final int count) {
					}
				});

		((EditText) findViewById(R.id.opponentarmypointsedit))
				.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(final Editable s) {
						final String value = s.toString();
						if (value.matches("")) {
							battle.setOpponentArmyPoints(null);
						} else {
							battle.setOpponentArmyPoints(Integer.valueOf(value));
						}
					}

					public void beforeTextChanged(final CharSequence s,
							final int start, final int count, final int after) {
					}

					public void onTextChanged(final CharSequence s,
							final int start, final int before, final int count) {
					}
				});

		((EditText) findViewById(R.id.opponentkillpointsedit))
				.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(final Editable s) {
						final String value = s.toString();
						if (value.matches("")) {
							battle.setOpponentKillPoints(null);
						} else {
							battle.setOpponentKillPoints(Integer.valueOf(value));
						}
					}

					public void beforeTextChanged(final CharSequence s,
							final int start, final int count, final int after) {
					}

					public void onTextChanged(final CharSequence s,
							final int start, final int before, final int count) {
					}
				});

		((EditText) findViewById(R.id.commentedit))
				.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(final Editable s) {
						// Unlike the numeric fields, an empty comment is stored as an empty
						// string, not null.
						battle.setComment(s.toString());
					}

					public void beforeTextChanged(final CharSequence s,
							final int start, final int count, final int after) {
					}

					public void onTextChanged(final CharSequence s,
							final int start, final int before, final int count) {
					}
				});

		listener = new OnClickListener() {

			public void onClick(final View v) {
				pickEvent();
			}
		};
		// Event and initiative also bind their title views, so three views share one listener and
		// appear in the same context-menu branch.
		bindClick(R.id.eventimage, listener);
		bindClick(R.id.eventtitle, listener);
		bindClick(R.id.eventtext, listener);

		listener = new OnClickListener() {

			public void onClick(final View v) {
				pickInitiative();
			}
		};
		bindClick(R.id.initiativeimage, listener);
		bindClick(R.id.initiativetitle, listener);
		bindClick(R.id.initiativetext, listener);

		// Saving happens only through this button. Leaving the screen another way keeps nothing
		// beyond what was stored before.
		findViewById(R.id.savebutton).setOnClickListener(new OnClickListener() {

			public void onClick(final View v) {
				saveBattle();
			}
		});

		listener = new OnClickListener() {

			public void onClick(final View v) {
				// Faction and caster are read when tapped, so the army lookup uses the current
				// picks.
				pickArmyList(ARMYLIST_REQ, battle.getFactionId(),
						battle.getCasterId());
			}
		};
		bindClick(R.id.armylistimage, listener);
		bindClick(R.id.armylisttext, listener);

		listener = new OnClickListener() {

			public void onClick(final View v) {
				pickArmyList(OPPONENTARMYLIST_REQ,
						battle.getOpponentFactionId(),
						battle.getOpponentCasterId());
			}
		};
		bindClick(R.id.opponentarmylistimage, listener);
		bindClick(R.id.opponentarmylisttext, listener);
	}

	private void pickArmyList(final int requestCode, final Long factionID,
			final Long casterID) {
		// The army id is looked up before the caster check, so the lookup also runs when
		// casterID is null.
		final Long armyId = BattleHelper.getInstance(this).findArmyId(
				factionID, casterID);
		// Without a caster, or without an army for this faction and caster, no picker opens and
		// nothing changes.
		if ((casterID == null) || (armyId == null)) {
			return;
		}
		final Intent i = new Intent(this, ArmyListListActivity.class);
		// The picker receives only the army id, under "armyId". The chosen list comes back as a
		// parcel under "armylist".
		i.putExtra("armyId", armyId);
		startActivityForResult(i, requestCode);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Each branch writes into the battle first and then rebinds, because the binder renders
		// from the battle object. Branches for pickers that return parcels (army lists, opponent,
		// scenario, event) reload the current item from the database when the result is not OK.
		// Branches for id-only pickers ignore a cancel.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ARMYLIST_REQ:
			if (resultCode == RESULT_OK) {
				final ArmyList ar = data
						.getParcelableExtra("armylist");

				battle.setArmyList(ar);
			} else {
				resolveArmyList();
			}
			// The other side's army list is reloaded as well and both lists are rebound, so either
			// army-list pick refreshes both.
			resolveOpponentArmyList();
			battleView.bindOpponentArmyList();
			battleView.bindArmyList();
			break;
		case OPPONENTARMYLIST_REQ:
			if (resultCode == RESULT_OK) {
				final ArmyList ar = data
						.getParcelableExtra("armylist");
				battle.setOpponentArmyList(ar);
			} else {
				resolveOpponentArmyList();
			}
			resolveArmyList();
			battleView.bindArmyList();
			battleView.bindOpponentArmyList();
			break;
		case OPPONENT_REQ:
			if (resultCode == RESULT_OK) {
				final Player player = data
						.getParcelableExtra("player");
				battle.setOpponent(player);
				// When a newly picked opponent comes with no opponent faction yet, the BattleDao
				// fills the opponent side from the last battle. The four rebinds below then show
				// whatever it filled in.
				if (battle.getOpponentFactionId() == null) {
					final BattleDao db = new BattleDao(this);
					db.open();
					db.fillOpponentFromLastBattle(battle);
					db.close();
				}
			} else {
				resolvePlayer();
			}
			battleView.bindOpponent();
			battleView.bindOpponentArmyList();
			battleView.bindOpponentCaster();
			battleView.bindOpponentFaction();
			break;
		case CASTER_REQ:
			if (resultCode == RESULT_OK) {
				final Bundle extras = data.getExtras();
				// Bundle.getLong returns 0 when "id" is missing, so a result without that extra
				// stores caster id 0, not null.
				battle.setCasterId(extras.getLong("id"));
				battleView.bindArmyList();
				battleView.bindCaster();
			}
			break;
		case FACTION_REQ:
			if (resultCode == RESULT_OK) {
				final Bundle extras = data.getExtras();
				battle.setFactionId(extras.getLong("id"));
				// A faction change rebinds the caster and army-list views as well, since both
				// depend on the faction.
				battleView.bindArmyList();
				battleView.bindCaster();
				battleView.bindFaction();
			}
			break;
		case OPPONENTFACTION_REQ:
			if (resultCode == RESULT_OK) {
				final Bundle extras = data.getExtras();
				battle.setOpponentFactionId(extras.getLong("id"));
				battleView.bindOpponentArmyList();
				battleView.bindOpponentCaster();
				battleView.bindOpponentFaction();
			}
			break;
		case OPPONENTCASTER_REQ:
			if (resultCode == RESULT_OK) {
				final Bundle extras = data.getExtras();
				battle.setOpponentCasterId(extras.getLong("id"));
				battleView.bindOpponentArmyList();
				battleView.bindOpponentCaster();
			}
			break;
		case SCENARIO_REQ:
			if (resultCode == RESULT_OK) {
				final Scenario sc = data
						.getParcelableExtra("scenario");

				battle.setScenario(sc);
			} else {
				resolveScenario();
			}
			battleView.bindScenario();
			break;
		case RESULT_REQ:
			if (resultCode == RESULT_OK) {
				final Bundle extras = data.getExtras();
				// Result and initiative come back as int extras under "id"; a missing extra yields
				// 0.
				battle.setResult(extras.getInt("id"));
				battleView.bindResult();
			}
			break;
		case EVENT_REQ:
			if (resultCode == RESULT_OK) {
				final Event event = data
						.getParcelableExtra("event");
				battle.setEvent(event);
			} else {
				resolveEvent();
			}
			battleView.bindEvent();
			break;
		case INITIATIVE_REQ:
			if (resultCode == RESULT_OK) {
				final Bundle extras = data.getExtras();
				battle.setInitiative(extras.getInt("id"));
				battleView.bindInitiative();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Menu.FIRST is the set item and Menu.FIRST + 1 the unset item added in
		// onCreateContextMenu. Every branch treats any action other than Menu.FIRST as unset. Set
		// opens the same picker a tap would.
		final int action = item.getItemId();

		// Faction: pick or unset
		if ((contextViewId == findViewById(R.id.factionimage).getId())
				|| (contextViewId == findViewById(R.id.factiontext).getId())) {
			if (action != Menu.FIRST) {
				// Unset clears only the faction id. The caster and army list stay in the battle;
				// only their views are rebound against the cleared faction.
				battle.setFactionId(null);
				battleView.bindArmyList();
				battleView.bindCaster();
				battleView.bindFaction();
			} else {
				pickFaction(FACTION_REQ);
			}
		}

		// Caster: pick or unset
		else if ((contextViewId == findViewById(R.id.casterimage).getId())
				|| (contextViewId == findViewById(R.id.castertext).getId())) {
			if (action != Menu.FIRST) {
				battle.setCasterId(null);
				battleView.bindArmyList();
				battleView.bindCaster();
			} else {
				pickCaster(CASTER_REQ, battle.getFactionId());
			}
		}

		// ArmyList changed
		else if ((contextViewId == findViewById(R.id.armylistimage).getId())
				|| (contextViewId == findViewById(R.id.armylisttext).getId())) {
			if (action != Menu.FIRST) {
				battle.setArmyList(null);
				battleView.bindArmyList();
				battleView.bindCaster();
			} else {
				pickArmyList(ARMYLIST_REQ, battle.getFactionId(),
						battle.getCasterId());
			}
		}

		else if ((contextViewId == findViewById(R.id.opponentimage).getId())
				|| (contextViewId == findViewById(R.id.opponenttext).getId())) {
			if (action != Menu.FIRST) {
				// Clearing the opponent leaves the opponent faction, caster and army list in place
				// and redraws only the opponent view.
				battle.setOpponent(null);
				battleView.bindOpponent();
			} else {
				pickPlayer();
			}
		}

		else if ((contextViewId == findViewById(R.id.opponentfactionimage).getId())
				|| (contextViewId == findViewById(R.id.opponentfactiontext)
						.getId())) {
			if (action != Menu.FIRST) {
				battle.setOpponentFactionId(null);
				battleView.bindOpponentArmyList();
				battleView.bindOpponentCaster();
				battleView.bindOpponentFaction();
			} else {
				pickFaction(OPPONENTFACTION_REQ);
			}
		}

		else if ((contextViewId == findViewById(R.id.opponentcasterimage).getId())
				|| (contextViewId == findViewById(R.id.opponentcastertext)
						.getId())) {
			if (action != Menu.FIRST) {
				battle.setOpponentCasterId(null);
				battleView.bindOpponentArmyList();
				battleView.bindOpponentCaster();
			} else {
				pickCaster(OPPONENTCASTER_REQ, battle.getOpponentFactionId());
			}
		}

		
		else if ((contextViewId == findViewById(R.id.opponentarmylistimage).getId())
				|| (contextViewId == findViewById(R.id.opponentarmylisttext)
						.getId())) {
			if (action != Menu.FIRST) {
				battle.setOpponentArmyList(null);
				battleView.bindOpponentArmyList();
				battleView.bindOpponentCaster();
			} else {
				pickArmyList(OPPONENTARMYLIST_REQ, battle.getOpponentFactionId(), battle.getOpponentCasterId());
			}
		}
		
		// Date changed
		else if ((contextViewId == findViewById(R.id.datetext).getId())
				|| (contextViewId == findViewById(R.id.dateimage).getId())) {
			if (action != Menu.FIRST) {
				// Setting the date to null and rebinding leaves the date view to the binder's
				// empty-date display. Choosing set reopens the managed date dialog.
				battle.setDate(null);
				battleView.bindDate();
			} else {
				showDialog(DIALOG_DATE);
			}
		}

		else if ((contextViewId == findViewById(R.id.scenariotext).getId())
				|| (contextViewId == findViewById(R.id.scenarioimage).getId())) {
			if (action != Menu.FIRST) {
				battle.setScenario(null);
				battleView.bindScenario();
			} else {
				pickScenario();
			}
		}

		else if ((contextViewId == findViewById(R.id.resulttext).getId())
				|| (contextViewId == findViewById(R.id.resultimage).getId())) {
			if (action != Menu.FIRST) {
				battle.setResult(null);
				battleView.bindResult();
			} else {
				pickResult();
			}
		}

		else if ((contextViewId == findViewById(R.id.eventimage).getId())
				|| (contextViewId == findViewById(R.id.eventtitle).getId())
				|| (contextViewId == findViewById(R.id.eventtext).getId())) {
			if (action != Menu.FIRST) {
				battle.setEvent(null);
				battleView.bindEvent();
			} else {
				pickEvent();
			}
		}

		else if ((contextViewId == findViewById(R.id.initiativeimage).getId())
				|| (contextViewId == findViewById(R.id.initiativetitle).getId())
				|| (contextViewId == findViewById(R.id.initiativetext).getId())) {
			if (action != Menu.FIRST) {
				battle.setInitiative(null);

				battleView.bindInitiative();
			} else {
				pickInitiative();
			}
		}

		// Always returns true, so the selection counts as handled even if contextViewId matches
		// none of the branches.
		return true;
	}

	/**
	 * The presence of any extras chooses the edit title and a load by "rowId". A missing "rowId"
	 * key makes getLong return 0, which is then looked up as row 0.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();

		final int title;
		if (extras != null) {
			title = R.string.title_battleEdit;
		} else {
			title = R.string.title_battleCreate;
		}
		setupTitle(title);

		// The saved parcel wins over the intent extras, so edits made before a rotation are kept
		// instead of being reloaded from the database.
		if (savedInstanceState != null) {
			battle = savedInstanceState.getParcelable("battleparcel");
		} else if (extras != null) {
			final Long rowId = extras.getLong("rowId");
			loadBattle(rowId);
		} else {
			loadNewBattle();
		}
		// The binder needs the battle before bindAll, so it is created only after one of the three
		// load paths has run.
		battleView = new BattleViewBinder(this);
		battleView.setBattle(battle);

		// toggleAdditional flips the section from its state in the inflated layout, so it runs
		// only when the saved flag says the section was open.
		if ((savedInstanceState != null)
				&& savedInstanceState.getBoolean("showadditional")) {
			toggleAdditional();
		}

		battleView.bindAll();

		// The watchers are attached after bindAll, so any text bindAll puts into the edit fields
		// does not pass through them.
		bindFields();
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Both items use group 0 and keep insertion order. Their ids, Menu.FIRST and Menu.FIRST +
		// 1, are what onContextItemSelected compares against.
		menu.add(0, Menu.FIRST, Menu.NONE, R.string.battlecreate_context_set);
		menu.add(0, Menu.FIRST + 1, Menu.NONE,
				R.string.battlecreate_context_unset);
		// Only the view id is kept, not the view, so the branch in onContextItemSelected is chosen
		// by comparing ids.
		contextViewId = v.getId();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DATE:
			// The dialog always opens on today's date, not on the battle's stored date. Being a
			// managed dialog, it is built once and then reused.
			final Calendar now = Calendar.getInstance();
			final int year = now.get(Calendar.YEAR);
			final int month = now.get(Calendar.MONTH);
			final int day = now.get(Calendar.DAY_OF_MONTH);

			// Returns null for any id other than DIALOG_DATE.
			dialog = new OkDatePickerDialog(this, R.style.datepickerStyle,
					dateListener, year, month, day);
			break;
		default:
			break;
		}

		return dialog;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outstate) {
		// Both keys are read back in onCreate: "showadditional" reopens the section and
		// "battleparcel" restores the unsaved battle.
		outstate.putBoolean("showadditional", isAdditionalVisible());
		outstate.putParcelable("battleparcel", battle);

		super.onSaveInstanceState(outstate);
	}
}
