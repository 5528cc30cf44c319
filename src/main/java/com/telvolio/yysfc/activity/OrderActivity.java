/*
 * Shows one order to the driver and carries it from loading through trip start to settlement.
 * onCreate reads the order id from the launching intent and calls loadDetail. That method posts to
 * the order-list endpoint, sends the user to UserLogin under request code 8888 when there is no
 * session, and either fills the views or closes the screen if the order is already running or
 * ended. Tapping start checks GPS, asks for confirmation and starts TraceService. The service's
 * answers arrive as EventBus TraceEvent objects, and the flag kept in mTraceEvent decides what the
 * start button and the back key do next. A flag-1 event posts the receive time through startRun,
 * and the next start tap ends the order through getPricesByDistance.
 */
package com.telvolio.yysfc.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telvolio.yysfc.MainActivity;
import com.telvolio.yysfc.R;
import com.telvolio.yysfc.base.BaseActivity;
import com.telvolio.yysfc.eventbus.TraceEvent;
import com.telvolio.yysfc.http.StringRequestByPost;
import com.telvolio.yysfc.http.VolleyRequest;
import com.telvolio.yysfc.model.OrderModel;
import com.telvolio.yysfc.model.OutPutParamer;
import com.telvolio.yysfc.services.TraceService;
import com.telvolio.yysfc.util.DateUtils;
import com.telvolio.yysfc.util.NetUtil;
import com.telvolio.yysfc.util.RingUtils;
import com.telvolio.yysfc.util.Util;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Value of the "from" extra. When it is 1, back() opens MainActivity before finishing.
     */
    private int mFrom;
    private OrderModel model;
    private TextView mName, mPhone, mTime, mDestination, mDistance, mPrice, mOrderException;
    /**
     * orderId comes from the launching intent and is sent with every request. startTimestamp is
     * set when startRun posts the receive time. endTimestamp is set on the first tap that ends the
     * order and then kept.
     */
    private String orderId, orderExceptionFlag, startTimestamp, endTimestamp;
    private ImageView mOrderState;
    private Button mStart, mExit;
    private Button mCall;
    /**
     * Most recent event from the EventBus, null until the first one arrives. Its flag routes start
     * taps in onClick and back presses in onKeyDown.
     */
    private TraceEvent mTraceEvent;
    /**
     * Settlement block, hidden in the layout until an end_order response is shown.
     */
    private LinearLayout mSettlementLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this screen show over the lock screen, wakes the display and keeps it on while the
        // order is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.order_layout);

        // Registers onEvent before any request or service start, and is undone in onDestroy.
        // Events posted after unregistering are not delivered here.
        EventBus.getDefault().register(this);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras. A missing "from" or "isRingTone" reads as 0 or
        // false.
        mFrom = bundle.getInt("from");
        orderId = bundle.getString("order_id");
        boolean isRingTone = bundle.getBoolean("isRingTone");
        if (isRingTone)
            RingUtils.PlayRingTone(this, RingtoneManager.TYPE_NOTIFICATION);
        mStart = findViewById(R.id.start);
        mStart.setOnClickListener(this);
        mCall = findView(R.id.btnCall);
        mCall.setOnClickListener(this);
        mExit = findViewById(R.id.btnExit);
        mExit.setOnClickListener(this);

        mOrderState = findViewById(R.id.ivOrderState);
        // The views that getPricesByDistance changes are bound here up front, while the order text
        // fields are bound only once the order loads.
        mSettlementLayout = findView(R.id.settlementlayout);

        mDistance = findView(R.id.orderDistance);
        mPrice = findView(R.id.orderPrice);
        loadDetail(orderId);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Request code 8888 is the login screen opened by loadDetail. resultCode is ignored and the
     * session is checked again, so the order reloads after a successful login and the screen
     * leaves otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            //登录
            case 8888:
                if (getIsLogin()) loadDetail(orderId);
                else back();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs only after loadDetail has parsed an order that is neither running nor ended. It fills
     * the order text fields, falls back to placeholder text for an empty name or place, and closes
     * the loading dialog that loadDetail opened.
     */
    private void initView() {
        mName = findView(R.id.tvName);
        mPhone = findView(R.id.tvPhone);
        mTime = findView(R.id.tvTime);
        mDestination = findView(R.id.tvDestination);
        mOrderException = findView(R.id.tvOrderException);
        mName.setText(TextUtils.isEmpty(model.getMember_name()) ? "客户" : model.getMember_name());
        mPhone.setText(model.getMember_phone());
        mTime.setText("时间: " + Util.GetStringFromDate(model.getAdd_time()));
        mDestination.setText("位置: " + (TextUtils.isEmpty(model.getPlace()) ? "请询问客户" : model.getPlace()));
        Util.dismissLoadingDialog();
    }

    /**
     * The previous flag is kept so that a 1 following a 4 is read as the cached points being
     * flushed rather than a new start. Example: events 1 calls startRun. Events 4 then 1 only show
     * a toast, so the receive time is not posted a second time.
     */
    public void onEvent(TraceEvent traceEvent) {
        int oldFlag = -1;
        if (mTraceEvent != null) {
            oldFlag = mTraceEvent.getFlag();
        }
        mTraceEvent = traceEvent;
        //启动完成
        if (mTraceEvent.getFlag() == 1) {
            // Closes the "starting" dialog shown by openOrder, and the start button now reads as
            // an end button.
            Util.dismissLoadingDialog();
            mOrderState.setImageResource(R.mipmap.running_a);
            mStart.setText("结      束");
            // oldFlag stays -1 when no earlier event exists, so the first 1 always takes the
            // startRun path.
            if (oldFlag == 4) {
                //启动完成时,缓存定位点还没有处理完
                Toast.makeText(this, "缓存定位数据处理完毕!", Toast.LENGTH_SHORT).show();
            } else {
                startRun();
            }
        } else if (mTraceEvent.getFlag() == 2) {
            //启动失败
            Log.d("tag", "onEvent()轨迹开启失败？？？");
            Util.dismissLoadingDialog();
            Toast.makeText(this, "轨迹开启失败", Toast.LENGTH_SHORT).show();
        } else if (mTraceEvent.getFlag() == 3) {
            //停止
            Util.dismissLoadingDialog();
            // A stop closes the dialog and shows the ended image. After this, onKeyDown lets the
            // back key leave the screen.
            mOrderState.setImageResource(R.mipmap.end_a);
        } else if (mTraceEvent.getFlag() == 4) {
            Toast.makeText(this, "开启缓存", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                // Taps are ignored until loadDetail has produced a model.
                if (model != null) {
                    //检查网络
                    if (mTraceEvent != null && mTraceEvent.getFlag() == 4) {
                        String s = "";
                        if (!NetUtil.isNetworkAvailable(this)) {
                            s = "请先开启网络！";
                        } else {
                            s = "正在处理缓存定位数据,稍后重试!";
                        }
                        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
                    } else {
                        // Flag 1 means tracing is running, so the tap ends the order. No event
                        // yet, or flag 2 or 3, goes to the start path instead.
                        if (mTraceEvent != null && mTraceEvent.getFlag() == 1) {
                            //关闭订单
                            if (TextUtils.isEmpty(endTimestamp)) {
                                // The end time is captured once. If end_order fails and the flag
                                // is set back to 1, the retry sends the same end time.
                                endTimestamp = DateUtils.getTimestamp();
                            }
                            closeOrder();
                        } else {
                            /**
                             * 检查GPS是否开启，如果没有打开则提示
                             */
                            checkGPSPermission();
                        }
                    }
                }
                break;
            case R.id.btnCall:
                // Needs a loaded model for the phone number, and does nothing before that.
                if (model != null)
                    callPhone(model.getMember_phone());
                break;
            case R.id.btnExit:
                back();
                break;
        }
    }

    /**
     * While no TraceEvent has arrived, every key is consumed and the method returns true without
     * default handling, so back does nothing. Once an event exists, back is still consumed unless
     * the flag is 3. In that case back() navigates away and the default handler then runs as well.
     * Other keys reach the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (mTraceEvent != null) {
            //处理完成,就返回
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mTraceEvent.getFlag() != 3) {
                    return flag;
                } else {
                    if (mTraceEvent.getFlag() == 3)
                        back();
                }
            }
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Only when the GPS provider is on does the flow continue to openOrder. Otherwise a dialog
     * offers the location settings, and "cancel" leaves everything as it was. Returning from
     * settings does not re-check, so the user must tap start again.
     */
    private void checkGPSPermission() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS模块是否开启，如果没有则开启
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gps) {
            new AlertDialog.Builder(this).setMessage("检查到您未开启GPS,必须开启GPS.否则无法使用！").setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openLocation();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        } else {
            openOrder();
        }
    }

    /**
     * Opens the location settings as a new task. If no activity handles that action, it falls back
     * to the general settings screen, and a second failure is swallowed.
     */
    private void openLocation() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent.setAction(Settings.ACTION_SETTINGS);
            try {
                startActivity(intent);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Asks whether the passenger is on board before starting TraceService. The stored userId is
     * passed as the "entity" extra. The loading dialog stays up until onEvent receives flag 1, 2
     * or 3. Without a network, only a toast appears and nothing starts.
     */
    private void openOrder() {
        new AlertDialog.Builder(this).setMessage("乘客已上车？").setPositiveButton("开始", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (NetUtil.isNetworkAvailable(OrderActivity.this)) {
                    //启动服务
                    Intent intent = new Intent(OrderActivity.this, TraceService.class);
                    intent.putExtra("entity", Util.getKeyValue(OrderActivity.this, "userId"));
                    startService(intent);
                    Util.showLoadingDialog(OrderActivity.this, "开启中...");
                } else {
                    Toast.makeText(OrderActivity.this, "请开启网络", Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();
    }

    /**
     * Confirms completion before requesting the price. Choosing "继续" leaves tracing running and
     * the flag still at 1.
     */
    private void closeOrder() {
        new AlertDialog.Builder(this).setMessage("您确定完成此任务么？").setPositiveButton("完成", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Util.showLoadingDialog(OrderActivity.this, "正在计算价格");
                // 根据行驶里程获取价格
                getPricesByDistance();
            }
        }).setNegativeButton("继续", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();
    }

    /**
     * Always finishes, and first opens MainActivity only when the screen was launched with from ==
     * 1.
     */
    private void back() {
        if (mFrom == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Without a session it opens the login screen for request code 8888 and sends no request.
     * Otherwise it posts order_id and the session key as form parameters.
     */
    private void loadDetail(final String orderId) {
        if (!getIsLogin()) {
            Intent intent = new Intent(this, UserLogin.class);
            startActivityForResult(intent, 8888);
        } else {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("order_id", orderId);
            params.put("key", getKey());
            Util.showLoadingDialog(this, "加载中...");
            StringRequest request = new StringRequest(Request.Method.POST, "http://203.0.113.10/mobile/index.php?act=member_buy&op=order_list", new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject object = new JSONObject(s);
                        // A "login" value of "0" marks an expired session. The server's error text
                        // is shown and login is opened for result 8888, where onActivityResult
                        // reloads the order or leaves.
                        if (object.has("login")) {
                            String login = object.getString("login");
                            if (!TextUtils.isEmpty(login) && "0".equals(login)) {
                                String error = object.getJSONObject("datas").getString("error");
                                Util.dismissLoadingDialog();
                                //加载失败
                                Toast.makeText(OrderActivity.this, error, Toast.LENGTH_SHORT).show();
                                //跳转到登录界面
                                Intent intent = new Intent(OrderActivity.this, UserLogin.class);
                                startActivityForResult(intent, 8888);
                                return;
                            }
                        }
                        // The "datas" field is parsed with the gson instance inherited from
                        // BaseActivity.
                        model = gson.fromJson(object.getString("datas"), OrderModel.class);
                        // Only orders in neither the running nor the ended state are shown. Both
                        // of the other states show a toast and leave through back().
                        if (OrderModel.RUNNING_STATE.equals(model.getOrder_state())) {
                            Toast.makeText(OrderActivity.this, "此订单正在运行", Toast.LENGTH_SHORT).show();
                            back();
                        } else if (OrderModel.END_STATE.equals(model.getOrder_state())) {
                            Toast.makeText(OrderActivity.this, "此订单已结束", Toast.LENGTH_SHORT).show();
                            back();
                        } else {
                            initView();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Util.dismissLoadingDialog();
                        reloadTip();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Util.dismissLoadingDialog();
                    reloadTip();
                }
            }) {
                // Volley reads the form body from getParams, so the captured map becomes the POST
                // parameters.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }
            };
            VolleyRequest.addRequest(request);
        }
    }

    /**
     * ACTION_CALL places the call directly rather than opening the dialer, which Android allows
     * only with the CALL_PHONE permission.
     */
    public void callPhone(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    /**
     * Posts the trip start time as receive_time. The reply is only logged and network errors are
     * ignored, so the screen state does not depend on this request succeeding.
     */
    private void startRun() {
        String url = "http://203.0.113.10/mobile/index.php?act=member_buy&op=receive_order";
        Map<String, String> map = new HashMap<String, String>();
        map.put("key", getKey());
        map.put("order_id", orderId);
        startTimestamp = DateUtils.getTimestamp();
        map.put("receive_time", startTimestamp);
        StringRequestByPost request = new StringRequestByPost(url, map, new StringRequestByPost.OnHaveResultListener() {

            @Override
            public void onNetError(VolleyError error) {

            }

            @Override
            public void onGetOutPutParames(OutPutParamer out) {
                Log.d("tag", out.getDatas());
            }
        });
        VolleyRequest.addRequest(request);
    }

    /**
     * The dialog cannot be cancelled by touch or back, and its only button calls loadDetail again,
     * so the screen stays blocked until a load succeeds or leaves the screen.
     */
    public void reloadTip() {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage("网络错误！").setPositiveButton("重新加载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadDetail(orderId);
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Posts end_time for the order, and the server answers with the trip distance and fee. A reply
     * that contains "login" shows the error and opens UserLogin without waiting for a result.
     */
    private void getPricesByDistance() {
        String url = "http://203.0.113.10/mobile/index.php?act=member_buy&op=end_order";
        Map<String, String> params = new HashMap<>();
        params.put("key", getKey());
        params.put("order_id", orderId);
        params.put("end_time", endTimestamp);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Util.dismissLoadingDialog();
                try {
                    Log.d("tag json", s);
                    JSONObject rootJson = new JSONObject(s);
                    if (rootJson.has("login")) {
                        Toast.makeText(OrderActivity.this, rootJson.getJSONObject("datas").getString("error"), Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(OrderActivity.this, UserLogin.class));
                        return;
                    }
                    JSONObject datas = rootJson.getJSONObject("datas");
                    // With or without an "error" field, the reply is shown as a settlement and
                    // TraceService is stopped. The error case also shows the exception label and a
                    // toast with the server's message.
                    if (!datas.has("error")) {
                        //结算
                        mSettlementLayout.setVisibility(View.VISIBLE);
                        mExit.setVisibility(View.VISIBLE);
                        mStart.setVisibility(View.GONE);
                        mCall.setVisibility(View.GONE);
                        String fee = datas.getString("fee");
                        String distance = datas.getString("distance");
                        mDistance.setText("行驶距离: " + distance + " 公里");
                        mPrice.setText("收取: " + fee + " 元");
                        // Stopping the service ends location tracing for this order.
                        stopService(new Intent(OrderActivity.this, TraceService.class));
                    } else {
                        String error = datas.getString("error");
                        stopService(new Intent(OrderActivity.this, TraceService.class));
                        //结算
                        mSettlementLayout.setVisibility(View.VISIBLE);
                        mExit.setVisibility(View.VISIBLE);
                        mStart.setVisibility(View.GONE);
                        mCall.setVisibility(View.GONE);
                        String fee = datas.getString("fee");
                        String distance = datas.getString("distance");
                        mDistance.setText("行驶距离: " + distance + " 米");
                        mPrice.setText("收取: " + fee + " 元");
                        mOrderException.setVisibility(View.VISIBLE);
                        Toast.makeText(OrderActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // On a network failure the flag is set back to 1, so the next start tap goes to
            // closeOrder again with the saved endTimestamp. The settlement views are hidden and
            // start is shown again.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Util.dismissLoadingDialog();
                if (mTraceEvent != null) {
                    mTraceEvent.setFlag(1);
                }
                if (volleyError != null) {
                    Toast.makeText(OrderActivity.this, "网络错误，请重新加载", Toast.LENGTH_SHORT).show();
                    mSettlementLayout.setVisibility(View.GONE);
                    mExit.setVisibility(View.GONE);
                    mStart.setVisibility(View.VISIBLE);
                    mCall.setVisibility(View.GONE);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        VolleyRequest.addRequest(request);
    }

}
