/*
 * Rebuilds a zzaz from a Parcel by reading tagged fields until the end position returned by b_2.M.
 * Field 1 gives the version, field 2 the string and field 3 the byte array via b_2.g, while
 * unknown ids are passed to b_2.L.
 */
package com.google.android.gms.internal.auth;

import Z0.b_2;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzba implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
        int endOfStruct = b_2.M(source);
        String value = null;
        int version = 0;
        // If field 2 or 3 is missing from the parcel, the matching local stays null when the
        // constructor is called.
        byte[] data = null;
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
                case 3:
                    data = b_2.g(source, header);
                    break;
                default:
                    b_2.L(source, header);
            }
        }
        // Runs once the loop reaches the end position, before the zzaz is constructed.
        b_2.u(source, endOfStruct);
        return new zzaz(version, value, data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzaz[size];
    }
}
