/*
 * One of the user's own public tasks, with its guarantor and request count.
 */
package com.solderex.rest.guarantor;

import com.solderex.entities.Guarantor;
import com.solderex.entities.PublicTask;

public class PublicTaskMyResponse {
    public PublicTask task;
    public Guarantor guarantor;
    public int requestsCount;
}
