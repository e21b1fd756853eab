package com.evnetia.android.cmis.client;

import com.evnetia.android.cmis.client.config.ClientConfig;
import com.faba5.android.utils.config.mobile.model.OrderSettings;

import java.util.List;

/**
 * Settings the app reads: service properties, the stored sort order and the current folio.
 */
public class ClientSettings {

    private final CmisApplication app;

    public ClientSettings(CmisApplication app) {
        this.app = app;
    }

    public int getInt(String key, int defaultValue) {
        return app.getServiceProperties().getIntProperty(key, defaultValue);
    }

    /**
     * The stored sort order, else the first order item of the session's configuration, else null.
     */
    public OrderSettings.OrderItem getDefaultOrderItem() {
        OrderSettings.OrderItem item = app.getPreferences().getOrderByDefinition();
        ClientConfig config = app.getClientConfig();
        if (item == null && config != null && config.getAppConfiguration() != null) {
            List<OrderSettings.OrderItem> items = config.getAppConfiguration().getOrderItems();
            if (items != null && !items.isEmpty()) {
                item = items.get(0);
            }
        }
        return item;
    }

    public String getCurrentFolio() {
        return app.getPreferences().getString("preference_current_folio", null);
    }
}
