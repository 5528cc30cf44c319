/*
 * Site entry filled from server data; only now_id has a setter, so the current-site mark can be
 * changed after parsing.
 */
package com.telvolio.yysfc.model;

/**
 * 站点
 */
public class LocaleListModel {

    private String ts_id;
    private String sitename;
    // 非空表示当前所在站点
    private String now_id;

    public String getTs_id() {
        return ts_id;
    }

    public String getSitename() {
        return sitename;
    }

    public String getNow_id() {
        return now_id;
    }

    public void setNow_id(String now_id) {
        this.now_id = now_id;
    }
}
