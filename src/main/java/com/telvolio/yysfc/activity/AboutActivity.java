/*
 * Shows a static about page whose title bar has a left back area that closes the activity.
 */
package com.telvolio.yysfc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.telvolio.yysfc.R;
import com.telvolio.yysfc.base.TitleView;

public class AboutActivity extends Activity implements View.OnClickListener {
    LinearLayout back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity_view);
        initView();
    }

    private void initView() {
        TitleView title = findViewById(R.id.title);
        title.setTitleText("关于");
        title.setTitleLeftText("返回");
        title.setTitleLeftImg(R.mipmap.title_back);
        back = findViewById(R.id.title_left_ll);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The only view given this listener is the title's left area, so this case is the only one
        // that does anything.
        switch (v.getId()) {
            case R.id.title_left_ll:
                finish();
                break;
        }
    }
}
