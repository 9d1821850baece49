// Stand-in for the offer-wall SDK's OfferManager (an ad service, not rebuilt here). There is no offer server:
// getOfferList hands the notifier what was put into the public lists, or fails with `failure` when it is set.
// It never makes up money: only a caller's own code adds a transaction.
package com.seventeenbullets.offerwall;

import android.content.Context;

import java.util.ArrayList;

public class OfferManager {
	public static final ArrayList<OfferObj> offers = new ArrayList<OfferObj>();
	public static final ArrayList<TransactionObj> transactions = new ArrayList<TransactionObj>();
	public static String failure;

	private static OfferManager instance;

	public static void prepare(Context context, String appKey, String secretKey, boolean debug) {
		instance = new OfferManager();
	}

	public static OfferManager getOfferManagerInstance() {
		return instance;
	}

	public void getOfferList(OfferListNotifier notifier) {
		if (failure != null) {
			notifier.getOfferListResponseFailed(failure);
		} else {
			notifier.getOfferListResponse(new ArrayList<OfferObj>(offers), new ArrayList<TransactionObj>(transactions));
		}
	}
}
