/*
 * Holds a list of MainImageModel entries in adv_list, reachable both as a public field and through
 * its getter and setter.
 */
package com.telvolio.yysfc.model;

import java.io.Serializable;
import java.util.List;

public class MainImageListModel implements Serializable {

    public List<MainImageModel> adv_list;

    public List<MainImageModel> getAdv_list() {
        return adv_list;
    }

    public void setAdv_list(List<MainImageModel> adv_list) {
        this.adv_list = adv_list;
    }
}
