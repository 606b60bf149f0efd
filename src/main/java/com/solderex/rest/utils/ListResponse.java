/*
 * One page of entities: page number, page size, total and the data array.
 */
package com.solderex.rest.utils;

import com.solderex.entities.Entity;

public class ListResponse<T extends Entity> {
    public Integer page;
    public Integer pageSize;
    public Integer total;
    public T[] data;
}
