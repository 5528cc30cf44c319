/*
 * Loads the logged-in member's profile from the server, shows the name, phone and a rounded
 * avatar, and offers avatar change, profile editing, image cache clearing, an about page and
 * logout. onCreate binds the views, then getInfor posts the session key, copies the parsed member
 * fields into the shared ConfigValue.userModel and passes the model to show, which fills the texts
 * and decodes the avatar in BitmapWorkerTask. A head tap opens photoPop; the camera (request 1) or
 * gallery (request 2) result goes through a crop activity (request 3), and that result reaches
 * saveCropAvator, which displays the image and calls uploadAvatar. The filePath field carries the
 * camera file from the capture tap to its result. Logout resets the shared ConfigValue models and
 * the stored userKey and PUNCH values.
 */
package com.telvolio.yysfc.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.telvolio.yysfc.MainActivity;
import com.telvolio.yysfc.R;
import com.telvolio.yysfc.base.BaseActivity;
import com.telvolio.yysfc.base.TitleView;
import com.telvolio.yysfc.config.ConfigValue;
import com.telvolio.yysfc.http.StringRequestByPost;
import com.telvolio.yysfc.http.VolleyRequest;
import com.telvolio.yysfc.model.LocaleListModel;
import com.telvolio.yysfc.model.OutPutParamer;
import com.telvolio.yysfc.model.UserInfor;
import com.telvolio.yysfc.util.BitmapUtil;
import com.telvolio.yysfc.util.ImageStoreManager;
import com.telvolio.yysfc.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 */
public class MineActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Left container of the title bar; onClick finishes the activity when it is tapped.
     */
    LinearLayout back;      //返回
    /**
     * Right container of the title bar; initView makes it visible and onClick sends it to quit(),
     * the same as the quit text.
     */
    LinearLayout titleQuit;      //退出登录

    RelativeLayout changeData;  //修改资料
    RelativeLayout clearCache;  //清理缓存
    RelativeLayout aboutUs;     //关于我们

    TextView quit;      //退出登录

    ImageView head;     //头像
    TextView userName;  //用户名
    TextView phoneNum;  //电话

    /**
     * Set to this in onCreate before any request is queued, so request callbacks, dialogs and
     * toasts all use this activity.
     */
    private Context context;
    //请求
    private StringRequestByPost request = null;
    //弹出框
    private PopupWindow window = null;
    //路径
    private String filePath = "";

    /**
     * The layout must be set before initView looks up the views, and initView must run before
     * getInfor, because the response callback writes into userName, phoneNum and head.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_activity_view);
        context = this;
        initView();
        getInfor();
    }

    //注册控件
    private void initView() {
        TitleView title = findViewById(R.id.title);
        title.setTitleText("个人中心");
        title.setTitleLeftText("返回");
        title.setTitleLeftImg(R.mipmap.title_back);
        back = findViewById(R.id.title_left_ll);
        back.setOnClickListener(this);
        // Looked up inside the TitleView rather than the whole layout; initView then sets it
        // visible.
        titleQuit = title.findViewById(R.id.title_right_ll);

        titleQuit.setVisibility(View.VISIBLE);
        titleQuit.setOnClickListener(this);

        changeData = findViewById(R.id.change_data);
        clearCache = findViewById(R.id.clear_cache);
        aboutUs = findViewById(R.id.about_us);
        quit = findViewById(R.id.quit);

        head = findViewById(R.id.head);
        userName = findViewById(R.id.userName);
        phoneNum = findViewById(R.id.phoneNum);

        // Every listener is this activity, so all taps go through the onClick switch by view id.
        head.setOnClickListener(this);
        changeData.setOnClickListener(this);
        clearCache.setOnClickListener(this);
        aboutUs.setOnClickListener(this);
        quit.setOnClickListener(this);

    }

    //获取信息
    private void getInfor() {
        // The loading dialog is shown before the request is queued and is dismissed first in both
        // callbacks, so success, server errors and network failures all close it.
        Util.showLoadingDialog(context, "请稍等···");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", getKey());
        request = new StringRequestByPost("http://203.0.113.10/mobile/index.php?act=member_index&op=index", map, new StringRequestByPost.OnHaveResultListener() {
            @Override
            public void onGetOutPutParames(OutPutParamer out) {
                Util.dismissLoadingDialog();
                // Checks run in this order: null datas gives a generic failure toast; a non-empty
                // E is shown as is; datas containing "error" is treated as a server error;
                // anything else is parsed as the profile.
                if (out.getDatas() == null) {
                    Util.showToast(context, "获取数据失败");
                } else {
                    if (out.getE().equals("")) {
                        String json = out.getDatas();
                        if (json.contains("error")) {
                            // When the server error text is the login-required message, the local
                            // login is cleared with backLogin and the login screen is opened; any
                            // other error text is only shown as a toast.
                            if (Util.error(json).equals("请登陆")) {
                                Util.showMyToast(context, "账号登录超时请重新登录");
                                backLogin();
                                Util.toIntent(context, UserLogin.class);
                            } else {
                                Util.showToast(context, Util.error(json));
                            }
                        } else {
                            try {
                                // Narrows the payload to the member_info object before Gson maps
                                // it onto UserInfor.
                                json = new JSONObject(json).getString("member_info");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            //解析成员对象
                            UserInfor model = gson.fromJson(json, new TypeToken<UserInfor>() {
                            }.getType());
                            // Only these five fields are copied into the shared
                            // ConfigValue.userModel, so onResume and other screens see them; its
                            // other fields keep their earlier values.
                            ConfigValue.userModel.setMember_name(model.getMember_name());
                            ConfigValue.userModel.setAvator(model.getAvator());
                            ConfigValue.userModel.setMember_phone(model.getMember_phone());
                            ConfigValue.userModel.setMember_sex(model.getMember_sex());
                            ConfigValue.userModel.setTrue_name(model.getTrue_name());
                            show(model);
                        }
                    } else {
                        Util.showToast(context, out.getE());
                    }
                }
            }

            @Override
            public void onNetError(VolleyError error) {
                // A network failure leaves the screen as it is, with whatever the global model
                // held.
                Util.dismissLoadingDialog();
                Util.showToast(context, "网络异常");
            }
        });
        //队列
        VolleyRequest.addRequest(request);
    }

    //退出
    public void quit(){
        // With a ts_id in the shared locale model, the server is first told through off_work, and
        // local state is cleared only when that reply has no error. Without a ts_id, the same
        // local logout runs at once.
        if(ConfigValue.localeModel.getTs_id() != null) {
            Util.showLoadingDialog(context, "正在退出···");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("key", getKey());
            map.put("ts_id", ConfigValue.localeModel.getTs_id());
            request = new StringRequestByPost("http://203.0.113.10/mobile/index.php?act=member_order&op=off_work", map, new StringRequestByPost.OnHaveResultListener() {
                @Override
                public void onGetOutPutParames(OutPutParamer out) {
                    Util.dismissLoadingDialog();
                    if (out.getDatas() == null) {
                        Util.showToast(context, "获取数据失败");
                    } else {
                        if (out.getE().equals("")) {
                            String json = out.getDatas();
                            if (json.contains("error")) {
                                // On a server error the user stays logged in; nothing local is
                                // cleared.
                                Util.showToast(context, Util.error(json));
                            } else {
                                Util.showToast(context, "成功退出");
                                // Local logout: blank userKey, fresh global user and locale
                                // models, PUNCH reset to "0", then MainActivity opens and this
                                // screen finishes. The else branch repeats these steps, so changes
                                // must be made in both places.
                                Util.setKeyValue(context, "userKey", "");
                                ConfigValue.userModel = new UserInfor();
                                ConfigValue.localeModel = new LocaleListModel();
                                Util.setKeyValue(context, "PUNCH", "0");
                                Util.toIntent(context, MainActivity.class);
                                MineActivity.this.finish();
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
            //队列
            VolleyRequest.addRequest(request);
        }else{
            Util.showToast(context, "成功退出");
            Util.setKeyValue(context, "userKey", "");
            ConfigValue.userModel = new UserInfor();
            ConfigValue.localeModel = new LocaleListModel();
            Util.setKeyValue(context, "PUNCH", "0");
            Util.toIntent(context, MainActivity.class);
            MineActivity.this.finish();
        }
    }

    //显示信息
    private void show(UserInfor userModel){
        userName.setText(userModel.getMember_name());
        phoneNum.setText(userModel.getMember_phone());

        // The avatar is loaded in an AsyncTask so the lookup by URL does not block the main
        // thread.
        BitmapWorkerTask task = new BitmapWorkerTask();
        task.execute(userModel.getAvator());
    }

    private void photoPop(){
        LayoutInflater layout_inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layout_inflater.inflate(R.layout.photo_select_popupwindow, null);
        // The popup is full width, sized to its content and focusable; it is shown at the bottom
        // of the window that holds infor_ll.
        window = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        window.setAnimationStyle(R.style.popuStyle);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.showAtLocation((View) findViewById(R.id.infor_ll), Gravity.BOTTOM, 0, 0);
        //照相
        view.findViewById(R.id.xiangji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates the avatar folder if needed, then names the file with the yyMMddHHmmss
                // pattern, a 12-digit name with no extension, so two captures in the same second
                // would get the same name.
                File dir = new File("/sdcard/sixcarD/avatar/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File f = new File(dir, new SimpleDateFormat("yyMMddHHmmss").format(new Date()));
                // The camera result gives back no path, so the path is kept in the field for
                // onActivityResult case 1 to read.
                filePath = f.getAbsolutePath();
                Uri u = Uri.fromFile(f);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                startActivityForResult(intent, 1);
                window.dismiss();
            }
        });
        //相册
        view.findViewById(R.id.xiangce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
                getAlbum.setType("image/*");
                // Gallery pick with request code 2; onActivityResult sends the chosen URI to
                // startPhotoZoom.
                startActivityForResult(getAlbum, 2);
                window.dismiss();
            }
        });
        //退出
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 1 and 2 both lead to a crop started with code 3, and code 3 hands the crop result
        // to saveCropAvator.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The break here leaves the whole switch, so no crop starts when external
                    // storage is not mounted.
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Util.showToast(context, "SD不可用");
                        break;
                    }
                    File file = new File(filePath);
                    // The camera photo is cropped to 200x200 through startImageAction with isCrop
                    // true.
                    startImageAction(Uri.fromFile(file), 200, 200, 3, true);
                }
                break;
            case 2:
                // A cancelled pick can return null data; that case is skipped silently, while a
                // non-OK result that still has data shows the failure toast.
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            Util.showToast(context, "SD不可用");
                            break;
                        }
                        Uri uri = data.getData();
                        startPhotoZoom(uri);
                    } else {
                        Util.showToast(context, "照片获取失败");
                    }
                }
                break;
            case 3:
                if (data != null) {
                    saveCropAvator(data);
                    // filePath is cleared once a crop result has been handled, so a later result
                    // cannot reuse the old camera file.
                    filePath = "";
                }
                break;
        }
    }
    /**
     * Open cropping activity
     *
     * @param uri the uri of the specified image
     */
    public void startPhotoZoom(Uri uri) {
        // Requests a square 320x320 crop with return-data set, so the cropped bitmap comes back in
        // the "data" extra that saveCropAvator reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);

        startActivityForResult(intent, 3);

    }

    /**
     * isCrop picks either the crop action or a content pick, but the crop extras are added in both
     * cases. EXTRA_OUTPUT is the input URI itself, so the cropped image would be written over the
     * source file, and return-data is set as well, which is why saveCropAvator reads the "data"
     * extra.
     */
    private void startImageAction(Uri uri, int outputX, int outputY, int requestCode, boolean isCrop) {
        Intent intent;

        if (isCrop) {
            intent = new Intent("com.android.camera.action.CROP");
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        }

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * show the bitmap on the imageView and upload it
     *
     * @param picdata the crop result
     */
    private void saveCropAvator(Intent picdata) {
        // A missing extras bundle or "data" bitmap does nothing, so the current avatar stays.
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            Bitmap photo = bundle.getParcelable("data");

            if (photo != null) {
                // Both derived bitmaps are made from photo before it is recycled below; recycling
                // first would leave them nothing to read. The rounded copy (radius 10) is shown at
                // once, and the version compressed by BitmapUtil.comp with 200 and 240 is
                // uploaded.
                Bitmap showBmp = BitmapUtil.getRoundedCornerBitmap(photo, 10);
                head.setImageBitmap(showBmp);
                Bitmap bm = BitmapUtil.comp(photo, 200f, 240f);
                uploadAvatar(bm);

                if (photo != null && !photo.isRecycled()) {
                    photo.recycle();
                }
            }
        }
    }

    /**
     * 上传头像
     *
     * @param bm 头像图片
     */
    private void uploadAvatar(Bitmap bm) {
        Util.showLoadingDialog(context, "正在上传···");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", getKey());
        // The image is sent as a string form parameter, member_avatar, next to the session key,
        // not as a multipart file.
        map.put("member_avatar", BitmapUtil.convertBitmapToString(bm));
        request = new StringRequestByPost("http://203.0.113.10/mobile/index.php?act=member_index&op=add_avatar", map, new StringRequestByPost.OnHaveResultListener() {
            @Override
            public void onGetOutPutParames(OutPutParamer out) {
                Util.dismissLoadingDialog();
                if (out.getDatas() == null) {
                    Util.showToast(context, "获取数据失败");
                } else {
                    if (out.getE().equals("")) {
                        String json = out.getDatas();
                        if (json.contains("error")) {
                            Util.showToast(context, Util.error(json));
                        } else {
                            // Success only shows a toast; head already shows the new image, and
                            // ConfigValue.userModel's avatar is not updated here.
                            Util.showToast(context, "上传成功");
                        }
                    } else {
                        Util.showToast(context, out.getE());
                    }
                }
            }

            @Override
            public void onNetError(VolleyError error) {
                Util.dismissLoadingDialog();
                Util.showToast(context, "网络错误");
            }
        });
        //队列
        VolleyRequest.addRequest(request);
    }

    @Override
    public void onClick(View v) {
        // The title's right button and the quit text share one case, so both log out through
        // quit().
        switch (v.getId()) {
            //返回
            case R.id.title_left_ll:
                this.finish();
                break;
            //退出
            case R.id.title_right_ll:
            case R.id.quit:
                quit();
                break;
            case R.id.head:
                photoPop();
                break;
            case R.id.change_data:
                // Opens the profile editor with the extra isLogin set to 1; onResume shows any
                // name or phone changes written to the global model.
                Util.toIntent(context, UserRegister.class, "isLogin", 1);
                break;
            case R.id.clear_cache:
                //清理缓存
                ImageLoader.getInstance().clearDiscCache();
                ImageStoreManager imgManager = new ImageStoreManager();
                imgManager.clearAllImages();
                Util.showToast(context, "清理完成");
                break;
            case R.id.about_us:
                Util.toIntent(context, AboutActivity.class);
                break;

        }
    }

    @Override
    protected void onResume() {
        // Refreshes the texts from the shared model on every resume, including the first one after
        // onCreate, before getInfor has answered.
        userName.setText(ConfigValue.userModel.getMember_name());
        phoneNum.setText(ConfigValue.userModel.getMember_phone());
        super.onResume();
    }

    /**
     * Tries getImageByURL with the passed avatar URL first and falls back to getBitmapByURL with
     * the avatar from ConfigValue.userModel. getInfor sets that to the same value before show
     * runs. onPostExecute runs on the main thread.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bb = ImageStoreManager.getInstance().getImageByURL(params[0], context);
            if (bb == null) {
                bb = ImageStoreManager.getInstance().getBitmapByURL(ConfigValue.userModel.getAvator(), context);
            }
            return bb;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null bitmap leaves the current head image unchanged; otherwise it is drawn with
            // the same radius 10 rounding used for cropped avatars.
            if (bitmap != null) {
                head.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(bitmap, 10));
            }
        }
    }
}
