/*
 * Receives incoming transactions for the account-transfer callback interface and turns each one
 * into a call on one of the seven zzat methods. For each code, the arguments are read from the
 * Parcel in a fixed order and then passed on.
 */
package com.google.android.gms.internal.auth;

import O0.a_2;
import O0.b_2;
import O0.i_2;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class zzas extends zzb implements zzat {
    public zzas() {
        super("com.google.android.gms.auth.api.accounttransfer.internal.IAccountTransferCallbacks");
    }

    @Override
    protected final boolean zza(int method, Parcel in, Parcel out, int flags) {
        i_2 result;
        Status status;
        switch (method) {
            case 1:
                status = (Status) zzc.zza(in, Status.CREATOR);
                zzc.zzb(in);
                zzh(status);
                break;
            case 2:
                status = (Status) zzc.zza(in, Status.CREATOR);
                result = (i_2) zzc.zza(in, i_2.CREATOR);
                zzc.zzb(in);
                zzf(status, result);
                break;
            case 3:
                status = (Status) zzc.zza(in, Status.CREATOR);
                b_2 result2 = (b_2) zzc.zza(in, b_2.CREATOR);
                zzc.zzb(in);
                zzg(status, result2);
                break;
            case 4:
                zze();
                break;
            case 5:
                status = (Status) zzc.zza(in, Status.CREATOR);
                zzc.zzb(in);
                zzd(status);
                break;
            case 6:
                byte[] bytes = in.createByteArray();
                zzc.zzb(in);
                zzb(bytes);
                break;
            case 7:
                a_2 message = (a_2) zzc.zza(in, a_2.CREATOR);
                zzc.zzb(in);
                zzc(message);
                break;
            default:
                return false;
        }
        return true;
    }
}
