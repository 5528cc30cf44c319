/*
 * Global constants and mutable static state: the server base URL, the version-check endpoint built
 * from it, list loading-state codes, and shared user, locale and image models that any code can
 * read or replace.
 */
package com.telvolio.yysfc.config;

import com.telvolio.yysfc.model.LocaleListModel;
import com.telvolio.yysfc.model.MainImageModel;
import com.telvolio.yysfc.model.UserInfor;

import java.util.ArrayList;

public class ConfigValue {

    public static final String HTTP_URL = "http://203.0.113.10/";

    public static final int LISTVIEW_DATA_MORE = 1;
    public static final int LISTVIEW_DATA_LOADING = 2;
    public static final int LISTVIEW_DATA_FULL = 3;

    public static UserInfor userModel = new UserInfor();
    public static LocaleListModel localeModel = new LocaleListModel();
    public static ArrayList<MainImageModel> imgList = new ArrayList<>();
    public static final String UPDATA = HTTP_URL + "mobile/index.php?act=index&op=checkversion";

    // service id at the tracking service
    public static final long TRACK_SERVICE_ID = 0L;
    public static Integer first = 1;

    /**
     * These instance accessors work on the static field, so every instance reads and writes the
     * same shared user model.
     */
    public UserInfor getUserInfor() {
        return userModel;
    }

    public void setUserInfor(UserInfor userModel) {
        ConfigValue.userModel = userModel;
    }


}
