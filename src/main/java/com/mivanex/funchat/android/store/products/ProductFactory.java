/*
 * Turns store XML into Product objects. createCatalogue walks the product tags under a products
 * tag, builds each one through createProduct and stores it in an ID-keyed Hashtable.
 * createInventory then walks a nested tag tree, looking up each leaf's id in that table to fill a
 * ProductInventory tree, so the catalogue must be built first. createProduct picks the subclass
 * from the kind string, also registers photos with MyPhotoes when its instance exists, and passes
 * the catalogue on to packs.
 */
package com.mivanex.funchat.android.store.products;

import com.mivanex.funchat.android.store.products.impl.Animation;
import com.mivanex.funchat.android.store.products.impl.Audio;
import com.mivanex.funchat.android.store.products.impl.Avatar;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.store.products.impl.Coins;
import com.mivanex.funchat.android.store.products.impl.Music;
import com.mivanex.funchat.android.store.products.impl.Offer;
import com.mivanex.funchat.android.store.products.impl.Photo;
import com.mivanex.funchat.android.store.products.impl.PhotoFX;
import com.mivanex.funchat.android.store.products.impl.ProductPack;
import com.mivanex.funchat.android.store.products.impl.Video;
import com.mivanex.funchat.android.store.products.impl.VoiceFX;
import com.mivanex.funchat.android.store.products.impl.WebProduct;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.windows.photo.MyPhotoes;

import java.util.ArrayList;
import java.util.Hashtable;

public class ProductFactory {
	private static final String		TAG					= "ProductFactory";
	/**
	 * Kind value that means the real kind is in the tag's type attribute; createProduct calls
	 * itself again with that value.
	 */
	public static final String		ATTACHMENT_CATEGORY	= "attachment";

	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	public static Hashtable createCatalogue(final XMLTag inTag)
	{
		XMLTag products = inTag.findFirstTagByName("products", false);
		// The assert runs only when assertions are enabled; otherwise a missing products tag fails
		// with a NullPointerException on the next line.
		assert products != null;

		ArrayList<XMLTag> listOfProductsTag = products.getTagsByName("product", false);
		// Raw table keyed by product ID string with Product values, sized to the number of product
		// tags.
		final Hashtable Catalogue = new Hashtable(listOfProductsTag.size());

		for(XMLTag xml : listOfProductsTag)
		{
			// A pack built here sees only the entries added for earlier tags, so tag order decides
			// which products it can find.
			Product product = createProduct(xml.getAttribute("kind"), xml, Catalogue);

			// Tags of an unknown kind yield null and are dropped; a later tag with a repeated ID
			// replaces the earlier entry.
			if(product != null && product.mID != null)
			{
				if(product.mKind.equals(Avatar.AVATAR_PRODUCT) || product.mKind.equals(Bubble.BUBBLE_PRODUCT) || product.mKind.equals(Photo.PHOTO_PRODUCT))
				{
				}

				Catalogue.put(product.mID, product);
			}
		}

		return Catalogue;
	}

	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	public static ProductInventory createInventory(final XMLTag inTag, final Hashtable inCatalogue)
	{
		// Each child tag is either a nested products tag, which becomes a child inventory built by
		// recursion, or a leaf whose id attribute is looked up in the catalogue. IDs that are not
		// in the catalogue are skipped.
		final int total = inTag.numChildren();
		final ProductInventory list = new ProductInventory(inTag.getAttribute("kind"), inTag.getAttribute("name"), inTag.getAttribute("desc"),
				inTag.getAttribute("image"), total);
		String productID;
		Product product;

		for(int i = 0; i < total; i++)
		{
			XMLTag xml = inTag.getChildAtIndex(i);

			/** Need to go down one more level */
			if(xml.getName().equals("products"))
			{
				ProductList productList = createInventory(xml, inCatalogue);
				list.addProductList(productList);
			}
			else
			{
				productID = xml.getAttribute("id");
				product = (Product) inCatalogue.get(productID);

				if(product != null)
				{
					// ProductInventory.addProduct sends the product to the front of the first
					// child list of the same kind added so far, so a products tag placed after a
					// leaf of its kind does not receive that leaf.
					list.addProduct(product);

					if(product.mKind.equals(Photo.PHOTO_PRODUCT))
					{
						final Photo photo = (Photo) product;
					}
				}
			}
		}
		return list;
	}

	/**
	 * Entry point that needs no catalogue, so a pack created this way receives null.
	 */
	public static Product createProduct(final XMLTag inTag)
	{
		String kind = inTag.getAttribute("kind");
		return createProduct(kind, inTag, null);
	}

	@SuppressWarnings("rawtypes")
	public static Product createProduct(final String inKind, final XMLTag inTag, final Hashtable inCatalogue)
	{
		Product product = null;

		if(inKind.equals(Photo.PHOTO_PRODUCT))
		{
			Photo photo = new Photo(inTag);
			// If MyPhotoes has no instance yet, the photo is still built and returned but not
			// registered.
			if(MyPhotoes.getInstance() != null)
				MyPhotoes.getInstance().addPhoto(photo);

			product = photo;
		}
		else if(inKind.equals(Avatar.AVATAR_PRODUCT))
		{
			product = new Avatar(inTag);

		}
		else if(inKind.equals(Bubble.BUBBLE_PRODUCT))
		{
			product = new Bubble(inTag);

		}
		else if(inKind.equals(PhotoFX.PHOTOFX_PRODUCT))
		{
			product = new PhotoFX(inTag);

		}
		else if(inKind.equals("voicefx"))
		{
			product = new VoiceFX(inTag);

		}
		else if(inKind.equals(Music.MUSIC_PRODUCT))
		{
			product = new Music(inTag);
		}
		else if(inKind.equals(Audio.AUDIO_PRODUCT))
		{
			product = new Audio(inTag);
		}
		else if(inKind.equals("video"))
		{
			product = new Video(inTag);

		}
		else if(inKind.equals(Animation.ANIMATION_PRODUCT))
		{
			product = new Animation(inTag);

		}
		else if(inKind.equals("web"))
		{
			product = new WebProduct(inTag);

		}
		else if(inKind.equals(Coins.COIN_PRODUCT))
		{
			product = new Coins(inTag);

		}
		else if(inKind.equals(Offer.OFFER_PRODUCT))
		{
			product = new Offer(inTag);

		}
		else if(inKind.equals("pack"))
		{
			product = new ProductPack(inTag, inCatalogue);

		}
		else if(inKind.equals(ATTACHMENT_CATEGORY))
		{
			// The same tag is passed on with the type attribute as the kind; for example kind
			// "attachment" with type "photo" builds a Photo.
			String type = inTag.getAttribute("type");
			product = ProductFactory.createProduct(type, inTag, inCatalogue);
		}

		return product;
	}
}
