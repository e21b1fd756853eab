// Stand-in for the faba5 Android utils library's OrderSettings: the members this app calls.
package com.faba5.android.utils.config.mobile.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The mobile app configuration stored per server URL (the key).
 */
public class OrderSettings {
    private final String key;
    private String platform = "android";
    private String type = "default";
    private int[] loginMethods = {1, 2};
    private List<OrderItem> orderItems = new ArrayList<>();
    private OrderItem orderByDefinition;
    private boolean apmEnabled = true;
    private String apmBaseUrl;

    private OrderSettings(String key) {
        this.key = key;
    }

    /** A new configuration offers the CMIS properties that every repository can sort by. */
    public static OrderSettings create(String key) {
        OrderSettings s = new OrderSettings(key);
        s.orderItems.add(new OrderItem("cmis:name", "Name", true, false));
        s.orderItems.add(new OrderItem("cmis:lastModificationDate", "Modified", false, false));
        s.orderItems.add(new OrderItem("cmis:contentStreamLength", "Size", false, false));
        return s;
    }

    /** Fields missing from json keep the defaults of create (stored order items replace the default ones); null json gives create(key). */
    public static OrderSettings fromJson(String key, JSONObject json) {
        OrderSettings s = create(key);
        if (json == null) {
            return s;
        }
        s.platform = optString(json, "platform", s.platform);
        s.type = optString(json, "type", s.type);
        JSONArray methods = json.optJSONArray("loginMethods");
        if (methods != null) {
            s.loginMethods = new int[methods.length()];
            for (int i = 0; i < methods.length(); i++) {
                s.loginMethods[i] = methods.optInt(i);
            }
        }
        JSONArray items = json.optJSONArray("orderItems");
        if (items != null) {
            s.orderItems.clear();
            for (int i = 0; i < items.length(); i++) {
                OrderItem item = OrderItem.fromJson(items.optJSONObject(i));
                if (item != null) {
                    s.orderItems.add(item);
                }
            }
        }
        s.orderByDefinition = OrderItem.fromJson(json.optJSONObject("orderBy"));
        s.apmEnabled = json.optBoolean("apmEnabled", true);
        s.apmBaseUrl = optString(json, "apmBaseUrl", null);
        return s;
    }

    /** The key is not part of the JSON. Null on JSONException. */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("platform", platform);
            json.put("type", type);
            if (loginMethods != null) {
                JSONArray methods = new JSONArray();
                for (int m : loginMethods) {
                    methods.put(m);
                }
                json.put("loginMethods", methods);
            }
            JSONArray items = new JSONArray();
            for (OrderItem item : orderItems) {
                items.put(OrderItem.toJson(item));
            }
            json.put("orderItems", items);
            json.put("orderBy", OrderItem.toJson(orderByDefinition));
            json.put("apmEnabled", apmEnabled);
            json.put("apmBaseUrl", apmBaseUrl);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String optString(JSONObject json, String name, String fallback) {
        return json.has(name) && !json.isNull(name) ? json.optString(name) : fallback;
    }

    public String getKey() {
        return key;
    }

    public String getPlatform() {
        return platform;
    }

    public String getType() {
        return type;
    }

    public int[] getLoginMethods() {
        return loginMethods;
    }

    public List<OrderItem> getOrderItems() {
        return orderItems;
    }

    public OrderItem getOrderByDefinition() {
        return orderByDefinition;
    }

    public void setOrderByDefinition(OrderItem orderByDefinition) {
        this.orderByDefinition = orderByDefinition;
    }

    public boolean isApmEnabled() {
        return apmEnabled;
    }

    public String getApmBaseUrl() {
        return apmBaseUrl;
    }

    /** One sort option: a property (e.g. "cmis:name") with its direction. */
    public static class OrderItem {
        private final String property;
        private final String label;
        private final boolean ascending;
        private final boolean fixed;

        public OrderItem(String property, String label, boolean ascending, boolean fixed) {
            this.property = property;
            this.label = label;
            this.ascending = ascending;
            this.fixed = fixed;
        }

        public String getLabel() {
            return label;
        }

        public boolean isAscending() {
            return ascending;
        }

        public boolean isDescending() {
            return !ascending;
        }

        /** A fixed item's direction cannot be changed. */
        public boolean isOrderFixed() {
            return fixed;
        }

        /** Same property, whatever the direction. */
        public boolean matches(OrderItem other) {
            return other != null && Objects.equals(property, other.property);
        }

        public static JSONObject toJson(OrderItem item) throws JSONException {
            if (item == null) {
                return null;
            }
            JSONObject json = new JSONObject();
            json.put("property", item.property);
            json.put("label", item.label);
            json.put("ascending", item.ascending);
            json.put("fixed", item.fixed);
            return json;
        }

        public static OrderItem fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            return new OrderItem(optString(json, "property", null), optString(json, "label", null),
                    json.optBoolean("ascending", true), json.optBoolean("fixed", false));
        }

        public static OrderItem reverse(OrderItem item) {
            return item == null ? null : new OrderItem(item.property, item.label, !item.ascending, item.fixed);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof OrderItem)) {
                return false;
            }
            OrderItem other = (OrderItem) o;
            return ascending == other.ascending && fixed == other.fixed
                    && Objects.equals(property, other.property) && Objects.equals(label, other.label);
        }

        @Override
        public int hashCode() {
            return Objects.hash(property, label, ascending, fixed);
        }
    }
}
