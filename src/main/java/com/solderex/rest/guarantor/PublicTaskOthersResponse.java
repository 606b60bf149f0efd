/*
 * Another user's public task with its executor and the requests sent for it. Every instance
 * reports id -1. hasRequest is false when requests is null or empty.
 */
package com.solderex.rest.guarantor;

import com.solderex.entities.Entity;
import com.solderex.entities.Executor;
import com.solderex.entities.PublicTask;
import com.solderex.entities.Request;

public class PublicTaskOthersResponse extends Entity {
    public Executor executor;
    public PublicTask task;
    public Request[] requests;

    @Override
    public Long getId() {
        return -1L;
    }

    public boolean hasRequest() {
        return requests != null && requests.length > 0;
    }
}
