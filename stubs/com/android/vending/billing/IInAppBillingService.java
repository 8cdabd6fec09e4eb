/*
 * Stand-in for Google Play's in-app billing service (the Play Store is a host program that is not
 * here). Stub is the service side: it answers unpaid. It owns nothing, and every buy request is
 * refused with RESPONSE_CODE 3 (billing unavailable). Only a test's own call to addPurchase makes
 * it report a purchase.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        static final int BILLING_RESPONSE_RESULT_OK = 0;
        static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

        private final ArrayList<String> ownedSkus = new ArrayList<>();
        private final ArrayList<String> purchaseData = new ArrayList<>();

        /** The binder a client got from bindService, as the service. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            return (IInAppBillingService) binder;
        }

        /** For tests only: records that this user bought sku. */
        public void addPurchase(String sku) {
            ownedSkus.add(sku);
            purchaseData.add("{\"productId\":\"" + sku + "\",\"purchaseState\":0}");
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                                   String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return bundle;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
