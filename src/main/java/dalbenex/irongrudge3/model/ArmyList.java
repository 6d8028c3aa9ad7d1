package dalbenex.irongrudge3.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable army list record; the battle screen shows its code as the list's label.
 */
public class ArmyList implements Parcelable {
    public static final Creator<ArmyList> CREATOR = new Creator<ArmyList>() {
        @Override
        public ArmyList createFromParcel(Parcel parcel) {
            return new ArmyList(parcel);
        }

        @Override
        public ArmyList[] newArray(int i) {
            return new ArmyList[i];
        }
    };

    private final Long armyId;
    private String code;
    private String name;
    private Long id;

    public ArmyList(long armyId) {
        this.armyId = armyId;
    }

    /**
     * Reads in the exact order writeToParcel writes: id, armyId, code, name. Changing one side
     * without the other shifts every later field. An id of -1 stands for none.
     */
    private ArmyList(Parcel parcel) {
        long rowId = parcel.readLong();
        if (rowId != -1L) id = rowId;
        armyId = parcel.readLong();
        code = parcel.readString();
        name = parcel.readString();
    }

    public Long getArmyId() {
        return armyId;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Valid only with a non-empty code and an army id; name and id are not checked.
     */
    public boolean isValid() {
        return code != null && !code.equals("") && armyId != null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        if (id == null)
            parcel.writeLong(-1L);
        else
            parcel.writeLong(id);
        parcel.writeLong(armyId);
        parcel.writeString(code);
        parcel.writeString(name);
    }
}
