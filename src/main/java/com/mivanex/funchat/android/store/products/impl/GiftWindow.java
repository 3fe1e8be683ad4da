/*
 * Holds a gift product and a recipient and, on send, confirms the gift purchase for that recipient
 * through mPurchaseOrder. Both a recipient-list message and viewDidLoad call updateRecipientLabel.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.people.Recipient;
import com.mivanex.funchat.android.store.PurchaseOrder;
import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.MessageIDs;

public class GiftWindow {
	private Product mGift;
	private Recipient mRecipient;
	private PurchaseOrder mPurchaseOrder;

	public GiftWindow(final Product inGift, final Recipient inRecipient) {

		mGift = inGift;
		mRecipient = inRecipient;
	}
	
	protected void doChooseRecipientAction()
	{
	}
	
	protected void doSendAction()
	{
		// Sending does nothing while no recipient is set.
		if (mRecipient != null)
			mPurchaseOrder.confirmGiftPurchase(mRecipient);
	}
	protected void doBackAction()
	{
	}
	
	public void updateRecipientLabel()
	{
	}


	public void listenToMessage(int inMessage, Object inSource, Object inObject) {
		// Only NEW_RECIPIENT_LIST_MSG is handled; every other message is ignored.
		switch (inMessage) {
		// recipient selected
		case MessageIDs.NEW_RECIPIENT_LIST_MSG:
			updateRecipientLabel();
			break;

		}
	}

	public void viewDidLoad() {
		updateRecipientLabel();
	}
}
