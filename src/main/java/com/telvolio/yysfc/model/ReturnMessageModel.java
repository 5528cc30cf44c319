/*
 * Read-only order message entry. Every field except the integer order_state is kept as a string,
 * so distance, fee and add_time must be converted before any arithmetic or date formatting, and a
 * missing value stays null.
 */
package com.telvolio.yysfc.model;

/**
 * 订单消息列表项
 */
public class ReturnMessageModel {

    private String order_id;
    // 10 为待接单
    private int order_state;
    private String distance;
    private String fee;
    private String true_name;
    private String member_phone;
    private String add_time;
    private String place;

    public String getOrder_id() {
        return order_id;
    }

    public int getOrder_state() {
        return order_state;
    }

    public String getDistance() {
        return distance;
    }

    public String getFee() {
        return fee;
    }

    public String getTrue_name() {
        return true_name;
    }

    public String getMember_phone() {
        return member_phone;
    }

    public String getAdd_time() {
        return add_time;
    }

    public String getPlace() {
        return place;
    }
}
