/*
 * Bundles a guarantorship with its guarantor, executor, public task and request, plus a nullable
 * whipsDone count. Its id handling comes from the IdEntity parent.
 */
package com.solderex.rest.guarantor;

import com.solderex.entities.Executor;
import com.solderex.entities.Guarantor;
import com.solderex.entities.Guarantorship;
import com.solderex.entities.IdEntity;
import com.solderex.entities.PublicTask;
import com.solderex.entities.Request;

public class GuarantorshipResponse extends IdEntity {
    public Guarantorship guarantorship;
    public Guarantor guarantor;
    public Executor executor;
    public PublicTask task;
    public Request request;
    public Integer whipsDone;
}
