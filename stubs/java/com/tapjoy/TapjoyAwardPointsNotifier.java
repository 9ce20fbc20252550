// Stand-in for the Tapjoy SDK's TapjoyAwardPointsNotifier (outside code, served by no registry).
package com.tapjoy;

public interface TapjoyAwardPointsNotifier
{
	void getAwardPointsResponse(String currencyName, int pointTotal);

	void getAwardPointsResponseFailed(String error);
}
