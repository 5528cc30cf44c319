/*
 * Holds one order as sixteen string fields with getters and setters, and lets it pass between
 * Android components as a Parcelable. writeToParcel writes the fields in a fixed order, and the
 * Parcel constructor reads them back in exactly that order. CREATOR calls that constructor when
 * Android rebuilds an order. The three constants are the state codes that their comments tie to
 * waiting, ended and running orders.
 */
package com.telvolio.yysfc.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderModel implements Parcelable {


    //订单等待司机
    public static final String DEFAULT_STATE = "10";
    //订单结束
    public static final String END_STATE = "20";
    //订单被司机接单并执行中
    public static final String RUNNING_STATE = "30";
    /**
     * Every field keeps the text it was given, with no check or conversion, and stays null until
     * it is set.
     */
    private String order_state;
    private String order_id;
    private String state_desc;
    private String member_id;
    private String evaluation_state;
    private String member_phone;
    private String true_name;
    private String payment_name;
    private String name;
    private String sj_id;
    private String driver_id;
    private String add_time;
    private String place;
    private String member_name;
    private String member_sex;
    private String mobile;

    public String getOrder_state() {
        return order_state;
    }

    public void setOrder_state(String order_state) {
        this.order_state = order_state;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getState_desc() {
        return state_desc;
    }

    public void setState_desc(String state_desc) {
        this.state_desc = state_desc;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getEvaluation_state() {
        return evaluation_state;
    }

    public void setEvaluation_state(String evaluation_state) {
        this.evaluation_state = evaluation_state;
    }

    public String getMember_phone() {
        return member_phone;
    }

    public void setMember_phone(String member_phone) {
        this.member_phone = member_phone;
    }

    public String getTrue_name() {
        return true_name;
    }

    public void setTrue_name(String true_name) {
        this.true_name = true_name;
    }

    public String getPayment_name() {
        return payment_name;
    }

    public void setPayment_name(String payment_name) {
        this.payment_name = payment_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSj_id() {
        return sj_id;
    }

    public void setSj_id(String sj_id) {
        this.sj_id = sj_id;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(String driver_id) {
        this.driver_id = driver_id;
    }

    public String getAdd_time() {
        return add_time;
    }

    public void setAdd_time(String add_time) {
        this.add_time = add_time;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getMember_name() {
        return member_name;
    }

    public void setMember_name(String member_name) {
        this.member_name = member_name;
    }

    public String getMember_sex() {
        return member_sex;
    }

    public void setMember_sex(String member_sex) {
        this.member_sex = member_sex;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }


    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors, since only strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel layout. Adding, removing or reordering a field needs the
        // same change in the Parcel constructor, or every later value is read into the wrong
        // field.
        dest.writeString(this.order_state);
        dest.writeString(this.order_id);
        dest.writeString(this.state_desc);
        dest.writeString(this.member_id);
        dest.writeString(this.evaluation_state);
        dest.writeString(this.member_phone);
        dest.writeString(this.true_name);
        dest.writeString(this.payment_name);
        dest.writeString(this.name);
        dest.writeString(this.sj_id);
        dest.writeString(this.driver_id);
        dest.writeString(this.add_time);
        dest.writeString(this.place);
        dest.writeString(this.member_name);
        dest.writeString(this.member_sex);
        dest.writeString(this.mobile);
    }

    /**
     * Leaves every field null, so an order can be built with the setters.
     */
    public OrderModel() {
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them. A null written by writeString
     * comes back as null.
     */
    protected OrderModel(Parcel in) {
        this.order_state = in.readString();
        this.order_id = in.readString();
        this.state_desc = in.readString();
        this.member_id = in.readString();
        this.evaluation_state = in.readString();
        this.member_phone = in.readString();
        this.true_name = in.readString();
        this.payment_name = in.readString();
        this.name = in.readString();
        this.sj_id = in.readString();
        this.driver_id = in.readString();
        this.add_time = in.readString();
        this.place = in.readString();
        this.member_name = in.readString();
        this.member_sex = in.readString();
        this.mobile = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild orders, and arrays of orders, from a Parcel. newArray
     * returns an array of nulls of the requested size.
     */
    public static final Creator<OrderModel> CREATOR = new Creator<OrderModel>() {
        @Override
        public OrderModel createFromParcel(Parcel source) {
            return new OrderModel(source);
        }

        @Override
        public OrderModel[] newArray(int size) {
            return new OrderModel[size];
        }
    };
}
