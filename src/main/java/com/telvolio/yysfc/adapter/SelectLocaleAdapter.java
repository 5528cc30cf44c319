/*
 * Binds a list of site models to list rows that show each site's name and a radio mark that is on
 * for the current site. Rows are recycled, and a holder stored in the view tag means each row runs
 * findViewById only when it is first inflated.
 */
package com.telvolio.yysfc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvolio.yysfc.R;
import com.telvolio.yysfc.model.LocaleListModel;

import java.util.List;

/**
 * 站点列表
 */
public class SelectLocaleAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list is held by reference, so changes to it appear only after the adapter is told the
     * data changed.
     */
    private List<LocaleListModel> list;

    public SelectLocaleAdapter(Context context, List<LocaleListModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they shift whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A new row is inflated with attachToRoot false because the list view attaches rows
        // itself; a recycled row already carries its holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.locale_list_item_view, parent, false);
            holder = new Holder();
            holder.sitename = convertView.findViewById(R.id.sitename);
            holder.nowMark = convertView.findViewById(R.id.now_mark);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        LocaleListModel model = list.get(position);
        // Both the text and the image are set on every bind, so a recycled row never keeps the
        // previous site's mark; a null or empty now_id gives the off mark.
        holder.sitename.setText(model.getSitename());
        // 当前所在站点打勾
        holder.nowMark.setImageResource(TextUtils.isEmpty(model.getNow_id())
                ? R.mipmap.btn_radio_off_holo_light : R.mipmap.btn_radio_on_holo_light);
        return convertView;
    }

    static class Holder {
        TextView sitename;
        ImageView nowMark;
    }
}
