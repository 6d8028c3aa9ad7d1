/*
 * Holds one recorded battle: the player's faction, caster and army list, the same three for the
 * opponent, the scores on both sides, and the date, scenario, event, comment and initiative. Every
 * field is nullable, and null means not chosen or not entered yet. The faction, caster and
 * army-list setters cascade, so changing a faction clears the caster and list chosen under it. A
 * Battle travels through an Android Parcel: writeToParcel and the private constructor must handle
 * the same fields, in the same order and at the same width, with nested Player, Scenario, ArmyList
 * and Event objects written as parcelables.
 */
package dalbenex.irongrudge3.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

public class Battle implements Parcelable
{
  /**
   * Android finds this field by its name when it rebuilds a Battle from a Parcel, and
   * createFromParcel hands the work to the private constructor.
   */
  public static final Creator<Battle> CREATOR = new Creator<Battle>() {
    @Override
    public Battle createFromParcel(Parcel parcel) {
      return new Battle(parcel);
    }

    @Override
    public Battle[] newArray(int i) {
      return new Battle[i];
    }
  };

  /**
   * Null until setBattleId is called; that setter takes a primitive long, so it cannot put null
   * back.
   */
  private Long battleId;
  private Date date;
  private Scenario scenario;
  /**
   * Faction, then caster, then army list form a chain: setFactionId clears casterId and armyList,
   * and setCasterId clears armyList.
   */
  private Long factionId;
  private Long casterId;
  private ArmyList armyList;
  private Player opponent;
  /**
   * The opponent's chain works the same way through setOpponentFactionId and setOpponentCasterId.
   */
  private Long opponentFactionId;
  private Long opponentCasterId;
  private ArmyList opponentArmyList;
  private Integer armySize;
  /**
   * An integer code, turned into text and an icon by BattleHelper in BattleViewBinder.
   */
  private Integer result;
  private Integer controlPoints;
  private Integer opponentControlPoints;
  private Integer armyPoints;
  private Integer opponentArmyPoints;
  private Integer killPoints;
  private Integer opponentKillPoints;
  private Event event;
  private String comment;
  /**
   * BattleViewBinder reads 1, 2 and 3 as three separate labels and any other non-null value as a
   * fourth.
   */
  private Integer initiative;

  /**
   * Leaves every field null, so the battle starts empty with nothing chosen.
   */
  public Battle() {}

