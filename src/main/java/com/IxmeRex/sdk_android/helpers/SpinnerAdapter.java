/*
 * Adapts a list of IItem objects to a Spinner, showing each item's getValue text in the platform
 * simple_spinner_dropdown_item row for both the closed view and the dropdown.
 */
package com.IxmeRex.sdk_android.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.IxmeRex.sdk_android.models.interfaces.IItem;

import java.util.ArrayList;

public class SpinnerAdapter<T extends IItem> extends ArrayAdapter<T> {
	/**
	 * getCount and getItem read this caller-owned list directly, so its current contents decide
	 * the count and the items.
	 */
	private final ArrayList<T> localDataSet;

	public SpinnerAdapter(Context context, int resource, ArrayList<T> objects) {
		super(context, resource, objects);
		this.localDataSet = objects;
	}

	/**
	 * Inflates a new row on every call and ignores convertView. A null item shows an empty label,
	 * and the "" + prefix turns a null getValue into the text "null".
	 */
	private View getCustomView(int pos, ViewGroup parent) {
		T current = getItem(pos);
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

		TextView name = row.findViewById(android.R.id.text1);
		name.setText("" + (current != null ? current.getValue() : ""));

		return row;
	}

	@Override
	public int getCount() {
		return localDataSet.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, parent);
	}

	@Override
	public T getItem(int position) {
		return this.localDataSet.get(position);
	}
}
