/*
 * Checks ApiError.getErrorMessage, which turns a server error body into a string resource id,
 * across request, whip, market, premium and profile error codes. Each body carries one field with
 * one code. A code with no match gives errorUnknown, and so does a null body.
 */
package com.solderex.rest.utils;

import static org.junit.Assert.assertEquals;

import com.solderex.R;

import org.junit.Test;

public class ApiErrorTest {
    /** An error body as the server sends it. */
    private static int message(String field, String code) {
        // Builds {"errors":{"<field>":["<code>"]}}; nothing is escaped, so field and code must not
        // contain quotes.
        return ApiError.getErrorMessage("{\"errors\":{\"" + field + "\":[\"" + code + "\"]}}");
    }

    @Test
    public void eachCodeFamilyMatchesItsOwnMessageAndTheFirstOfASharedCodeWins() {
        String request = "app.guarantor.request.errors.";
        // "taskId.cannot_send" and a plain "cannot_send" lead to different messages.
        assertEquals(R.string.guarantor_cannotSend, message("taskId", request + "taskId.cannot_send"));
        assertEquals(R.string.request_cannotSend, message("guarantorId", request + "cannot_send"));
        assertEquals(R.string.request_no_cards, message("taskId", request + "taskId.no_cards"));
        assertEquals(R.string.request_tooManyGuarantorships, message("guarantorId", request + "guarantorId.cannot_accept"));
        assertEquals(R.string.request_tooManyActiveTasks, message("guarantorId", request + "guarantorId.cannot_have_guarantorship"));
        // REQUEST_TASK_NOT_PUBLIC has the same code, declared later.
        assertEquals(R.string.request_notAvailable, message("taskId", request + "taskId.not_available"));
        assertEquals(R.string.premium_requestsError, message("taskId", request + "taskId.limit_reached"));

        String whip = "app.guarantor.whip.errors.";
        // The body's field here is "id" while the code's middle part is "errorCode".
        assertEquals(R.string.whip_notExists, message("id", whip + "errorCode.not_exists"));
        assertEquals(R.string.whip_cardNotExists, message("cardId", whip + "cardId.not_exists"));
        assertEquals(R.string.whip_cardPremium, message("cardId", whip + "errorCode.card_premium"));
        assertEquals(R.string.whip_textToLong, message("message", whip + "errorCode.too_long"));
        assertEquals(R.string.whip_done, message("message", whip + "message.whip_done"));

        assertEquals(R.string.market_order_productNotExists, message("productId", "app.market.order.create.errors.productId.not_exists"));
        assertEquals(R.string.market_order_orderNotExists, message("orderId", "app.market.order.complete.errors.orderId.not_exists"));
        assertEquals(R.string.market_noMoney, message("productId", "app.market.order.create.errors.productId.no_balance"));
        assertEquals(R.string.premium_publicTasksError, message("public", "app.task.errors.public.too_much_public"));
        assertEquals(R.string.premium_projectError, message("name", "app.project.errors.name.too_much_projects"));
        assertEquals(R.string.profile_error_nickExists, message("nick", "app.auth.profile.errors.nick.exists"));

        // A code that looks like the others but is not listed still gives errorUnknown.
        assertEquals(R.string.errorUnknown, message("id", "app.guarantor.request.errors.id.wrong_state"));
        // A null body gives errorUnknown rather than an exception.
        assertEquals(R.string.errorUnknown, ApiError.getErrorMessage(null));
    }
}
