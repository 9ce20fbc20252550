// Stand-in for the Tapjoy SDK's TJCVirtualGoods (outside code, served by no registry): only the
// focus listener that MyTapjoy implements.
package com.tapjoy;

public class TJCVirtualGoods
{
	public interface FocusListener
	{
		void onFocusLost();

		void onFocusGain();
	}
}
