// Stand-in for the faba5 Android utils library's BaseObject: the members this app calls.
package com.faba5.android.utils.cmis.model;

import com.faba5.android.utils.config.mobile.model.OrderSettings;

/** A CMIS object; may carry its own sort order. */
public class BaseObject {
    private OrderSettings.OrderItem orderItem;

    public OrderSettings.OrderItem getOrderItem() {
        return orderItem;
    }

    public void setOrderItem(OrderSettings.OrderItem orderItem) {
        this.orderItem = orderItem;
    }
}
