/*
 * Declares the seven callbacks of the account-transfer interface; zzas maps transaction codes 1 to
 * 7 onto these methods and zzan rejects them all.
 */
package com.google.android.gms.internal.auth;

import O0.a_2;
import O0.b_2;
import O0.i_2;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface zzat extends IInterface {
    void zzf(Status status, i_2 accountList);

    void zzb(byte[] bytes);

    void zzh(Status status);

    void zzg(Status status, b_2 data);

    void zzd(Status status);

    void zzc(a_2 message);

    void zze();
}
