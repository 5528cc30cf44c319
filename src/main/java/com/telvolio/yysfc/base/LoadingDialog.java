/*
 * Loading dialog whose constructor sets its layout, centers the window and attaches an animation
 * to the loading image; show(String) optionally replaces the tip text before displaying it.
 */
package com.telvolio.yysfc.base;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.telvolio.yysfc.R;

public class LoadingDialog extends Dialog {
    private Context mContext = null;

    public LoadingDialog(Context context) {
        // The translucent no-title theme shows the layout over the current screen without a title
        // bar.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mContext = context;

        this.setContentView(R.layout.loading_dialog);
        this.init();
    }

    public void show(String tips) {
        if (tips != null) {
            TextView tip = findViewById(R.id.loading_dialog_tips);
            tip.setText(tips);
        }
        // A null tips keeps whatever text the layout or an earlier call set.
        show();
    }

    @Override
    public void hide() {
        dismiss();
    }

    private void init() {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);

        Animation anim = AnimationUtils.loadAnimation(this.mContext, R.anim.loading_dialog_anim);

        // A linear interpolator runs the animation at a constant rate instead of easing.
        anim.setInterpolator(new LinearInterpolator());
        this.findViewById(R.id.loading_dialog_loadimg).setAnimation(anim);
    }
}
