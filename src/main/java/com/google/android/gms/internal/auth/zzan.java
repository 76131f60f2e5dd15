/*
 * Gives a callback implementation in which each of the seven methods that zzas dispatches to
 * throws UnsupportedOperationException. As a result, any transaction code from 1 to 7 that reaches
 * an instance fails, and subclasses must override the methods they expect to receive.
 */
package com.google.android.gms.internal.auth;

import O0.a_2;
import O0.b_2;
import O0.i_2;

import com.google.android.gms.common.api.Status;

public class zzan extends zzas {

    @Override
    public void zzb(byte[] bytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzc(a_2 message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzd(Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zze() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void zzf(Status status, i_2 accountList) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void zzg(Status status, b_2 data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void zzh(Status status) {
        throw new UnsupportedOperationException();
    }
}
