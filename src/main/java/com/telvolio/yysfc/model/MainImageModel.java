/*
 * Read-only banner entry with an image address and a link address; it is Serializable, so it can
 * travel as an Intent extra.
 */
package com.telvolio.yysfc.model;

import java.io.Serializable;

/**
 * 首页banner图
 */
public class MainImageModel implements Serializable {

    private String image;
    private String link_url;

    public String getImage() {
        return image;
    }

    public String getLink_url() {
        return link_url;
    }
}
