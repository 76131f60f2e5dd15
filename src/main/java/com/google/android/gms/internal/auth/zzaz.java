/*
 * Holds a string and a byte array that can be sent in a Parcel, written as fields 2 and 3 after a
 * field 1 version; the zzba creator reads the same ids back.
 */
package com.google.android.gms.internal.auth;

import Z0.a_2;
import Z0.c_2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.t_2;

public final class zzaz extends a_2 {

    public static final Parcelable.Creator<zzaz> CREATOR = new zzba();
    final int zza;
    public final String zzb;
    public final byte[] zzc;

    zzaz(int versionCode, String value, byte[] data) {
        // zza is always 1, so field 1 in the output is 1 whatever versionCode is passed.
        zza = 1;
        zzb = (String) t_2.l(value);
        zzc = (byte[]) t_2.l(data);
    }

    public zzaz(String value, byte[] data) {
        this(1, value, data);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Field ids 1 to 3 must stay in step with the cases in zzba, and each write must sit
        // between c_2.a and c_2.b.
        int objectHeaderPosition = c_2.a(dest);
        c_2.u(dest, 1, zza);
        c_2.E(dest, 2, zzb, false);
        c_2.l(dest, 3, zzc, false);
        c_2.b(dest, objectHeaderPosition);
    }
}
