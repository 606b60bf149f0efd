package com.solderex.entities.market;

/**
 * A sticker-style market tile (whip cards and premium); id is the product id used for its image.
 */
public class MarketSticker {

    public Long id;
    public String text;
    public double price;
    public ProductInfo product;

    /**
     * No field is checked. product is kept as passed.
     */
    public MarketSticker(Long id, String text, double price, ProductInfo product) {
        this.id = id;
        this.text = text;
        this.price = price;
        this.product = product;
    }
}
