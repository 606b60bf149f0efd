package com.solderex.entities.market;

import com.solderex.entities.Entity;

import java.io.Serializable;

/**
 * A market product with its type and the currency it is paid in; the id is the product's id.
 */
public class ProductInfo extends Entity {

    public Product product;
    public ProductType productType;
    public Currency currency;

    @Override
    public Long getId() {
        // product must be set before getId is called, because the id comes only from it.
        return product.id;
    }

    /**
     * Serializable, like Currency, so these parts can be put in a Bundle or Intent.
     */
    public static class Product implements Serializable {
        public Long id;
        public String name;
        public String description;
        public double price;
        public String sku;
        /**
         * Set locally from the store's SKU details, like marketPrice.
         */
        public String skuType;
        /**
         * Store-formatted price; null until the SKU details arrive.
         */
        public String marketPrice;
    }

    /**
     * isReal means the product is paid with real money through the store.
     */
    public static class Currency implements Serializable {
        public boolean isReal;
        public String name;
    }
}
