package com.solderex.entities.market;

import java.io.Serializable;

/**
 * Kind of a market product, told apart by id; the constants hold the ids the server uses.
 */
public class ProductType implements Serializable {

    /**
     * ProductType defines no equals, so compare types by id, not by reference to these constants.
     */
    public static final ProductType CARDS = new ProductType(1);
    public static final ProductType CREDITS = new ProductType(2);
    public static final ProductType GOLD = new ProductType(3);
    public static final ProductType WHIPCARDS = new ProductType(4);
    public static final ProductType PREMIUM = new ProductType(5);

    public long id;

    public ProductType(long id) {
        this.id = id;
    }
}
