/*
 * Toast with a custom layout, centered with a 70 dp vertical offset and the long duration;
 * show(String) sets the text on the inflated view and then displays it.
 */
package com.telvolio.yysfc.base;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telvolio.yysfc.R;
import com.telvolio.yysfc.util.PixelFormat;

public class MyToast extends Toast {

    TextView content;

    public MyToast(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.my_toast_view, null);
        // Kept so show(String) can change the text after the view is set.
        content = view.findViewById(R.id.content);
        setGravity(Gravity.CENTER, 0, PixelFormat.formatDipToPx(context, 70));
        setDuration(Toast.LENGTH_LONG);
        setView(view);
    }

    public void show(String s) {
        content.setText(s);
        show();
    }
}
