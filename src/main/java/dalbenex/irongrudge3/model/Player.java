package dalbenex.irongrudge3.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Parcelable opponent with an id, a display name and the path of a portrait image.
 */
public class Player implements Parcelable {
    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel parcel) {
            return new Player(parcel);
        }

        @Override
        public Player[] newArray(int i) {
            return new Player[i];
        }
    };

    private Long id;
    private String name;
    private String imagePath;

    public Player() {}

    /**
     * Reads id, name then image path, matching the order in writeToParcel.
     */
    private Player(Parcel parcel) {
        id = parcel.readLong();
        name = parcel.readString();
        imagePath = parcel.readString();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * False for a null or empty name.
     */
    public boolean hasName() {
        return name != null && !name.equals("");
    }

    /**
     * Deletes the portrait file at the stored path, if there is one; the path itself is kept.
     */
    public void deleteImage() {
        if (imagePath != null) {
            new File(imagePath).delete();
        }
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(imagePath);
    }
}
