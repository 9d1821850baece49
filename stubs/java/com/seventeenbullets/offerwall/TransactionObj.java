// Stand-in for the offer-wall SDK's money transaction (the SDK is not served here).
package com.seventeenbullets.offerwall;

public class TransactionObj {
	public String transactionId;
	public String gameId;
	public int money;
}
