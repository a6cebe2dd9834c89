/*
 * Sends one order report (amount, currency, order ID, optional line items and a referrer) to the
 * API. The referrer is read from Storage when the command is built, and execute runs the parent's
 * execute before the API call. key builds an identity string from all of these values.
 */
package com.rallelio.sdk.internal.commands;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallelio.sdk.LineItem;
import com.rallelio.sdk.internal.api.ButtonApi;
import com.rallelio.sdk.internal.core.Storage;

import java.util.List;
import java.util.Locale;

public class ReportOrderCommand extends AuthenticatedCommand<Void> {

    /**
     * Annotated as non-negative and passed to the API unchanged.
     */
    private int mAmount;

    private String mReferrer;

    private String mOrderId;

    private String mCurrency;

    @Nullable
    private final List<LineItem> mLineItems;

    public ReportOrderCommand(@NonNull final ButtonApi api,
                              @NonNull final Storage storage,
                              @IntRange(from = 0) final int amount,
                              @NonNull final String currency,
                              @NonNull final String orderId,
                              @Nullable List<LineItem> lineItems) {
        super(api, storage);
        mAmount = amount;
        // Read once here, so later changes to storage do not affect this command.
        mReferrer = storage.getReferrer();
        mOrderId = orderId;
        mCurrency = currency;
        // May be null and is passed to the API as is.
        mLineItems = lineItems;
    }

    @Override
    public Void execute() throws Exception {
        // If the parent's execute throws, the order is not reported.
        super.execute();
        mApi.reportOrder(mAmount, mReferrer, mCurrency, mOrderId, mLineItems);
        return null;
    }

    public int getAmount() {
        return mAmount;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getReferrer() {
        return mReferrer;
    }

    /**
     * With referrer "r", order "o1", currency "USD", amount 500 and no line items, this yields
     * "order:r-o1-USD-500 null". Locale.US keeps the digits of %d in ASCII.
     */
    @Override
    public String key() {
        // The key combines referrer, order ID, currency, amount and line items.
        return String.format(Locale.US, "order:%s-%s-%s-%d %s", mReferrer, mOrderId, mCurrency, mAmount, mLineItems);
    }
}
