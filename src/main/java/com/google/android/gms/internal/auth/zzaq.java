/*
 * Holds one string value that can be sent in a Parcel: writeToParcel writes it as field 2 after a
 * field 1 version, and the zzar creator reads those ids back.
 */
package com.google.android.gms.internal.auth;

import Z0.a_2;
import Z0.c_2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.t_2;

public final class zzaq extends a_2 {

    public static final Parcelable.Creator<zzaq> CREATOR = new zzar();
    final int zza;
    public final String zzb;

    zzaq(int versionCode, String value) {
        // zza is fixed at 1, so field 1 written by writeToParcel is always 1.
        zza = 1;
        zzb = (String) t_2.l(value);
    }

    public zzaq(String value) {
        this(1, value);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The position returned by c_2.a is passed to c_2.b after the fields, so each field write
        // has to stay between those two calls.
        int objectHeaderPosition = c_2.a(dest);
        c_2.u(dest, 1, zza);
        c_2.E(dest, 2, zzb, false);
        c_2.b(dest, objectHeaderPosition);
    }
}
