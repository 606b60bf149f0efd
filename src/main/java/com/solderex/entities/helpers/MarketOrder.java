package com.solderex.entities.helpers;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solderex.entities.GeneratedIdEntity;

/**
 * A paid store order kept until the server confirms it; sent becomes true once confirmed.
 */
@DatabaseTable
public class MarketOrder extends GeneratedIdEntity {

    /**
     * The order's id on the server. id is the generated local key.
     */
    @DatabaseField
    public long orderId;

    /**
     * Purchase token from the store.
     */
    @DatabaseField
    public String token;

    /**
     * False when the row is first stored.
     */
    @DatabaseField
    public boolean sent;

    @Override
    public String toString() {
        return "MarketOrder{id=" + id + ", orderId=" + orderId + ", token=" + token + ", sent=" + sent + "}";
    }
}
