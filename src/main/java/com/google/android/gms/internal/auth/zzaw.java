/*
 * Rebuilds a zzav from a Parcel by looping over tagged fields until the end position returned by
 * b_2.M. Field 1 gives the version, field 2 the string and field 3 the count, while other ids go
 * to b_2.L.
 */
package com.google.android.gms.internal.auth;

import Z0.b_2;

import android.os.Parcel;
import android.os.Parcelable;

public final class zzaw implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
        int endOfStruct = b_2.M(source);
        int version = 0;
        String value = null;
        // A parcel without field 3 yields a count of 0, and one without field 2 yields a null
        // string.
        int count = 0;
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
                    count = b_2.F(source, header);
                    break;
                default:
                    b_2.L(source, header);
                    break;
            }
        }
        // Runs after the loop with the same end position, before the object is built.
        b_2.u(source, endOfStruct);
        return new zzav(version, value, count);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzav[size];
    }
}
