// Stand-in for the Tapjoy Connect SDK's TapjoyNotifier (the answer to getTapPoints).
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);
	void getUpdatePointsFailed(String error);
}
