/*
 * Feeds a fixed list of prepared image views to a view pager as its pages; the context argument is
 * not kept.
 */
package com.telvolio.yysfc.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 首页banner
 */
public class SlideImageAdapter extends PagerAdapter {
    private ArrayList<ImageView> list;

    public SlideImageAdapter(Context context, ArrayList<ImageView> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = list.get(position);
        // The page object is the view itself, which is why isViewFromObject compares by identity
        // and destroyItem can cast the object back to remove it.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
