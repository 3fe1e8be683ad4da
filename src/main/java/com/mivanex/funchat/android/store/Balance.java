/*
 * Keeps a total together with its comma-formatted text. Every change goes through setBalance, so
 * both fields always match. Debits stop at zero, credits add, and toString returns the cached text
 * without reformatting it.
 */
package com.mivanex.funchat.android.store;

import com.mivanex.funchat.android.utils.Utils;

/**
 * Balance is a glorified integer that keeps track of a subscriber's FunGold. It gets debited
 * when products are purchased.
 */
public class Balance {

    private static final String TAG = "Balance";

    public int                  mTotal;
    public String               mTotalFormatted;


    public Balance(int inTotal) {

        setBalance(inTotal);

    }


    // ----------------------------------------------------------------------
    // Balance Actions
    // ----------------------------------------------------------------------
    public void debit(int inAmount) {

        // Clamps at zero: a total of 50 debited by 80 becomes 0, not -30, so the value passed to
        // setBalance stays non-negative.
        int balance = Math.max(0, mTotal - inAmount);

        setBalance(balance);

    }


    public void credit(int inAmount) {

        setBalance(mTotal + inAmount);

    }


    public void setBalance(int inTotal) {

        // Java asserts run only when assertions are enabled; otherwise a negative total is stored
        // as given.
        assert (inTotal >= 0);

        mTotal = inTotal;
        mTotalFormatted = Utils.toCommaString(inTotal);

    }


    // ----------------------------------------------------------------------
    // Presentation
    // ----------------------------------------------------------------------
    @Override
    public String toString() {

        return mTotalFormatted;

    }

}
