/*
 * Adds two host-filled dictionaries and an enabled switch that each concrete provider must
 * implement; setVersion may be overridden but does nothing here.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.util.Dictionary;

/**
 * Base of the providers that take plain events and screens. The custom screen and user properties
 * are the host's to fill; providers keep them out of event parameters.
 */
public abstract class SimpleAnalytics extends KGAnalyticsContext {
    /**
     * Created once per provider and returned as is, so the host fills them in place.
     */
    private final Dictionary customScreenProperties = new Dictionary();
    private final Dictionary customUserProperties = new Dictionary();

    public Dictionary customScreenProperties() {
        return customScreenProperties;
    }

    public Dictionary customUserProperties() {
        return customUserProperties;
    }

    public abstract void setEnabled(boolean enabled);

    public void setVersion(String version) {
    }
}
