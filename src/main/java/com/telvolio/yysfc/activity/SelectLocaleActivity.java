/*
 * Fetches a list of entries from the server and lets the user choose one by tapping it. onCreate
 * and onResume each call getList, so the first start sends two requests, and each reply replaces
 * list and rebuilds the adapter in show(). A tap calls punch with that row's ts_id. On success,
 * punch stores a "PUNCH" flag, keeps the chosen entry in ConfigValue.localeModel, clears now_id on
 * the rest and closes the screen. Both requests handle replies the same way: null datas, a
 * non-empty getE message, an expired session that logs out and opens UserLogin, or any other
 * server error shown as a toast.
 */
package com.telvolio.yysfc.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.telvolio.yysfc.R;
import com.telvolio.yysfc.adapter.SelectLocaleAdapter;
import com.telvolio.yysfc.base.BaseActivity;
import com.telvolio.yysfc.base.TitleView;
import com.telvolio.yysfc.config.ConfigValue;
import com.telvolio.yysfc.http.StringRequestByPost;
import com.telvolio.yysfc.http.VolleyRequest;
import com.telvolio.yysfc.model.LocaleListModel;
import com.telvolio.yysfc.model.OutPutParamer;
import com.telvolio.yysfc.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectLocaleActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Left area of the title bar. It is the only view given this class as click listener, which is
     * why onClick just finishes.
     */
    LinearLayout back;
    private Context context;
    /**
     * Holds whichever request was built last. getList and punch both overwrite it.
     */
    private StringRequestByPost request = null;
    /**
     * Replaced by the parsed reply in getList. The item listener indexes into it, so it must stay
     * the list the adapter was built from.
     */
    private ArrayList<LocaleListModel> list = new ArrayList<>();
    private SelectLocaleAdapter adapter;
    private ListView localeListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_locale_activity_view);
        context = this;
        initView();
        getList();

    }

    private void initView() {
        TitleView title = findViewById(R.id.title);
        title.setTitleText("我要报站");
        title.setTitleLeftText("返回");
        title.setTitleLeftImg(R.mipmap.title_back);
        back = findViewById(R.id.title_left_ll);
        back.setOnClickListener(this);
        localeListView = findViewById(R.id.listview);

        // This dialog is closed by the getList callbacks. The extra getList call from onResume
        // shows no dialog of its own.
        Util.showLoadingDialog(context, "正在获取数据·····");
    }

    private void getList() {
        HashMap<String, String> map = new HashMap();
        map.put("key", getKey());
        request = new StringRequestByPost("http://203.0.113.10/mobile/index.php?act=member_buy&op=tax", map,
                new StringRequestByPost.OnHaveResultListener() {
                    @Override
                    public void onNetError(VolleyError error) {
                        Util.dismissLoadingDialog();
                        Util.showToast(context, "网络异常");
                    }

                    @Override
                    public void onGetOutPutParames(OutPutParamer out) {
                        Util.dismissLoadingDialog();
                        if (out.getDatas() == null) {
                            Util.showToast(context, "获取数据失败");
                        } else {
                            // An empty getE counts as success. Any other text is shown to the user
                            // as the message.
                            if (out.getE().equals("")) {
                                String json = out.getDatas();
                                // A substring test on the raw JSON, so any payload that contains
                                // the word "error" takes this path.
                                if (json.contains("error")) {
                                    // The exact server text for an expired session triggers a
                                    // logout and opens the login screen. Any other error is shown
                                    // unchanged.
                                    if (Util.error(json).equals("请登陆")) {
                                        Util.showMyToast(context, "账号登录超时请重新登录");
                                        backLogin();                  //退出登录
                                        Util.toIntent(context, UserLogin.class);
                                    } else {
                                        Util.showToast(context, Util.error(json));
                                    }
                                } else {
                                    // A JSON array is parsed into a fresh list that replaces the
                                    // old one, and show() binds a new adapter to it.
                                    list = gson.fromJson(json, new TypeToken<List<LocaleListModel>>() {
                                    }.getType());
                                    show();
                                }
                            } else {
                                Util.showToast(context, out.getE());
                            }
                        }
                    }
                });
        VolleyRequest.addRequest(request);
    }

    private void show() {
        adapter = new SelectLocaleAdapter(context, list);
        localeListView.setAdapter(adapter);
        localeListView.setOnItemClickListener(listener);
    }

    /**
     * Positions map one-to-one onto list, because the adapter is built from that same list.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            punch(list.get(position).getTs_id());
        }
    };

    /**
     * Sends the chosen ts_id with the session key and a fixed version of "1".
     */
    private void punch(final String id) {
        Util.showLoadingDialog(context, "正在提交请求···");
        HashMap<String, String> map = new HashMap();
        map.put("key", getKey());
        map.put("ts_id", id);
        map.put("version", "1");
        request = new StringRequestByPost("http://203.0.113.10/mobile/index.php?act=member_buy&op=tax_alot", map,
                new StringRequestByPost.OnHaveResultListener() {
                    @Override
                    public void onGetOutPutParames(OutPutParamer out) {
                        Util.dismissLoadingDialog();
                        if (out.getDatas() == null) {
                            Util.showToast(context, "获取数据失败");
                        } else {
                            if (out.getE().equals("")) {
                                String json = out.getDatas();
                                if (json.contains("error")){
                                    if (Util.error(json).equals("请登陆")) {
                                        Util.showMyToast(context, "账号登录超时请重新登录");
                                        backLogin();                  //退出登录
                                        Util.toIntent(context, UserLogin.class);
                                    } else {
                                        Util.showToast(context, Util.error(json));
                                    }
                                }else {
                                    Util.setKeyValue(context, "PUNCH", "1");
                                    // Example: with entries A, B and C, tapping B stores B in
                                    // ConfigValue.localeModel and sets now_id to "" on A and C,
                                    // while B's own now_id is left as it was.
                                    for (LocaleListModel l : list) {
                                        if (l.getTs_id().equals(id)) {
                                            ConfigValue.localeModel = l;
                                        } else {
                                            l.setNow_id("");
                                        }
                                    }
                                    // Refreshes the rows just before the screen closes.
                                    adapter.notifyDataSetChanged();
                                    finish();
                                }
                            } else {
                                Util.showToast(context, out.getE());
                            }
                        }
                    }

                    @Override
                    public void onNetError(VolleyError error) {
                        Util.dismissLoadingDialog();
                        Util.showToast(context, "网络异常");
                    }
                });
        VolleyRequest.addRequest(request);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * Runs on every return to this screen, including right after onCreate, so the list is fetched
     * again each time. clear() empties the list the current adapter holds before the new reply
     * replaces it.
     */
    @Override
    protected void onResume() {
        list.clear();
        getList();
        super.onResume();
    }
}
