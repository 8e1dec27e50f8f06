package com.darsh.multipleimageselect.c;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stands in for the picked-image item of com.darsh.multipleimageselect (its models.Image), under the
 * obfuscated name its callers use: field c is the image file's path.
 */
public class b_2 implements Parcelable {
    public String c;

    public b_2(String path) {
        c = path;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(c);
    }

    public static final Creator<b_2> CREATOR = new Creator<b_2>() {
        public b_2 createFromParcel(Parcel in) {
            return new b_2(in.readString());
        }

        public b_2[] newArray(int size) {
            return new b_2[size];
        }
    };
}
