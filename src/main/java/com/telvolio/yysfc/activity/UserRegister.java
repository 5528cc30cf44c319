/*
 * One screen serves two modes chosen by the isLogin extra: 0 registers a new member, 1 edits the
 * logged-in member prefilled from ConfigValue.userModel. The submit button runs prepare, which
 * checks the fields in a fixed order and stores the trimmed values in fields. It then calls
 * register or submitInfor, which post those fields through Volley and handle the reply the same
 * way. The two sex views only change the sex field and swap radio images. A successful edit
 * updates the shared user model, and a "请登陆" error sends the user back to log in.
 */
package com.telvolio.yysfc.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.telvolio.yysfc.R;
import com.telvolio.yysfc.base.BaseActivity;
import com.telvolio.yysfc.base.TitleView;
import com.telvolio.yysfc.config.ConfigValue;
import com.telvolio.yysfc.http.StringRequestByPost;
import com.telvolio.yysfc.http.VolleyRequest;
import com.telvolio.yysfc.model.OutPutParamer;
import com.telvolio.yysfc.util.AppManager;
import com.telvolio.yysfc.util.CheckUtil;
import com.telvolio.yysfc.util.Util;

import java.util.HashMap;

/**
 * 注册界面
 */
public class UserRegister extends BaseActivity implements View.OnClickListener {

    LinearLayout back;
    EditText username;  //用户名
    EditText password;  //密码
    EditText repeatpassword;  //确认密码
    EditText real;      //真实姓名
    EditText phonenumber;     //手机号
    TextView sure;            //提交
    private Context context;
    private ImageView select_man, select_woman; //选择性别
    /**
     * Sent as member_sex: 1 after tapping man, 0 after tapping woman, and 1 if neither is tapped.
     */
    private int sex = 1;

