/*
 * Maps server error codes to string resource ids for user-facing messages. Each constant pairs a
 * code fragment with a resource. getErrorMessage scans the constants in declaration order and
 * returns the first whose fragment occurs anywhere in the given text, so a whole error body can be
 * passed in. Text that matches nothing gives errorUnknown. Several constants share one resource,
 * such as the two guarantor send errors.
 */
package com.solderex.rest.utils;

import com.solderex.R;

public enum ApiError {

    GUARANTOR_CANNOT_SEND("app.guarantor.request.errors.taskId.cannot_send", R.string.guarantor_cannotSend),
    GUARANTOR_REQUEST_EXISTS("app.guarantor.request.errors.taskId.request_exists", R.string.guarantor_cannotSend),
    MARKET_NO_CREDITS("app.guarantorship.balance.error.no_credits", R.string.market_noMoney),
    MARKET_NO_BALANCE("app.market.order.create.errors.productId.no_balance", R.string.market_noMoney),
    PREMIUM_PROJECT_TOO_MUCH("app.project.errors.name.too_much_projects", R.string.premium_projectError),
    PROFILE_NICK_EXISTS("app.auth.profile.errors.nick.exists", R.string.profile_error_nickExists),
    REQUEST_NO_CARDS("app.guarantor.request.errors.taskId.no_cards", R.string.request_no_cards),
    REQUEST_TOO_MANY_GUARANORSHIPS("app.guarantor.request.errors.guarantorId.cannot_accept", R.string.request_tooManyGuarantorships),
    REQUEST_NOT_AVAILABLE("app.guarantor.request.errors.taskId.not_available", R.string.request_notAvailable),
    REQUEST_HAS_GUARANTORSHIP("app.guarantor.request.errors.taskId.has_guarantorship", R.string.request_hasGuarantorship),
    REQUEST_CANNOT_SEND("app.guarantor.request.errors.cannot_send", R.string.request_cannotSend),

    REQUEST_TOO_MANY_ACTIVE_TASKS("app.guarantor.request.errors.guarantorId.cannot_have_guarantorship", R.string.request_tooManyActiveTasks),
    /**
     * Shares its code with REQUEST_NOT_AVAILABLE above. A lookup by code text stops at that
     * earlier constant, so the order of these two decides which message is shown.
     */
    REQUEST_TASK_NOT_PUBLIC("app.guarantor.request.errors.taskId.not_available", R.string.request_taskNotPublic),
    REQUEST_CANNOT_HAVE_GUARANTORS("app.guarantor.request.errors.taskId.cannot_have_guarantors", R.string.guarantor_cannotSendNoGuarantee),

    WHIP_TEXT_TOO_LONG("app.guarantor.whip.errors.errorCode.too_long", R.string.whip_textToLong),
    WHIP_CARD_NOT_EXISTS("app.guarantor.whip.errors.cardId.not_exists", R.string.whip_cardNotExists),
    WHIP_CARD_PREMIUM("app.guarantor.whip.errors.errorCode.card_premium", R.string.whip_cardPremium),
    WHIP_NOT_EXIST("app.guarantor.whip.errors.errorCode.not_exists", R.string.whip_notExists),
    WHIP_WRONG_TIME("app.guarantor.whip.errors.message.wrong_time", R.string.whip_notTime),
    WHIP_WRONG_FREQUENCY("app.guarantor.whip.errors.message.wrong_frequency", R.string.whip_wrongFreq),
    WHIP_DONE("app.guarantor.whip.errors.message.whip_done", R.string.whip_done),

    ORDER_BEGIN_PRODUCT_NOT_EXIST("app.market.order.create.errors.productId.not_exists", R.string.market_order_productNotExists),
    ORDER_COMPLETE_NOT_VALIDATED("app.market.order.complete.errors.orderId.not_validated", R.string.market_order_orderNotValidated),
    ORDER_COMPLETE_NOT_EXIST("app.market.order.complete.errors.orderId.not_exists", R.string.market_order_orderNotExists),
    ORDER_COMPLETE_ALREADY_EXIST("app.market.order.complete.errors.orderId.already_exists", R.string.market_order_orderAlreadyExist),

    PREMIUM_LIMIT_REQUESTS("app.guarantor.request.errors.taskId.limit_reached", R.string.premium_requestsError),
    PREMIUM_LIMIT_PUBLIC_TASKS("app.task.errors.public.too_much_public", R.string.premium_publicTasksError),

    ;

    /**
     * A string resource id, resolved by the caller against its own resources.
     */
    private int errorMessage;
    private String errorCode;

    ApiError(String errorCode, int errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Linear scan; the first match wins. Example: a body containing
     * "app.market.order.create.errors.productId.no_balance" matches MARKET_NO_BALANCE and returns
     * market_noMoney. A null or unmatched code returns errorUnknown.
     */
    public static int getErrorMessage(String code) {
        for (ApiError apiError : ApiError.values()) {
            if (apiError.is(code)) {
                return apiError.errorMessage;
            }
        }
        return R.string.errorUnknown;
    }

    /**
     * Substring test, false for null. A code embedded in JSON or longer text still matches.
     */
    public boolean is(String errorCode) {
        return errorCode != null && errorCode.contains(this.errorCode);
    }
}
