/*
 * Feeds a ListView from a list of maps and decides for each row, from its "tag" value, whether to
 * draw a header or a menu entry. isTag drives the view type, the enabled state and the layout that
 * getView inflates, so the three always agree. Both lists are kept as passed in, not copied.
 */
package com.dormedor.ev1886.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormedor.ev1886.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grouped menu: rows whose "tag" is in listTag are section headers (not clickable), the others
 * are menu entries {menuid, img, name}. One row per list entry.
 */
public class GroupListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayList<HashMap<String, Object>> list;
	private final List<String> listTag;

	public GroupListAdapter(Context context, ArrayList<HashMap<String, Object>> list,
			List<String> listTag) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.listTag = listTag;
	}

	/**
	 * True when the row's "tag" value equals an element of listTag; a row without "tag" gives
	 * null, which matches only if listTag holds null.
	 */
	private boolean isTag(int position) {
		return listTag.contains(list.get(position).get("tag"));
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
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two row kinds, so ListView recycles header views only into header rows and entry views
		// only into entry rows; getItemViewType must return 0 or 1 to match.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isTag(position) ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Makes ListView ask isEnabled for each row, which keeps headers from being clicked or
		// selected.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isTag(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isTag(position)) {
			if (convertView == null) {
				// A header shows only its static layout; nothing from the map is bound to it.
				convertView = inflater.inflate(R.layout.group_list_tag, parent, false);
			}
			return convertView;
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_list_item, parent, false);
		}
		HashMap<String, Object> map = list.get(position);
		ImageView img = (ImageView) convertView.findViewById(R.id.group_list_item_img);
		TextView name = (TextView) convertView.findViewById(R.id.group_list_item_name);
		// A resource id stored as an Integer; when it is absent, the image is cleared so a
		// recycled view does not keep the previous row's icon.
		Object res = map.get("img");
		if (res != null) {
			img.setImageResource((Integer) res);
		} else {
			img.setImageDrawable(null);
		}
		name.setText((String) map.get("name"));
		return convertView;
	}
}
