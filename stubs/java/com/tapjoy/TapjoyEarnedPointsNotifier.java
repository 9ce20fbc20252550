// Stand-in for the Tapjoy SDK's TapjoyEarnedPointsNotifier (outside code, served by no registry).
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier
{
	void earnedTapPoints(int amount);
}
