/*
 * Base activity that registers each screen with AppManager, warns when the network is down, and
 * reads the login key and punch value from Util's key-value store. checkVersion posts to the
 * update endpoint and compares the server's version with the installed one. If the server's is
 * newer and no download service is running, promptUpdate shows a dialog whose confirm button
 * starts DownloadIntentService. backLogin resets the shared ConfigValue models and stored keys.
 */
package com.telvolio.yysfc.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.telvolio.yysfc.config.ConfigValue;
import com.telvolio.yysfc.http.VolleyRequest;
import com.telvolio.yysfc.model.LocaleListModel;
import com.telvolio.yysfc.model.UserInfor;
import com.telvolio.yysfc.updata.DownloadIntentService;
import com.telvolio.yysfc.util.AppManager;
import com.telvolio.yysfc.util.NetUtil;
import com.telvolio.yysfc.util.ServiceUtils;
import com.telvolio.yysfc.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so one Gson instance is shared by every subclass.
     */
    public static Gson gson = new Gson();
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        context = this;
        // Offline only produces a toast; creation continues and the returned boolean is ignored
        // here.
        checkNet();
    }

    /**
     * Login state comes solely from the stored "userKey" value: any non-empty key counts as logged
     * in.
     */
    protected boolean getIsLogin() {
        return !TextUtils.isEmpty(getKey());
    }

    public String getKey() {
        return Util.getKeyValue(context, "userKey");
    }

    /**
     * 获取打点的值
     * @return
     */
    public String getPunch() {
        return Util.getKeyValue(context, "PUNCH");
    }

    /**
     * Replaces the static models with new empty objects, resets "PUNCH" to "0" and clears
     * "userKey", which makes getIsLogin return false.
     */
    public void backLogin() {
        ConfigValue.userModel = new UserInfor();
        ConfigValue.localeModel = new LocaleListModel();
        Util.setKeyValue(context,"PUNCH","0");//退出了账号应该回复初始状态0
        Util.setKeyValue(context, "userKey", "");
    }

    public boolean checkNet() {
        boolean available = NetUtil.isNetworkAvailable(this);
        if (!available) {
            Util.showToast(this, "当前网络不可用！");
            return false;
        }
        return true;
    }

    protected <T extends View> T findView(@IdRes int id) {
        return findViewById(id);
    }


    protected void checkVersion() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("type", "1");
        StringRequest request = new StringRequest(Request.Method.POST, ConfigValue.UPDATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            // Expects a JSON body with a "datas" object; an "error" key inside it
                            // stops the check with no prompt.
                            JSONObject dataJ = new JSONObject(response).getJSONObject("datas");
                            if (!dataJ.has("error")) {
                                // Both versions are parsed as floats and compared numerically: a
                                // server "1.3" against an installed "1.2" gives 1.3 > 1.2 and
                                // leads to the prompt.
                                float versionNameServer = Float.parseFloat(dataJ.getString("v_code"));
                                float versionName = Float.parseFloat(Util.getAppVersion(BaseActivity.this));
                                if (versionNameServer > versionName) {
                                    //有新版本
                                    if (!ServiceUtils.isMyServiceRunning(BaseActivity.this, DownloadIntentService.class)) {
                                        promptUpdate( dataJ.getString("app_path"));
                                    }
                                }
                            }
                        } catch ( JSONException e) {
                            // A malformed body is only logged; the user sees nothing.
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
            // Network failures are ignored, so a failed check is silent.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        VolleyRequest.addRequest(request);
    }

    private void promptUpdate(final String apkUrl) {
        new AlertDialog.Builder(this)
                .setTitle("更新提示")
                .setMessage("有新版本啦!")
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The download starts only for a non-empty URL ending in ".apk" and is
                        // saved as "sixcardriver.apk"; any other URL just closes the dialog.
                        if (!TextUtils.isEmpty(apkUrl) && apkUrl.endsWith(".apk")) {
                            DownloadIntentService.startActionDownload(BaseActivity.this,apkUrl,"sixcardriver.apk");
                        }

                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).create().show();
    }


}
