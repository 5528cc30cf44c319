/*
 * Bundles a flag with an order id in one object whose public fields callers read and set directly.
 */
package com.telvolio.yysfc.eventbus;

public class NewOrderEvent {

   public boolean hasNewOrder;
   public String order_id;

    public NewOrderEvent(){}

    public NewOrderEvent(boolean hasNewOrder, String order_id) {
        this.hasNewOrder = hasNewOrder;
        this.order_id = order_id;
    }
}
