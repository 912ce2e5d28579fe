package com.gallatia.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the app's list adapters: the context rows are inflated with (ct) and the list the
 * rows show. The list is private so that it never hides the list field of a subclass's outer
 * class, which the subclasses read by its simple name.
 */
public abstract class SMBaseAdapter extends BaseAdapter {
	protected Context ct;
	private List list;

	public SMBaseAdapter(Context ct, List list) {
		this.ct = ct;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