    /**
     * These five are filled by prepare and read by register and submitInfor, so a request must
     * only start after prepare has passed every check.
     */
    private String Name;    //用户名
    private String pass;    //密码
    private String rPass;   //确认密码
    private String realName;//真实姓名
    private String phone;   //手机号
    /**
     * Mode switch read from the intent; only 0 and 1 have branches in initView and prepare.
     */
    private int flag=0;
    private StringRequestByPost request = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.user_register_activity_view);
        // Defaults to 0 when the extra is absent, so a bare launch opens registration mode.
        flag = getIntent().getIntExtra("isLogin",0);
        initView();
    }

    private void initView() {
        TitleView title = findViewById(R.id.title);
        back = title.findViewById(R.id.title_left_ll);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        repeatpassword = findViewById(R.id.repeat_password);
        real = findViewById(R.id.real);
        phonenumber = findViewById(R.id.phonenumber);
        sure = findViewById(R.id.sure);

        select_man = findViewById(R.id.select_man);
        select_woman = findViewById(R.id.select_woman);
        // The sex_man and sex_woman containers take the clicks; select_man and select_woman are
        // only the images that get swapped.
        findViewById(R.id.sex_man).setOnClickListener(this);
        findViewById(R.id.sex_woman).setOnClickListener(this);

        switch (flag){
            case 0:
                title.setTitleText("注册");
                break;
            case 1:
                title.setTitleText("修改资料");
                sure.setText("确定");
                // In edit mode the username is filled from the model and cannot take focus by
                // touch, so it keeps the stored name.
                username.setFocusableInTouchMode(false);
                username.setText(ConfigValue.userModel.getMember_name());
                phonenumber.setText(ConfigValue.userModel.getMember_phone());
                real.setText(ConfigValue.userModel.getTrue_name());
                // Only a stored sex of "0" calls onClick with the woman view, which sets sex to 0
                // and swaps the images; any other value keeps the default 1.
                if ("0".equals(ConfigValue.userModel.getMember_sex())) onClick(findViewById(R.id.sex_woman));
                break;
        }



        title.setTitleLeftText("返回");
        title.setTitleLeftImg(R.mipmap.title_back);
        back.setOnClickListener(this);
        sure.setOnClickListener(this);
    }

    /**
     * 提交前的预处理
     */
    private void prepare() {

        //用户名
        Name = username.getText().toString().trim();
        // Checks are nested, and the first failure shows a toast and stops. The fields are
        // assigned as they pass, so earlier ones can hold new values even when a later check
        // fails.
        if (Name == null || Name.equals("")) {
            Util.showMyToast(this, "用户名不能为空");
        } else {
            //密码
            pass = password.getText().toString().trim();
            if (pass == null || pass.equals("")) {
                Util.showMyToast(this, "密码不能为空");
            } else {
                //确认密码
                rPass = repeatpassword.getText().toString().trim();
                if (rPass == null || rPass.equals("")) {
                    Util.showMyToast(this, "请再次输入密码");
                } else {
                    // Both values are compared after trimming, so "abc " and "abc" count as a
                    // match.
                    if (!pass.equals(rPass)) {
                        Util.showMyToast(this, "两次输入的密码不一致");
                    } else {
                        //真实姓名
                        realName = real.getText().toString().trim();
                        if (realName == null || realName.equals("")) {
                            Util.showMyToast(this, "请输入姓名");
                        } else {
                            //手机号码
                            phone = phonenumber.getText().toString().trim();
                            if (phone == null || phone.equals("")) {
                                Util.showMyToast(this, "请输入手机号码");
                            } else {
                                /*验证手机号*/
                                if (!CheckUtil.isMobileNO(phone)) {
                                    Util.showMyToast(this, "请输入正确的手机号码");
                                } else {
                                    // Any flag other than 0 or 1 passes every check but sends
                                    // nothing.
                                    switch (flag){
                                        case 0:
                                            register();
                                            break;
                                        case 1:
                                            submitInfor();
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 注册
     */
    private void register() {

        //显示提交数据框
        Util.showLoadingDialog(context, "数据提交中···");
        // Registration sends both password fields, a fixed member_type "2" and no key.
        HashMap<String, String> map = new HashMap<>();
        map.put("member_name", Name);
        map.put("member_passwd", pass);
        map.put("member_passwd2", rPass);
        map.put("client", "android");
        map.put("member_sex", String.valueOf(sex));
        map.put("member_phone", phone);
        map.put("member_type", "2");
        map.put("true_name", realName);

        // The request is kept in a field and replaced on each submit.
        request = new StringRequestByPost("http://203.0.113.10/mobile/index.php?act=login&op=register", map, new StringRequestByPost.OnHaveResultListener() {
            @Override
            public void onGetOutPutParames(OutPutParamer out) {
                Util.dismissLoadingDialog();
                // Same three outcomes as login: no data, empty E with the payload read, or E shown
                // as is.
                if (out.getDatas() == null) {
                    Util.showToast(context, "获取数据失败");
                } else if (out.getE().equals("")) {
                    String json=out.getDatas();
                    if (json.contains("error")){
                        Util.showToast(context,Util.error(json));
                    }else {
                        // Registration does not log in; finishing returns to the previous screen,
                        // the login screen when opened from it.
                        Util.showToast(context, "注册成功，请登陆");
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

    /**
     * 提交修改的信息
     */
    private void submitInfor(){
        //显示提交数据框
        Util.showLoadingDialog(context, "数据提交中···");
        HashMap<String, String> map = new HashMap<>();
        // Edit mode sends the stored key, read by the inherited getKey, and leaves out
        // member_type.
        map.put("key", getKey());
        map.put("member_name", Name);
        map.put("member_passwd", pass);
        map.put("member_passwd2", rPass);
        map.put("client", "android");
        map.put("member_sex", String.valueOf(sex));
        map.put("member_phone", phone);
        map.put("true_name", realName);

        request = new StringRequestByPost("http://203.0.113.10/mobile/index.php?act=member_index&op=member_edit", map, new StringRequestByPost.OnHaveResultListener() {
            @Override
            public void onGetOutPutParames(OutPutParamer out) {
                Util.dismissLoadingDialog();
                if (out.getDatas() == null) {
                    Util.showToast(context, "获取数据失败");
                } else if (out.getE().equals("")) {
                    String json=out.getDatas();
                    if (json.contains("error")){
                        // The server text "请登陆" counts as an expired session: the user is warned,
                        // backLogin from BaseActivity runs, then the login screen opens.
                        if (Util.error(json).equals("请登陆")){
                            Util.showMyToast(context,"账号登录超时请重新登录");
                            backLogin();
                            Util.toIntent(context,UserLogin.class);
                        }else {
                            Util.showToast(context,Util.error(json));
                        }
                    }else {
                        // Only phone, sex and real name are written back to the shared model, and
                        // the screen stays open.
                        Util.showToast(context, "信息修改成功");
                        ConfigValue.userModel.setMember_phone(phone);
                        ConfigValue.userModel.setMember_sex(String.valueOf(sex));
                        ConfigValue.userModel.setTrue_name(realName);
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
        switch (v.getId()) {
            case R.id.title_left_ll:
                // Back closes through AppManager, the same as the login screen.
                AppManager.getAppManager().finishActivity();
                break;
            case R.id.sure:
                prepare();
                break;
            case R.id.sex_man:
                // Tapping changes only the field and the images; nothing is sent until the submit
                // button is pressed.
                sex = 1;
                select_man.setBackgroundResource(R.mipmap.btn_radio_on_holo_light);
                select_woman.setBackgroundResource(R.mipmap.btn_radio_off_holo_light);
                break;
            case R.id.sex_woman:
                sex = 0;
                select_woman.setBackgroundResource(R.mipmap.btn_radio_on_holo_light);
                select_man.setBackgroundResource(R.mipmap.btn_radio_off_holo_light);
                break;
            default:
                break;
        }
    }
}
