/*
 * Handles billing-client results against the shared repository: code 0 resets the retry count and
 * clears a matching pending state, codes -1, 2 and 6 retry the connection, code 3 sets the pending
 * state, and any other code stores an error state built from the result. handleResult returns true
 * only for code 0.
 */
package com.DorvaNia.rShopping;

import com.android.billingclient.api.BillingClientStateListener;

abstract class BillingRetryHandler implements BillingClientStateListener {
    /**
     * Counts reconnect attempts since the last success; only result code 0 in handleResult resets
     * it.
     */
    private int retryCount = 0;
    @Override
    public void onBillingServiceDisconnected() {
    }

    private void notifyFailure(SubscriptionBilling sRepository) {
        if (sRepository == null)
            sRepository = ShopWithApplication.getRepository();
        sRepository.setState(sRepository.createPendingState());
    }

    private void retryConnect() {
        //retry an error
        EventLog.getInstance().append2("Connection retries= " + retryCount);
        SubscriptionBilling sRepository = ShopWithApplication.getRepository();
        // Pre-increment: calls one to four reconnect, the fifth sets the pending state once, and
        // later calls do nothing until a success resets the counter.
        if (++retryCount <= 4) {
            sRepository.getBillingClient().startConnection(this);
        } else if (retryCount == 5)
            notifyFailure(sRepository);
    }

    boolean handleResult(com.android.billingclient.api.BillingResult result) {
        boolean retCode = false;
        int errResult = result.getResponseCode();

        SubscriptionBilling sRepository = ShopWithApplication.getRepository();
        switch (errResult) {
            case 0:
                retryCount = 0;
                sRepository.clearStateIfMatches(sRepository.createPendingState());
                retCode = true;
                break;
            case -1:
            case 2:
            case 6:
                retryConnect();
                break;
            case 3:
                notifyFailure(sRepository);
                break;
            default:
                sRepository.setState(sRepository.createErrorState(result));

        }
        return retCode;
    }
}
