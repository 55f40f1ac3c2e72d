/*
 * Binds a list of string-keyed maps, one per charging trade record, to row views for a ListView.
 * getView inflates the row layout only when no recycled view is offered. It caches the row's child
 * views in a holder stored as the view's tag, then fills every field from the map at that
 * position. The list is held by reference, so rows show whatever it contains when the ListView
 * next asks for them.
 */
package com.dormedor.ev1886.charge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class ChargeListAdapter extends BaseAdapter {
    private LayoutInflater customInflater;
    private List<? extends Map<String, ?>> customData;
    private int customResource;

    public ChargeListAdapter(Context context, List<? extends Map<String, ?>> data, int resource) {
        this.customData = data;
        this.customResource = resource;
        customInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return customData.size();
    }

    @Override
    public Object getItem(int position) {
        return customData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever the list's order or size changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewItemHolder item;
        if (convertView == null) {
            // Inflating with a null parent means the row root's layout attributes are not resolved
            // against the ListView.
            convertView = customInflater.inflate(customResource, null);
            item = new ListViewItemHolder();
            item.imgCard = (ImageView) convertView.findViewById(R.id.img_chg_card);
            item.tradeAddr = (TextView) convertView.findViewById(R.id.txt_trade_addr);
            item.tradeNo = (TextView) convertView.findViewById(R.id.txt_Fee1);
            item.stakeNo = (TextView) convertView.findViewById(R.id.txt_Fee2);
            item.total = (TextView) convertView.findViewById(R.id.txt_Fee3);
            item.startTime = (TextView) convertView.findViewById(R.id.txt_chg_start_time);
            item.endTime = (TextView) convertView.findViewById(R.id.txt_chg_end_time);
            item.tradeStatus = (TextView) convertView.findViewById(R.id.txt_trade_status);

            // The holder rides on the view so a recycled row skips the findViewById lookups.
            convertView.setTag(item);
        } else {
            item = (ListViewItemHolder) convertView.getTag();
        }
        // 将数据显示到自定义的ListView区域中
        Map<String, ?> map = customData.get(position);
        // Every map value is cast to String, so a non-String value under any of these keys throws
        // ClassCastException. With an empty card number the card icon is hidden and the addr value
        // takes the address slot. With a card number such as "A123", the icon shows and "A123"
        // replaces the address.
        String cardno = (String)map.get("cardno");
        if (StringUtils.isEmpty(cardno)) {
            item.imgCard.setVisibility(View.GONE);
            item.tradeAddr.setText((String)map.get("addr"));
        } else {
            // Visibility is set in both branches because a recycled row may still carry GONE from
            // another position.
            item.imgCard.setVisibility(View.VISIBLE);
            item.tradeAddr.setText(cardno);
        }

        item.tradeNo.setText((String)map.get("tradeno"));
        item.stakeNo.setText((String)map.get("stakeno"));
        item.total.setText((String)map.get("total"));
        item.startTime.setText((String)map.get("time1"));
        item.endTime.setText((String)map.get("time2"));
        item.tradeStatus.setText((String)map.get("ispay"));

        return convertView;
    }

    // 构建展示ListView内容的control区域
    private class ListViewItemHolder {
        /**
         * One slot per view in the row layout, filled once at inflation and reused for every
         * position the row later shows.
         */
        ImageView imgCard;
        TextView tradeAddr;
        TextView tradeNo;
        TextView stakeNo;
        TextView total;
        TextView startTime;
        TextView endTime;
        TextView tradeStatus;
    }
}
