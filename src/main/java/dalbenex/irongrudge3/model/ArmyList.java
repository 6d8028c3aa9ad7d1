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

    private final Long id;
    private String code;
    private String name;
    private Long ownerId;

    public ArmyList(long id) {
        this.id = id;
    }

    /**
     * Reads in the exact order writeToParcel writes: ownerId, id, code, name. Changing one side
     * without the other shifts every later field. An ownerId of -1 stands for none.
     */
    private ArmyList(Parcel parcel) {
        long owner = parcel.readLong();
        if (owner != -1L) ownerId = owner;
        id = parcel.readLong();
        code = parcel.readString();
        name = parcel.readString();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Valid only with a non-empty code and an id; name and ownerId are not checked.
     */
    public boolean isValid() {
        return code != null && !code.equals("") && id != null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        if (ownerId == null)
            parcel.writeLong(-1L);
        else
            parcel.writeLong(ownerId);
        parcel.writeLong(id);
        parcel.writeString(code);
        parcel.writeString(name);
    }
}
