// Stand-in for the Tapjoy SDK's TapjoyNotifier (outside code, served by no registry).
package com.tapjoy;

public interface TapjoyNotifier
{
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
