// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// RongCloud's Parcel helper: each value is written behind a 1/0 flag so that null comes back as null.
package io.rong.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelUtils {
    private static final int EXIST = 1;
    private static final int NON_EXIST = 0;

    public static void writeToParcel(Parcel out, String value) {
        if (value != null) { out.writeInt(EXIST); out.writeString(value); } else { out.writeInt(NON_EXIST); }
    }

    public static void writeToParcel(Parcel out, Long value) {
        if (value != null) { out.writeInt(EXIST); out.writeLong(value); } else { out.writeInt(NON_EXIST); }
    }

    public static void writeToParcel(Parcel out, Integer value) {
        if (value != null) { out.writeInt(EXIST); out.writeInt(value); } else { out.writeInt(NON_EXIST); }
    }

    public static void writeToParcel(Parcel out, Double value) {
        if (value != null) { out.writeInt(EXIST); out.writeDouble(value); } else { out.writeInt(NON_EXIST); }
    }

    public static void writeToParcel(Parcel out, Boolean value) {
        if (value != null) { out.writeInt(EXIST); out.writeInt(value ? 1 : 0); } else { out.writeInt(NON_EXIST); }
    }

    public static <T extends Parcelable> void writeToParcel(Parcel out, T model) {
        if (model != null) { out.writeInt(EXIST); out.writeParcelable(model, 0); } else { out.writeInt(NON_EXIST); }
    }

    public static String readFromParcel(Parcel in) {
        return in.readInt() == EXIST ? in.readString() : null;
    }

    public static Integer readIntFromParcel(Parcel in) {
        return in.readInt() == EXIST ? in.readInt() : null;
    }

    public static Long readLongFromParcel(Parcel in) {
        return in.readInt() == EXIST ? in.readLong() : null;
    }

    public static Double readDoubleFromParcel(Parcel in) {
        return in.readInt() == EXIST ? in.readDouble() : null;
    }

    public static <T extends Parcelable> T readFromParcel(Parcel in, Class<T> cls) {
        return in.readInt() == EXIST ? in.<T>readParcelable(cls.getClassLoader()) : null;
    }
}