  // -1 in the parcel stands for a null value
  private Battle(Parcel parcel) {
    // These two locals are reused for every field. Because -1 marks null, a stored value of -1
    // comes back as null, whether it is an id, a score or a date at -1 ms.
    long longValue;
    int intValue;

    // The five Long ids come first, in the order battle, faction, caster, opponent faction,
    // opponent caster, which is the same order writeToParcel uses.
    longValue = parcel.readLong();
    if (longValue != -1L) this.battleId = longValue;
    longValue = parcel.readLong();
    if (longValue != -1L) this.factionId = longValue;
    longValue = parcel.readLong();
    if (longValue != -1L) this.casterId = longValue;
    longValue = parcel.readLong();
    if (longValue != -1L) this.opponentFactionId = longValue;
    longValue = parcel.readLong();
    if (longValue != -1L) this.opponentCasterId = longValue;

    // armySize is read with readInt, not readLong, because it was written as an int; a width
    // mismatch here would shift every later read.
    intValue = parcel.readInt();
    if (intValue != -1) this.armySize = intValue;
    longValue = parcel.readLong();
    // The date comes back from epoch milliseconds, the value writeToParcel took from getTime.
    if (longValue != -1L) this.date = new Date(longValue);
    intValue = parcel.readInt();
    if (intValue != -1) this.result = intValue;
    // readParcelable needs a class loader that can find the nested type, and it gives back null
    // where writeParcelable wrote a null object.
    this.opponent = parcel.readParcelable(Player.class.getClassLoader());
    this.scenario = parcel.readParcelable(Scenario.class.getClassLoader());
    intValue = parcel.readInt();
    if (intValue != -1) this.controlPoints = intValue;
    intValue = parcel.readInt();
    if (intValue != -1) this.armyPoints = intValue;
    intValue = parcel.readInt();
    if (intValue != -1) this.killPoints = intValue;
    // The player's own army list sits after the player's scores, not beside the faction and caster
    // ids, because that is where writeToParcel puts it.
    this.armyList = parcel.readParcelable(ArmyList.class.getClassLoader());
    intValue = parcel.readInt();
    if (intValue != -1) this.opponentControlPoints = intValue;
    intValue = parcel.readInt();
    if (intValue != -1) this.opponentArmyPoints = intValue;
    intValue = parcel.readInt();
    if (intValue != -1) this.opponentKillPoints = intValue;
    this.opponentArmyList = parcel.readParcelable(ArmyList.class.getClassLoader());
    // readString returns null where a null comment was written, so the comment needs no -1 marker.
    this.comment = parcel.readString();
    this.event = parcel.readParcelable(Event.class.getClassLoader());
    intValue = parcel.readInt();
    if (intValue != -1) this.initiative = intValue;

  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setEvent(Event event) {
    this.event = event;
  }

  /**
   * Objects.equals treats two nulls as equal. Setting the same faction again keeps the caster and
   * list; for example, with faction 3 and caster 12, setFactionId(3) changes nothing, while
   * setFactionId(5) leaves casterId and armyList null.
   */
  public void setFactionId(Long factionId) {
    if (!Objects.equals(factionId, this.factionId)) {
      this.factionId = factionId;
      this.casterId = null;
      this.armyList = null;
    }
  }

  /**
   * The primitive long is boxed into the Long field.
   */
  public void setBattleId(long battleId) {
    this.battleId = battleId;
  }

  public void setInitiative(Integer initiative) {
    this.initiative = initiative;
  }

  public void setKillPoints(Integer killPoints) {
    this.killPoints = killPoints;
  }

  public void setOpponent(Player opponent) {
    this.opponent = opponent;
  }

  public void setOpponentArmyList(ArmyList opponentArmyList) {
    this.opponentArmyList = opponentArmyList;
  }

  public void setOpponentArmyPoints(Integer opponentArmyPoints) {
    this.opponentArmyPoints = opponentArmyPoints;
  }

  /**
   * Clears only the opponent's army list; the opponent faction is kept.
   */
  public void setOpponentCasterId(Long opponentCasterId) {
    if (!Objects.equals(opponentCasterId, this.opponentCasterId)) {
      this.opponentCasterId = opponentCasterId;
      this.opponentArmyList = null;
    }
  }

  public void setOpponentControlPoints(Integer opponentControlPoints) {
    this.opponentControlPoints = opponentControlPoints;
  }

  /**
   * Sets opponentCasterId straight to null rather than going through setOpponentCasterId, and
   * clears the opponent list directly as well.
   */
  public void setOpponentFactionId(Long opponentFactionId) {
    if (!Objects.equals(opponentFactionId, this.opponentFactionId)) {
      this.opponentFactionId = opponentFactionId;
      this.opponentCasterId = null;
      this.opponentArmyList = null;
    }
  }

  public void setOpponentKillPoints(Integer opponentKillPoints) {
    this.opponentKillPoints = opponentKillPoints;
  }

  public void setArmySize(Integer armySize) {
    this.armySize = armySize;
  }

  public void setResult(Integer result) {
    this.result = result;
  }

  public void setScenario(Scenario scenario) {
    this.scenario = scenario;
  }

  public ArmyList getArmyList() {
    return this.armyList;
  }

  public Integer getArmyPoints() {
    return this.armyPoints;
  }

  public Long getCasterId() {
    return this.casterId;
  }

  public String getComment() {
    return this.comment;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public Integer getControlPoints() {
    return this.controlPoints;
  }

  public Date getDate() {
    return this.date;
  }

  public Event getEvent() {
    return this.event;
  }

  public Long getFactionId() {
    return this.factionId;
  }

  public Long getBattleId() {
    return this.battleId;
  }

  public Integer getInitiative() {
    return this.initiative;
  }

  public Integer getKillPoints() {
    return this.killPoints;
  }

  public Player getOpponent() {
    return this.opponent;
  }

  public ArmyList getOpponentArmyList() {
    return this.opponentArmyList;
  }

  public Integer getOpponentArmyPoints() {
    return this.opponentArmyPoints;
  }

  public Long getOpponentCasterId() {
    return this.opponentCasterId;
  }

  public Integer getOpponentControlPoints() {
    return this.opponentControlPoints;
  }

  public Long getOpponentFactionId() {
    return this.opponentFactionId;
  }

  public Integer getOpponentKillPoints() {
    return this.opponentKillPoints;
  }

  public Integer getArmySize() {
    return this.armySize;
  }

  public Integer getResult() {
    return this.result;
  }

  public Scenario getScenario() {
    return this.scenario;
  }

  /**
   * Assigns the list without any cascade or check; a later setCasterId or setFactionId with a
   * different id will clear it again.
   */
  public void setArmyList(ArmyList armyList) {
    this.armyList = armyList;
  }

  public void setArmyPoints(Integer armyPoints) {
    this.armyPoints = armyPoints;
  }

  /**
   * The army list is cleared only when the caster really changes, so passing the current caster
   * again keeps the chosen list.
   */
  public void setCasterId(Long casterId) {
    if (!Objects.equals(casterId, this.casterId)) {
      this.casterId = casterId;
      this.armyList = null;
    }
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public void setControlPoints(Integer controlPoints) {
    this.controlPoints = controlPoints;
  }

  /**
   * The flags in i are passed on to every nested writeParcelable call.
   */
  @Override
  public void writeToParcel(Parcel parcel, int i) {
    if (battleId == null)
      parcel.writeLong(-1L);
    else
      parcel.writeLong(battleId);
    if (factionId == null)
      parcel.writeLong(-1L);
    else
      parcel.writeLong(factionId);
    if (casterId == null)
      parcel.writeLong(-1L);
    else
      parcel.writeLong(casterId);
    if (opponentFactionId == null)
      parcel.writeLong(-1L);
    else
      parcel.writeLong(opponentFactionId);
    if (opponentCasterId == null)
      parcel.writeLong(-1L);
    else
      parcel.writeLong(opponentCasterId);
    // armySize, result and the point fields are written as 4-byte ints, while the ids and the date
    // use 8-byte longs.
    if (armySize == null)
      parcel.writeInt(-1);
    else
      parcel.writeInt(armySize);
    // The date is stored as milliseconds since the epoch.
    if (date == null)
      parcel.writeLong(-1L);
    else
      parcel.writeLong(date.getTime());
    if (result == null)
      parcel.writeInt(-1);
    else
      parcel.writeInt(result);
    // The opponent and scenario go between result and controlPoints, and the constructor must read
    // them at that same point.
    parcel.writeParcelable(opponent, i);
    parcel.writeParcelable(scenario, i);
    if (controlPoints == null)
      parcel.writeInt(-1);
    else
      parcel.writeInt(controlPoints);
    if (armyPoints == null)
      parcel.writeInt(-1);
    else
      parcel.writeInt(armyPoints);
    if (killPoints == null)
      parcel.writeInt(-1);
    else
      parcel.writeInt(killPoints);
    parcel.writeParcelable(armyList, i);
    if (opponentControlPoints == null)
      parcel.writeInt(-1);
    else
      parcel.writeInt(opponentControlPoints);
    if (opponentArmyPoints == null)
      parcel.writeInt(-1);
    else
      parcel.writeInt(opponentArmyPoints);
    if (opponentKillPoints == null)
      parcel.writeInt(-1);
    else
      parcel.writeInt(opponentKillPoints);
    parcel.writeParcelable(opponentArmyList, i);
    parcel.writeString(comment);
    parcel.writeParcelable(event, i);
    // Initiative is the last value written. A new field placed here leaves every earlier position
    // unchanged, but the constructor still has to read it at its end.
    if (initiative == null)
      parcel.writeInt(-1);
    else
      parcel.writeInt(initiative);
  }
}
