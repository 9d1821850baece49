// Stand-in for the offer-wall SDK's offer (the SDK is not served here): the fields the plug-in reads.
package com.seventeenbullets.offerwall;

public class OfferObj {
	public String cost;
	public String name;
	public String appURL;
	public String iconURL;
	public String description;
	public int amount;
	public int maxTimesToDisplay;
	public String terms;
	public String buttonText;
	public String windowTitle;
}
