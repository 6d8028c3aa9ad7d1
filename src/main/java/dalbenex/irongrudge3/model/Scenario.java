/*
 * Holds a scenario's id and name and passes them through an Android Parcel: the id is written as a
 * long and then the name as a string, and the private constructor reads them back in that same
 * order.
 */
package dalbenex.irongrudge3.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Scenario implements Parcelable {
    public static final Creator<Scenario> CREATOR = new Creator<Scenario>() {
        @Override
        public Scenario createFromParcel(Parcel parcel) {
            return new Scenario(parcel);
        }

        @Override
        public Scenario[] newArray(int i) {
            return new Scenario[i];
        }
    };

    private Long id;
    private String name;

    public Scenario() {}

    /**
     * The id is read back as written, with no -1 marker for null as Battle uses.
     */
    private Scenario(Parcel parcel) {
        id = parcel.readLong();
        name = parcel.readString();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * True only when the name is non-null and not empty; a name of blanks counts as present.
     */
    public boolean hasName() {
        return name != null && !name.equals("");
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
    }
}
