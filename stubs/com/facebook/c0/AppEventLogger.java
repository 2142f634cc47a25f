package com.facebook.c0;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

/**
 * Stand-in for Facebook's app event logger, under the short name the code spells: it records each
 * event, a purchase as "fb_mobile_purchase" with its amount and currency.
 */
public class AppEventLogger {
    /**
     * Shared by every logger and never cleared; the real logger sends events on to Facebook
     * instead of keeping them.
     */
    public static final ArrayList<Event> events = new ArrayList<>();

    public static AppEventLogger createLogger(Context context) {
        return new AppEventLogger();
    }

    public void logEvent(String name) {
        logEvent(name, null);
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Event(name, params, null, null));
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle params) {
        events.add(new Event("fb_mobile_purchase", params, amount, currency));
    }

    public static class Event {
        public final String name;
        public final Bundle params;
        public final BigDecimal amount;
        public final Currency currency;

        Event(String name, Bundle params, BigDecimal amount, Currency currency) {
            this.name = name;
            this.params = params;
            this.amount = amount;
            this.currency = currency;
        }
    }
}
