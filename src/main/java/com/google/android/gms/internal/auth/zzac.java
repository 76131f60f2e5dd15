/*
 * Runs a single call against the remote service: doExecute calls D on the service with the boolean
 * given at construction and then reports success as a zzaj. createFailedResult wraps any failure
 * status in a zzaj as well.
 */
package com.google.android.gms.internal.auth;

import com.google.android.gms.auth.account.g_2;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f_2;
import com.google.android.gms.common.api.internal.d_2;
import com.google.android.gms.common.api.m_2;

final class zzac extends d_2 {

    final boolean zza;

    zzac(zzal client, com.google.android.gms.common.api.a_2 apiClient, f_2 request, boolean remove) {
        super(apiClient, request);
        zza = remove;
    }

    @Override
    protected final void doExecute(com.google.android.gms.common.api.a_2.b_2 client) {
        ((g_2)((zzam)client).getService()).D(zza);
        setResult(new zzaj(Status.f));
    }

    @Override
    protected final m_2 createFailedResult(Status status) {
        return new zzaj(status);
    }

    @Override
    public final void setResult(Object result) {
        // Narrows the argument to m_2 before passing it on, so any other type throws
        // ClassCastException.
        super.setResult((m_2)result);
    }
}
