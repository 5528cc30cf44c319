/*
 * Lists order messages loaded from the server with the session key that BaseActivity supplies.
 * Every onResume and every pull-to-refresh calls getList, which posts the request. A successful
 * JSON array replaces or extends allList, the same list object the adapter displays. Tapping an
 * item whose order_state is 10 opens OrderActivity for that order, and the adapter calls back
 * getCall to dial a number. The back area finishes this screen through AppManager and opens
 * MainActivity.
 */
package com.telvolio.yysfc.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.telvolio.yysfc.MainActivity;
import com.telvolio.yysfc.R;
import com.telvolio.yysfc.adapter.MessageAdapter;
import com.telvolio.yysfc.base.BaseActivity;
import com.telvolio.yysfc.base.MyListView;
import com.telvolio.yysfc.base.TitleView;
import com.telvolio.yysfc.http.StringRequestByPost;
import com.telvolio.yysfc.http.VolleyRequest;
import com.telvolio.yysfc.model.OutPutParamer;
import com.telvolio.yysfc.model.ReturnMessageModel;
import com.telvolio.yysfc.util.AppManager;
import com.telvolio.yysfc.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageActivity extends BaseActivity implements
        View.OnClickListener, MessageAdapter.CallPhone, AdapterView.OnItemClickListener {
    private Context context;
    LinearLayout back;
    // 下拉刷新
    private MyListView mListView;
    private MessageAdapter adapter;
    // 联网
    private StringRequestByPost request = null;
    /**
     * The adapter holds this exact list object, so it must be changed in place with clear and
     * addAll. Assigning a new list here would leave the adapter showing stale rows.
     */
    private ArrayList<ReturnMessageModel> allList = new ArrayList<>();
    /**
     * When true, the next successful load clears allList before adding rows. Only onResume and
     * refresh set it, and only ever to true, so each successful load replaces the contents.
     */
    private boolean isClear = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity_view);
        context = this;
        initView();
    }

    private void initView() {
        TitleView title = findViewById(R.id.title);
        title.setTitleText("短信");
        title.setTitleLeftText("返回");
        title.setTitleLeftImg(R.mipmap.title_back);
        back = findViewById(R.id.title_left_ll);
        back.setOnClickListener(this);

        mListView = findViewById(R.id.listview);
        adapter = new MessageAdapter(context, allList);
        mListView.setOnRefreshListener(refreshListener);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        adapter.setCall(this);
    }

    /**
     * 获取数据
     */
    private void getList() {
        // Both callbacks dismiss this dialog, on network error and on any server response alike.
        Util.showLoadingDialog(context, "正在获取数据···");
        HashMap<String, String> map = new HashMap<>();
        map.put("key", getKey());
        request = new StringRequestByPost("http://203.0.113.1/mobile/index.php?act=member_buy&op=order_list", map,
                new StringRequestByPost.OnHaveResultListener() {
                    @Override
                    public void onNetError(VolleyError error) {
                        Util.dismissLoadingDialog();
                        Util.showToast(context, "网络异常");
                    }

                    @Override
                    public void onGetOutPutParames(OutPutParamer out) {
                        Util.dismissLoadingDialog();
                        // A response with no datas payload gets a generic failure toast and leaves
                        // the list untouched.
                        if (out.getDatas() == null) {
                            Util.showToast(context, "获取数据失败");
                        } else {
                            if (out.getE().equals("")) {
                                String json = out.getDatas();
                                if (json.contains("error")) {
                                    // The server's login-required error sends the user to the
                                    // login screen. Any other error text is shown as a toast.
                                    if (Util.error(json).equals("请登陆")) {
                                        Util.showMyToast(context, "账号登录超时请重新登录");
                                        Util.toIntent(context, UserLogin.class);
                                    } else {
                                        Util.showToast(context, Util.error(json));
                                    }
                                } else {
                                    // 处理数据
                                    ArrayList<ReturnMessageModel> list = gson.fromJson(json, new TypeToken<List<ReturnMessageModel>>() {
                                    }.getType());
                                    if (isClear) {
                                        allList.clear();
                                    }
                                    show(list);
                                }
                            } else {
                                Util.showToast(context, out.getE());
                            }
                        }
                    }
                });
        VolleyRequest.addRequest(request);
    }

    /**
     * 显示数据
     */
    private void show(ArrayList<ReturnMessageModel> list) {
        // This stops the refresh indicator once data has arrived. The notify call makes the list
        // redraw from the updated allList.
        mListView.onRefreshComplete();
        allList.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        // Reloading on each resume refreshes the list after returning from an order. isClear makes
        // this reload replace the rows rather than append to them.
        isClear = true;
        getList();
        // The request is asynchronous, so this resets the indicator before any response. show
        // resets it again once data arrives.
        mListView.onRefreshComplete();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // No id check is needed because the title back area is the only view registered with this
        // listener.
        AppManager.getAppManager().finishActivity();
        Util.toIntent(context, MainActivity.class);
    }

    @Override
    public void getCall(String num) {
        // This action string is Intent.ACTION_CALL, which places the call directly instead of
        // opening the dialer. It needs the CALL_PHONE permission.
        Intent intent = new Intent("android.intent.action.CALL",
                Uri.parse("tel:" + num));
        startActivity(intent);
    }

    private MyListView.OnRefreshListener refreshListener = new MyListView.OnRefreshListener() {

        public void onRefresh() {
            isClear = true;
            getList();
            mListView.onRefreshComplete();

        }

    };

    /**
     * 进入订单详细
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row is fetched through the list view's adapter using the clicked position, not from
        // allList directly.
        ReturnMessageModel itemData = (ReturnMessageModel) mListView
                .getAdapter().getItem(position);
        // Items in any other order_state are ignored on tap.
        if (itemData != null && itemData.getOrder_state() == 10) {
            Intent intent = new Intent(context, OrderActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("from", 2);
            // isRingTone is passed as false here. The lock-screen path does not set it at all.
            extras.putBoolean("isRingTone", false);
            extras.putString("order_id", itemData.getOrder_id());
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }

}
