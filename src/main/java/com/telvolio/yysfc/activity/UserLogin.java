/*
 * Login screen that checks the entered username and password and posts them as form fields through
 * Volley. On a good reply it stores the returned key and member id, registers the key as the push
 * alias, fills the shared ConfigValue.userModel and closes itself. Control runs from onClick to
 * prepare to Login, and the response listener does the rest.
 */
package com.telvolio.yysfc.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.telvolio.yysfc.R;
import com.telvolio.yysfc.base.BaseActivity;
import com.telvolio.yysfc.base.TitleView;
import com.telvolio.yysfc.config.ConfigValue;
import com.telvolio.yysfc.http.StringRequestByPost;
import com.telvolio.yysfc.http.VolleyRequest;
import com.telvolio.yysfc.model.OutPutParamer;
import com.telvolio.yysfc.model.ReturnRegisterMessageModel;
import com.telvolio.yysfc.util.AppManager;
import com.telvolio.yysfc.util.Util;

import java.util.HashMap;
import java.util.Set;

/**
 * 登录界面
 */
public class UserLogin extends BaseActivity implements View.OnClickListener{

    EditText username;
    EditText userPassword;  //用户名 密码
    TextView login_Button,register,find_password;       //登录按钮，注册按钮，找回密码;
    LinearLayout back; //返回键
    /**
     * Holds the activity so the anonymous listeners and the alias callback can show toasts and
     * dialogs.
     */
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initView and any request, since every callback below reads context.
        context=this;
        setContentView(R.layout.login_activity_view);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        TitleView title = findViewById(R.id.title);
        // The back view is looked up inside the title view, not the activity layout; its id is
        // what onClick matches.
        back = title.findViewById(R.id.title_left_ll);
        title.setTitleLeftText("返回");
        title.setTitleLeftImg(R.mipmap.title_back);
        username = findViewById(R.id.user_login_username);
        userPassword = findViewById(R.id.user_login_password);
        login_Button = findViewById(R.id.login_Button);
        register = findViewById(R.id.register);
        find_password = findViewById(R.id.find_password);

        back.setOnClickListener(this);
        login_Button.setOnClickListener(this);
        register.setOnClickListener(this);
        find_password.setOnClickListener(this);
    }

    /**
     * 登录信息准备
     */
    private void prepare(){
        //用户名
        String name=username.getText().toString().trim();
        //密码
        String pass=userPassword.getText().toString().trim();

        //判断用户名是否为空
        if (name==null||name.equals("")){
            // Values are trimmed first, so a field of only spaces counts as empty. Only the first
            // failing check shows a toast, and nothing is sent.
            Util.showMyToast(this,"用户名不能为空");
        }else if (pass==null||pass.equals("")){ //判断密码是否为空
            Util.showMyToast(this, "密码不能为空");
        }else {
            Login(name,pass);
        }
    }

    /**
     * 登录
     * @param name 用户名
     * @param pass 密码
     */
    private void Login(String name,String pass){
        //显示等待框
        Util.showLoadingDialog(context, "请稍定···");
        // Form body of the POST; member_type and client are fixed values, the other two come from
        // the fields.
        HashMap<String, String> map=new HashMap<>();
        //用户名
        map.put("member_name", name);
        //密码
        map.put("member_passwd", pass);
        //角色
        map.put("member_type", "2");
        map.put("client", "android");
        // Building the request does not send it; it is queued at the end of Login.
        StringRequestByPost request = new StringRequestByPost("http://203.0.113.10/mobile/index.php?act=login&op=index", map, new StringRequestByPost.OnHaveResultListener() {
            @Override
            public void onGetOutPutParames(OutPutParamer out) {
                // The loading dialog is closed before any branch, so every reply removes it.
                Util.dismissLoadingDialog();
                // Three outcomes: no data gives a generic failure toast, an empty E means the data
                // is read, and any other E is shown as is.
                if (out.getDatas() == null) {
                    Util.showToast(context, "获取数据失败");
                } else if (out.getE().equals("")) {
                    String json=out.getDatas();
                    // Any payload containing the text "error" is treated as a server message and
                    // shown through Util.error instead of being parsed.
                    if (json.contains("error")){
                        Util.showToast(context,Util.error(json));
                    }else {
                        // gson is not declared here, so it comes from BaseActivity.
                        ReturnRegisterMessageModel model = gson.fromJson(json, new TypeToken<ReturnRegisterMessageModel>() {
                        }.getType());
                        Util.showToast(context,"登陆成功");
                        // Key and member id are persisted under userKey and userId so they outlive
                        // this screen.
                        Util.setKeyValue(context, "userKey", model.getKey());
                        Util.setKeyValue(context,"userId",model.getMember_id());

                        //推送alias
                        JPushInterface.setAliasAndTags(context, model.getKey(), null, mAliasCallback);

                        //用户全局类的赋值
                        ConfigValue.userModel.setMember_name(model.getMember_name());
                        ConfigValue.userModel.setKey(model.getKey());
                        ConfigValue.userModel.setMember_phone(model.getMember_phone());
                        // PUNCH is reset to "0" on every successful login.
                        Util.setKeyValue(context,"PUNCH","0");

                        finish();
                    }
                } else {
                    Util.showToast(context, out.getE());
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
        switch (v.getId()){
            case R.id.title_left_ll:
                // Back closes through AppManager rather than finish.
                AppManager.getAppManager().finishActivity();
                break;
            case R.id.register:
                // isLogin 0 opens the register screen in new-account mode.
                Util.toIntent(UserLogin.this, UserRegister.class,"isLogin",0);
                break;
            case R.id.login_Button:
                prepare();
                break;
        }
    }

    /**
     * Reports the alias result as a toast: code 0 is success, 6002 a timeout, and any other code
     * is shown with its number.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs ;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    break;
            }
            Util.showToast(context, logs);
        }

    };
}
