/*
 * Copies a Battle into the views of the activity's battle screen. setBattle must come before any
 * bind call, because every helper reads the stored battle. Each bind method looks up its views by
 * id in the activity and sets text or an image. Helpers turn a null field into an empty string for
 * edit fields, or into a prompt string from resources for choice fields. Faction, caster and
 * result names come from the BattleHelper instance, and icons switch between the normal and the
 * inverse placeholder depending on whether the field above is set. bindAll runs every bind in
 * turn.
 */
package dalbenex.irongrudge3.scenarioview;

import android.app.Activity;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import dalbenex.irongrudge3.BattleHelper;
import dalbenex.irongrudge3.R;
import dalbenex.irongrudge3.model.Battle;

public class BattleViewBinder
{
  private final Activity activity;
  /**
   * Set by setBattle and read by every helper; it is null until then.
   */
  private Battle battle;

  public BattleViewBinder(Activity activity)
  {
    this.activity = activity;
  }

  /**
   * Keyed on the caster id rather than the army list, so the icon changes to the normal
   * placeholder as soon as a caster is chosen, even before a list is picked.
   */
  private int armyListIconRes()
  {
    return placeholderIconRes(this.battle.getCasterId());
  }

  /**
   * Shows the list's code, not its name, and the same prompt serves both the player's and the
   * opponent's list.
   */
  private String armyListName()
  {
    String armylist;
    if (this.battle.getArmyList() != null)
      armylist = this.battle.getArmyList().getCode();
    else {
      armylist = this.activity.getString(R.string.battlecreate_armylist);
    }
    return armylist;
  }

  /**
   * The explicit null check is needed because String.valueOf on a null Integer gives the text
   * "null" rather than an empty field.
   */
  private String armyPointsText()
  {
    String points;
    if (this.battle.getArmyPoints() == null)
      points = "";
    else
      points = String.valueOf(this.battle.getArmyPoints());
    return points;
  }

  /**
   * Keyed on the faction id, so the caster icon shows as chosen once a faction is set.
   */
  private int casterIconRes()
  {
    return placeholderIconRes(this.battle.getFactionId());
  }

  /**
   * Falls back to the prompt both when no caster id is set and when the helper has no name for
   * that id.
   */
  private String casterName() {
    String name = null;

    BattleHelper helper = BattleHelper.getInstance(this.activity);
    if ((this.battle.getCasterId() != null) && (helper.getCasterName(this.battle.getCasterId()) != null))
      name = helper.getCasterName(this.battle.getCasterId());
    else {
      name = this.activity.getString(R.string.battlecreate_caster);
    }
    return name;
  }

  private String controlPointsText()
  {
    String points;

    if (this.battle.getControlPoints() == null)
      points = "";
    else
      points = String.valueOf(this.battle.getControlPoints());
    return points;
  }

  /**
   * DateFormat.getDateFormat uses the device's locale and its short date setting.
   */
  private String dateText()
  {
    String date;

    if (this.battle.getDate() != null)
      date = DateFormat.getDateFormat(this.activity).format(this.battle.getDate());
    else {
      date = this.activity.getString(R.string.battlecreate_date);
    }
    return date;
  }

  private int factionIconRes()
  {
    // When the helper returns transparent for this faction, the inverse faction drawable is shown
    // instead.
    int resource = BattleHelper.getIconResource(this.battle.getFactionId());
    if (resource == android.R.color.transparent) {
      resource = R.drawable.faction_inv;
    }
    return resource;
  }

  /**
   * Unlike casterName, this uses the helper's answer as it is once a faction id is set, with no
   * fallback to the prompt.
   */
  private String factionName() {
    BattleHelper helper = BattleHelper.getInstance(this.activity);
    String name;
    if (this.battle.getFactionId() != null)
      name = helper.getFactionName(this.battle.getFactionId());
    else {
      name = this.activity.getString(R.string.battlecreate_faction);
    }
    return name;
  }

  /**
   * For example, a null id gives placeholder_inv, and an id of 7, or any other non-null value,
   * gives placeholder.
   */
  private static int placeholderIconRes(Long id) {
    int res;
    if (id == null)
      res = R.drawable.placeholder_inv;
    else {
      res = R.drawable.placeholder;
    }
    return res;
  }

  /**
   * For example, 1, 2 and 3 each pick their own string, while 0, 4 or any other non-null value
   * picks battle_initiative_lc; null leaves the text blank.
   */
  private String initiativeText() {
    String initiative;
    if (this.battle.getInitiative() == null) {
      initiative = "";
    }
    else {
      if (this.battle.getInitiative().intValue() == 1)
        initiative = this.activity.getString(R.string.battle_initiative_wd);
      else if (this.battle.getInitiative().intValue() == 2)
        initiative = this.activity.getString(R.string.battle_initiative_wc);
      else if (this.battle.getInitiative().intValue() == 3)
        initiative = this.activity.getString(R.string.battle_initiative_ld);
      else
        initiative = this.activity.getString(R.string.battle_initiative_lc);
    }
    return initiative;
  }

