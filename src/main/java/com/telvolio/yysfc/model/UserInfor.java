/*
 * Mutable user profile, with a getter and setter for each field except key, which can only be set.
 * Every value, sex included, is kept as a plain string, so the caller decides what each one means.
 */
package com.telvolio.yysfc.model;

/**
 * 用户信息
 */
public class UserInfor {

    private String member_name;
    private String key;
    private String member_phone;
    private String avator;
    private String member_sex;
    private String true_name;

    public String getMember_name() {
        return member_name;
    }

    public void setMember_name(String member_name) {
        this.member_name = member_name;
    }

    /**
     * key has no getter, so once it is set it cannot be read back through this class.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getMember_phone() {
        return member_phone;
    }

    public void setMember_phone(String member_phone) {
        this.member_phone = member_phone;
    }

    public String getAvator() {
        return avator;
    }

    public void setAvator(String avator) {
        this.avator = avator;
    }

    public String getMember_sex() {
        return member_sex;
    }

    public void setMember_sex(String member_sex) {
        this.member_sex = member_sex;
    }

    public String getTrue_name() {
        return true_name;
    }

    public void setTrue_name(String true_name) {
        this.true_name = true_name;
    }
}
