/*
 * Turns a list of Person into spinner rows: getView and getDropDownView both delegate to bind,
 * passing only a different platform layout, and bind reuses a recycled row when given one and
 * writes the person's name into it.
 */
package com.gallatia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallatia.base.Person;

import java.util.List;

/**
 * Spinner adapter over a list of Person: each row and each drop-down row is a text line with
 * the person's name.
 */
public class MyAdapter extends BaseAdapter {
	private List<Person> persons;
	private Context context;

	public MyAdapter(Context context, List<Person> persons) {
		this.context = context;
		// The list is kept by reference, so later changes to it show up once the spinner is told
		// its data changed.
		this.persons = persons;
	}

	@Override
	public int getCount() {
		return persons.size();
	}

	@Override
	public Object getItem(int position) {
		return persons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row's position, so an item's id shifts when items before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View bind(int position, View convertView, ViewGroup parent, int layout) {
		if (convertView == null) {
			// Passing parent with attach false lets the row take its layout parameters from the
			// spinner without being added to it twice.
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		// Both platform spinner layouts hold the text view under the id text1.
		TextView tv_name = (TextView) convertView.findViewById(android.R.id.text1);
		tv_name.setText(persons.get(position).getName());
		return convertView;
	}
}