  private String killPointsText()
  {
    String points;
    if (this.battle.getKillPoints() == null)
      points = "";
    else
      points = String.valueOf(this.battle.getKillPoints());
    return points;
  }

  /**
   * Like armyListIconRes, but the opponent caster decides this icon.
   */
  private int opponentArmyListIconRes() {
    return placeholderIconRes(this.battle.getOpponentCasterId());
  }

  private String opponentArmyListName()
  {
    String opponentarmylist;
    if (this.battle.getOpponentArmyList() != null)
      opponentarmylist = this.battle.getOpponentArmyList().getCode();
    else {
      opponentarmylist = this.activity.getString(R.string.battlecreate_armylist);
    }
    return opponentarmylist;
  }

  private String opponentArmyPointsText()
  {
    String points;
    if (this.battle.getOpponentArmyPoints() == null)
      points = "";
    else
      points = String.valueOf(this.battle.getOpponentArmyPoints());
    return points;
  }

  /**
   * Keyed on the opponent faction id, in the same way casterIconRes uses the player's faction.
   */
  private int opponentCasterIconRes() {
    return placeholderIconRes(this.battle.getOpponentFactionId());
  }

  private String opponentCasterName() {
    String name = null;

    BattleHelper helper = BattleHelper.getInstance(this.activity);
    if ((this.battle.getOpponentCasterId() != null) && (helper.getCasterName(this.battle.getOpponentCasterId()) != null))
      name = helper.getCasterName(this.battle.getOpponentCasterId());
    else {
      name = this.activity.getString(R.string.battlecreate_caster);
    }
    return name;
  }

  private String opponentControlPointsText()
  {
    String points;
    if (this.battle.getOpponentControlPoints() == null)
      points = "";
    else
      points = String.valueOf(this.battle.getOpponentControlPoints());
    return points;
  }

  private int opponentFactionIconRes() {
    // Same transparent substitution as factionIconRes.
    int resource = BattleHelper.getIconResource(this.battle.getOpponentFactionId());
    if (resource == android.R.color.transparent) {
      resource = R.drawable.faction_inv;
    }
    return resource;
  }

  private String opponentFactionName() {
    BattleHelper helper = BattleHelper.getInstance(this.activity);
    String name;
    if (this.battle.getOpponentFactionId() != null)
      name = helper.getFactionName(this.battle.getOpponentFactionId());
    else {
      name = this.activity.getString(R.string.battlecreate_faction);
    }
    return name;
  }

  private String opponentKillPointsText()
  {
    String points;
    if (this.battle.getOpponentKillPoints() == null)
      points = "";
    else
      points = String.valueOf(this.battle.getOpponentKillPoints());
    return points;
  }

  private String armySizeText()
  {
    String size;
    if (this.battle.getArmySize() == null)
      size = "";
    else
      size = String.valueOf(this.battle.getArmySize());
    return size;
  }

  private int resultIconRes() {
    // Transparent from the helper is replaced with the normal placeholder. A null result is passed
    // to the helper unchanged.
    int resource = BattleHelper.getResultIconResource(this.battle.getResult());
    if (resource == android.R.color.transparent) {
      resource = R.drawable.placeholder;
    }
    return resource;
  }

  /**
   * A null result is still passed to the helper, and its null answer brings up the result prompt.
   */
  private String resultText()
  {
    Integer result = this.battle.getResult();
    String resulttext = BattleHelper.getInstance(this.activity).getResultText(result);
    if (resulttext == null) resulttext = this.activity.getString(R.string.battlecreate_result);
    return resulttext;
  }

  /**
   * This and every other bind cast findViewById to a fixed view type, so the activity's layout
   * must contain each id with that type.
   */
  public void bindArmyPoints()
  {
    ((EditText)this.activity.findViewById(R.id.armypointsedit)).setText(armyPointsText());
  }

  public void setBattle(Battle battle) {
    this.battle = battle;
  }

  public void bindCaster() {
    ((TextView)this.activity.findViewById(R.id.castertext)).setText(casterName());
    ((ImageView)this.activity.findViewById(R.id.casterimage)).setImageResource(casterIconRes());
  }

  /**
   * The comment goes in as it is, with no prompt text and no conversion.
   */
  public void bindComment()
  {
    ((EditText)this.activity.findViewById(R.id.commentedit)).setText(this.battle.getComment());
  }

  public void bindControlPoints()
  {
    ((EditText)this.activity.findViewById(R.id.controlpointsedit)).setText(controlPointsText());
  }

