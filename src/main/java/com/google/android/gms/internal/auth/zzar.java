/*
 * Rebuilds a zzaq from a Parcel by reading tagged fields until the end position returned by b_2.M
 * is reached. Field 1 is read as an int and field 2 as the string, and any other id is handed to
 * b_2.L.
 */
package com.google.android.gms.internal.auth;

import Z0.b_2;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzar implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
        int endOfStruct = b_2.M(source);
        String value = null;
        int version = 0;
        // Fields may arrive in any order; a missing field 2 leaves value null when the constructor
        // is called.
        while (source.dataPosition() < endOfStruct) {
            int header = b_2.D(source);
            int fieldId = b_2.v(header);
            switch (fieldId) {
                case 1:
                    version = b_2.F(source, header);
                    break;
                case 2:
                    value = b_2.p(source, header);
                    break;
                default:
                    b_2.L(source, header);
            }
        }
        // Called with the end position once the loop stops, before the object is built.
        b_2.u(source, endOfStruct);
        return new zzaq(version, value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzaq[size];
    }
}
