/*
 * Wraps a single int that is written to an Android Parcel and read back from it; the constructor
 * is private, so instances are made only through CREATOR.
 */
package com.pelnorex.rccRed.rc_object;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageObjParcelable implements Parcelable {
    private int mData;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mData);
    }

    public static final Parcelable.Creator<MessageObjParcelable> CREATOR
            = new Parcelable.Creator<MessageObjParcelable>() {
        public MessageObjParcelable createFromParcel(Parcel in) {
            return new MessageObjParcelable(in);
        }

        public MessageObjParcelable[] newArray(int size) {
            return new MessageObjParcelable[size];
        }
    };

    /**
     * Must read fields in the same order writeToParcel wrote them.
     */
    private MessageObjParcelable(Parcel in) {
        mData = in.readInt();
    }
}