  public void bindDate()
  {
    ((TextView)this.activity.findViewById(R.id.datetext)).setText(dateText());
  }

  /**
   * A missing event or event name leaves the field blank rather than showing a prompt.
   */
  public void bindEvent()
  {
    ((TextView)this.activity.findViewById(R.id.eventtext)).setText((this.battle.getEvent() != null) && (this.battle.getEvent().getName() != null) ? this.battle.getEvent().getName() : "");
  }

  public void bindFaction() {
    ((TextView)this.activity.findViewById(R.id.factiontext)).setText(factionName());
    ((ImageView)this.activity.findViewById(R.id.factionimage)).setImageResource(factionIconRes());
  }

  public void bindInitiative()
  {
    ((TextView)this.activity.findViewById(R.id.initiativetext)).setText(initiativeText());
  }

  public void bindKillPoints()
  {
    ((EditText)this.activity.findViewById(R.id.killpointsedit)).setText(killPointsText());
  }

  public void bindOpponentArmyPoints()
  {
    ((EditText)this.activity.findViewById(R.id.opponentarmypointsedit)).setText(opponentArmyPointsText());
  }

  public void bindOpponentCaster() {
    ((TextView)this.activity.findViewById(R.id.opponentcastertext)).setText(opponentCasterName());
    ((ImageView)this.activity.findViewById(R.id.opponentcasterimage)).setImageResource(opponentCasterIconRes());
  }

  public void bindOpponentControlPoints()
  {
    ((EditText)this.activity.findViewById(R.id.opponentcontrolpointsedit)).setText(opponentControlPointsText());
  }

  public void bindOpponentFaction() {
    ((TextView)this.activity.findViewById(R.id.opponentfactiontext)).setText(opponentFactionName());
    ((ImageView)this.activity.findViewById(R.id.opponentfactionimage)).setImageResource(opponentFactionIconRes());
  }

  public void bindOpponentKillPoints()
  {
    ((EditText)this.activity.findViewById(R.id.opponentkillpointsedit)).setText(opponentKillPointsText());
  }

  /**
   * Shows the opponent's name, or the opponent prompt when there is no opponent or no name.
   */
  public void bindOpponent()
  {
    ((TextView)this.activity.findViewById(R.id.opponenttext)).setText((this.battle.getOpponent() != null) && (this.battle.getOpponent().getName() != null) ? this.battle.getOpponent().getName() : this.activity.getString(R.string.battlecreate_opponent));
  }

  /**
   * Each bind writes only its own views. After a cascading setter such as Battle.setFactionId, the
   * caster and army-list views also need rebinding, since their fields were cleared as well.
   */
  public void bindAll()
  {
    bindFaction();
    bindCaster();
    bindArmyList();
    bindOpponent();
    bindOpponentFaction();
    bindOpponentCaster();
    bindOpponentArmyList();
    bindDate();
    bindScenario();
    bindResult();
    bindArmySize();
    bindControlPoints();
    bindArmyPoints();
    bindKillPoints();
    bindOpponentControlPoints();
    bindOpponentArmyPoints();
    bindOpponentKillPoints();
    bindEvent();
    bindComment();
    bindInitiative();
  }

  public void bindArmySize()
  {
    ((EditText)this.activity.findViewById(R.id.armysizeedit)).setText(armySizeText());
  }

  /**
   * Text and icon are worked out separately: a null result shows the prompt text, and whatever
   * icon the helper returns, with transparent replaced by the placeholder.
   */
  public void bindResult() {
    ((TextView)this.activity.findViewById(R.id.resulttext)).setText(resultText());
    ((ImageView)this.activity.findViewById(R.id.resultimage)).setImageResource(resultIconRes());
  }

  /**
   * Falls back to the scenario prompt when there is no scenario or its name is null.
   */
  public void bindScenario()
  {
    ((TextView)this.activity.findViewById(R.id.scenariotext)).setText((this.battle.getScenario() != null) && (this.battle.getScenario().getName() != null) ? this.battle.getScenario().getName() : this.activity.getString(R.string.battlecreate_scenario));
  }

  public void bindArmyList() {
    ((TextView)this.activity.findViewById(R.id.armylisttext)).setText(armyListName());
    ((ImageView)this.activity.findViewById(R.id.armylistimage)).setImageResource(armyListIconRes());
  }

  /**
   * The text comes from the opponent's list code, while the icon depends on whether an opponent
   * caster is set.
   */
  public void bindOpponentArmyList() {
    ((TextView)this.activity.findViewById(R.id.opponentarmylisttext)).setText(opponentArmyListName());
    ((ImageView)this.activity.findViewById(R.id.opponentarmylistimage)).setImageResource(opponentArmyListIconRes());
  }
}
