/*
 * Binds a list of ReturnMessageModel entries to list rows showing name, phone, time, place,
 * distance and fee, plus a call button. getView reuses recycled rows through a Holder stored as
 * the view tag. Button taps go to the CallPhone callback registered with setCall.
 */
package com.telvolio.yysfc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvolio.yysfc.R;
import com.telvolio.yysfc.model.ReturnMessageModel;
import com.telvolio.yysfc.util.Util;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {
    private ArrayList<ReturnMessageModel> list;
    private Context context;
    /**
     * Reassigned on every getView call, so it only refers to the row currently being bound and
     * carries nothing between rows.
     */
    private Holder holder;
    private CallPhone cp;

    public MessageAdapter(Context context, ArrayList<ReturnMessageModel> allList) {
        this.context = context;
        // The caller's list is kept by reference, so later changes to it are what getCount and
        // getView read.
        this.list = allList;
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
        // The position doubles as the id, so an id stays tied to an item only while the list order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ReturnMessageModel model = list.get(position);
        // A null convertView means no recycled row is available, so a new row is inflated and a
        // fresh Holder is attached as its tag; otherwise the tag set here is read back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.message_list_item_view, null);
            holder = new Holder();
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.name = convertView.findViewById(R.id.username);
        holder.phone = convertView.findViewById(R.id.userphone);
        holder.time = convertView.findViewById(R.id.time);
        holder.destination = convertView.findViewById(R.id.destination);
        holder.tvButton = convertView.findViewById(R.id.call_up);
        holder.mileage = convertView.findViewById(R.id.mileage);
        holder.money = convertView.findViewById(R.id.money);

        holder.mileage.setText(model.getDistance() + "公里");
        holder.money.setText(model.getFee() + "元");
        holder.name.setText(model.getTrue_name());
        holder.phone.setText(model.getMember_phone());
        holder.time.setText(Util.GetStringFromDate(model.getAdd_time()));
        holder.destination.setText(model.getPlace());
        // The listener captures this row's model, so a recycled row calls the number it currently
        // shows; setCall must run before any tap because cp is used directly.
        holder.tvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cp.getCall(model.getMember_phone());
            }
        });


        return convertView;

    }

    static class Holder {
        TextView name;
        TextView phone;
        TextView time;
        TextView destination;
        TextView tvButton;
        TextView mileage;//公里数
        TextView money;//金额
    }

    public interface CallPhone {
        void getCall(String phone);
    }

    public void setCall(CallPhone cp) {
        this.cp = cp;
    }

}
