/*
 * Custom title bar that inflates its layout into itself and exposes the back button, title image,
 * title and side text views and side containers as public fields for screens to change directly.
 * The setters fill texts and images, ignoring a resource id of 0.
 */
package com.telvolio.yysfc.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvolio.yysfc.R;

public class TitleView extends LinearLayout {
    public ImageView title_back, title_imageview;
    public TextView title_text, rightTextView;
    private Context context;
    public TextView title_left_tv;
    public LinearLayout title_right_ll, title_left_ll;

    /**
     * Delegates with no attributes, for creating the bar in code.
     */
    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout and the
        // returned view is this layout itself.
        View title_view = inflater.inflate(R.layout.activity_title, this, true);
        title_back = title_view.findViewById(R.id.title_back);
        title_imageview = title_view.findViewById(R.id.title_imageview);
        title_text = title_view.findViewById(R.id.title_text);
        rightTextView = title_view.findViewById(R.id.title_right);
        title_left_tv = title_view.findViewById(R.id.title_left_tv);
        title_right_ll = title_view.findViewById(R.id.title_right_ll);
        title_left_ll = title_view.findViewById(R.id.title_left_ll);
    }

    public void setTitleText(String title) {
        title_text.setText(title);
    }

    public void setTitleText(int id) {
        title_text.setText(context.getResources().getString(id));

    }

    public void setTitleLeftText(String title) {
        title_left_tv.setText(title);
    }

    public void setTitleLeftImg(int resource) {
        // An id of 0 leaves the current background untouched.
        if(resource != 0)
            title_back.setBackgroundResource(resource);
    }

    public void setImageViewTitle(int resource) {
        // The title image becomes visible only for a nonzero resource; with 0 its visibility stays
        // as the layout set it.
        if (resource != 0) {
            title_imageview.setImageResource(resource);
            title_imageview.setVisibility(VISIBLE);
        }
    }
}
