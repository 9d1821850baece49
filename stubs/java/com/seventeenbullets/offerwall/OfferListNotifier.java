// Stand-in for the offer-wall SDK's listener interface (the SDK is not served here).
package com.seventeenbullets.offerwall;

import java.util.ArrayList;

public interface OfferListNotifier {
	void getOfferListResponse(ArrayList<OfferObj> offers, ArrayList<TransactionObj> transactions);

	void getOfferListResponseFailed(String reason);
}
