/*
 * Shows the splash layout and, after a fixed 2900 ms delay, opens MainActivity and closes itself.
 * During that wait it requests the image list from the server, but only when the shared static
 * ConfigValue.imgList is null or empty. The delay timer and the request run independently, so the
 * hand-off happens at 2900 ms whether or not the response has arrived. A successful response
 * stores its adv_list entries in ConfigValue.imgList for other screens to read.
 */
package com.telvolio.yysfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.telvolio.yysfc.base.BaseActivity;
import com.telvolio.yysfc.config.ConfigValue;
import com.telvolio.yysfc.http.StringRequestByPost;
import com.telvolio.yysfc.http.VolleyRequest;
import com.telvolio.yysfc.model.MainImageListModel;
import com.telvolio.yysfc.model.OutPutParamer;
import com.telvolio.yysfc.util.Util;

import java.util.ArrayList;

public class Splash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Once ConfigValue.imgList holds at least one image, later launches in the same process
        // reuse it and skip the network call.
        if (ConfigValue.imgList == null || ConfigValue.imgList.size() < 1) {
            getImage();
        }

        // The timer does not wait for getImage, so ConfigValue.imgList may still be null or empty
        // when MainActivity starts.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent mainIntent = new Intent(Splash.this, MainActivity.class);
                startActivity(mainIntent);
                // Finishing removes the splash from the back stack, so pressing back in
                // MainActivity does not return here.
                finish();
            }
        }, 2900);

    }

    private void getImage() {
        // A null parameter map sends no POST fields.
        StringRequestByPost request = new StringRequestByPost("http://203.0.113.1/mobile/index.php?act=index&op=index", null,
                new StringRequestByPost.OnHaveResultListener() {
                    @Override
                    public void onNetError(VolleyError error) {

                    }

                    @Override
                    public void onGetOutPutParames(OutPutParamer out) {
                        if (out == null) {
                            Util.showToast(Splash.this, "获取数据失败");
                        } else {
                            // An empty E string marks success; any other value is a server message
                            // and is shown as a toast below.
                            if (out.getE().equals("")) {
                                String json = out.getDatas();
                                // A payload containing the text "error" anywhere is treated as a
                                // failure and is ignored silently.
                                if (!json.contains("error")) {
                                    MainImageListModel list = BaseActivity.gson.fromJson(json, new TypeToken<MainImageListModel>() {
                                    }.getType());
                                    // A fresh list replaces the old one, so repeated responses
                                    // never add duplicate images.
                                    ConfigValue.imgList = new ArrayList<>();
                                    ConfigValue.imgList.addAll(list.getAdv_list());
                                }
                            } else {
                                Util.showToast(Splash.this, out.getE());
                            }
                        }
                    }
                });
        VolleyRequest.addRequest(request);
    }

}
