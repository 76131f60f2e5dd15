/*
 * Holds a string and an int count that can be sent in a Parcel, written as fields 2 and 3 after
 * the field 1 version; the zzaw creator reads the same ids back.
 */
package com.google.android.gms.internal.auth;

import Z0.a_2;
import Z0.c_2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.t_2;

public final class zzav extends a_2 {

    public static final Parcelable.Creator<zzav> CREATOR = new zzaw();
    final int zza;
    public final String zzb;
    public final int zzc;

    zzav(int versionCode, String value, int count) {
        // zza is always 1, so that is the version written as field 1.
        zza = 1;
        zzb = (String) t_2.l(value);
        zzc = count;
    }

    public zzav(String value, int count) {
        this(1, value, count);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Field ids 1 to 3 here must match the cases in zzaw, or values end up in the wrong
        // fields.
        int objectHeaderPosition = c_2.a(dest);
        c_2.u(dest, 1, zza);
        c_2.E(dest, 2, zzb, false);
        c_2.u(dest, 3, zzc);
        c_2.b(dest, objectHeaderPosition);
    }
}
