package com.solderex.entities.market;

/**
 * A card-style market tile; color is a colour resource for the card background.
 */
public class MarketCard {

    public Long id;
    public String text;
    public double creditsPrice;
    /**
     * A resource id, not a colour value, so it must be resolved before painting.
     */
    public int color;
    public ProductInfo product;

    public MarketCard(Long id, String text, double creditsPrice, int color, ProductInfo product) {
        this.id = id;
        this.text = text;
        this.creditsPrice = creditsPrice;
        this.color = color;
        this.product = product;
    }
}
