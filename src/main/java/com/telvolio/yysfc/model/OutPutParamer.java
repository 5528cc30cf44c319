/*
 * Holds one parsed response; code can be set but has no getter here, so callers read only datas
 * and the error text e.
 */
package com.telvolio.yysfc.model;

/**
 * 接口返回: code, datas, 以及解析错误信息 e (空串表示成功)
 */
public class OutPutParamer {

    private String code;
    private String datas;
    private String e;

    public void setCode(String code) {
        this.code = code;
    }

    public String getDatas() {
        return datas;
    }

    public void setDatas(String datas) {
        this.datas = datas;
    }

    public String getE() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
    }
}
