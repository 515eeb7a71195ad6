/*
 * Feeds a list of banks to a list view, one row each. setData swaps in the caller's list itself,
 * not a copy, and asks the view to redraw, so later changes to that list show only after another
 * notify.
 */
package com.taldatec.moboplus.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatec.moboplus.R;
import com.taldatec.moboplus.types.Bank;
import com.taldatec.moboplus.types.Types;

import java.util.ArrayList;

/**
 * Rows of bank_list_item: the bank's icon and name.
 */
public class BankAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Empty at the start, so getCount is 0 before setData is called.
	 */
	private ArrayList<Bank> list = new ArrayList<Bank>();

	public BankAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setData(ArrayList<Bank> list) {
		this.list = list;
		notifyDataSetChanged();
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
		// The id is the position, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent; a row handed back as convertView is reused, and only its
			// icon and name are set again.
			convertView = inflater.inflate(R.layout.bank_list_item, null);
		}
		Bank bank = list.get(position);
		((ImageView) convertView.findViewById(R.id.bank_icon)).setImageResource(Types.getImage(bank.code));
		((TextView) convertView.findViewById(R.id.bank_name)).setText(bank.name);
		return convertView;
	}
}
