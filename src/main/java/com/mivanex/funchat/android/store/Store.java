/*
 * Builds a store from an XML tag. The "inventory" child becomes a ProductInventory through
 * ProductFactory, using the supplied catalogue. An optional "promo" child then picks a product
 * from that inventory, together with an image. getPranks returns the "pranks" list, or the whole
 * inventory when there is no such list.
 */
package com.mivanex.funchat.android.store;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.store.products.ProductFactory;
import com.mivanex.funchat.android.store.products.ProductInventory;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.Hashtable;

/**
 * A Store gives access to its Inventory and its current promo.
 */
public class Store {

    public final Hashtable mCatalogue;
    public final ProductInventory mInventory;
    public Promo mPromo;


    public Store(XMLTag inTag, Hashtable inCatalogue) {

        mCatalogue = inCatalogue;

        XMLTag inventoryTag = inTag.findFirstTagByName("inventory", false);

        mInventory = ProductFactory.createInventory(inventoryTag, inCatalogue);

        // Has to run after mInventory is assigned, since readPromo looks the promoted product up
        // there.
        readPromo(inTag.findFirstTagByName("promo", false));
    }


    private void readPromo(XMLTag inTag) {

        if (inTag != null) {
            String productID = inTag.getAttribute("productid");
            Product product = mInventory.findProductByID(productID);

            assert (product != null);

            mPromo = new Promo(product, inTag.getAttribute("image"));
        }
    }


    public ProductList getPranks() {

        ProductList products = mInventory.getProductListByKind("pranks");

        if (products == null) {
            products = mInventory;
        }

        return products;
    }

}
