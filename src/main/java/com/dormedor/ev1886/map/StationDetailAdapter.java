/*
 * SimpleAdapter for a station's charge-point rows: the base class binds the from/to columns, then
 * getView overwrites three TextViews from codes in the row map. Every branch sets both the text
 * and the colour or background, so a recycled row never keeps another row's look.
 */
package com.dormedor.ev1886.map;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dormedor.ev1886.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 站点充电桩列表：SimpleAdapter binds the raw values, then the status, type and praise codes are
 * turned into the texts map.StakeDetailActivity shows.
 */
public class StationDetailAdapter extends SimpleAdapter {
	private Context context;
	private ArrayList<HashMap<String, Object>> data;

	public StationDetailAdapter(Context context, ArrayList<HashMap<String, Object>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		HashMap<String, Object> map = data.get(position);

		TextView stake_free = (TextView) view.findViewById(R.id.txt_stake_free);
		// "99" shows 空闲 in green, "0" shows 繁忙 in yellow and "1" shows 故障 in red. Any other value,
		// including null or an Integer 99, shows 离线 in grey, because equals compares against
		// strings.
		Object isfree = map.get("free");
		if ("99".equals(isfree)) {
			stake_free.setText("空闲");
			stake_free.setTextColor(context.getResources().getColor(R.color.green));
		} else if ("0".equals(isfree)) {
			stake_free.setText("繁忙");
			stake_free.setTextColor(Color.YELLOW);
		} else if ("1".equals(isfree)) {
			stake_free.setText("故障");
			stake_free.setTextColor(Color.RED);
		} else {
			stake_free.setText("离线");
			stake_free.setTextColor(Color.GRAY);
		}

		TextView stake_type = (TextView) view.findViewById(R.id.txt_stake_type);
		// Types "1" and "2" choose a label and a background; any other value clears both, and
		// background resource 0 removes the background.
		Object type = map.get("type");
		if ("1".equals(type)) {
			stake_type.setText("快充");
			stake_type.setBackgroundResource(R.drawable.charge_type_quick);
		} else if ("2".equals(type)) {
			stake_type.setText("慢充");
			stake_type.setBackgroundResource(R.drawable.charge_type_slow);
		} else {
			stake_type.setText("");
			stake_type.setBackgroundResource(0);
		}

		TextView stake_goodview = (TextView) view.findViewById(R.id.txt_stake_goodview);
		Object praise = map.get("praise");
		// A missing or empty praise value shows 0; any other value is shown through its toString,
		// so 12 gives 12好评.
		if (praise == null || "".equals(praise)) {
			stake_goodview.setText("0好评");
		} else {
			stake_goodview.setText(praise + "好评");
		}
		return view;
	}
}
