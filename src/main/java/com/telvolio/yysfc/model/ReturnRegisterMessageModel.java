/*
 * Read-only login result with a key and the member's id, name and phone; it has no setters, so its
 * fields stay null unless they are filled reflectively.
 */
package com.telvolio.yysfc.model;

/**
 * 登录返回
 */
public class ReturnRegisterMessageModel {

    private String key;
    private String member_id;
    private String member_name;
    private String member_phone;

    public String getKey() {
        return key;
    }

    public String getMember_id() {
        return member_id;
    }

    public String getMember_name() {
        return member_name;
    }

    public String getMember_phone() {
        return member_phone;
    }
}
