/*
 * Pairs a store product with the image URL shown for it; both are fixed at construction.
 */
package com.mivanex.funchat.android.store;

import com.mivanex.funchat.android.store.products.Product;

public class Promo {


    public final Product mProduct;
    public final String mImageURL;


    public Promo(Product inProduct, String inImageURL) {

        mProduct = inProduct;
        mImageURL = inImageURL;

    }

}
