/*
 * A generic base adapter that keeps its rows in one ArrayList and leaves only getView to
 * subclasses. Subclasses bind rows with mInflater and getItem, and getCount and getItem read the
 * same list. Every method that changes the list calls notifyDataSetChanged so the attached list or
 * grid redraws, except clearDataWithOutNotify.
 */
package com.cynefen.myptyoga.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cynefen.myptyoga.utils.MLog;

import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseArrayListAdapter<T> extends BaseAdapter {
	
	protected LayoutInflater mInflater;
	
	protected ArrayList<T> mLstData = new ArrayList<T>();
	
	protected Context mContext;
	
	public BaseArrayListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void setData(Collection<T> arrData) {
		
		// A null collection is only logged, so the rows already shown stay as they are.
		if (null == arrData) {
			MLog.e("arraylist adapter set null data");
		}
		else {
			
			// Replace rather than append: the list is cleared first, so setData with three items
			// always leaves exactly three rows.
			mLstData.clear();
			mLstData.addAll(arrData);
			notifyDataSetChanged();
			
		}
	}
	
	public void addData(int index, Collection<T> arrData) {
		
		// A null or empty collection returns early without notifying, so no redraw is triggered
		// for nothing.
		if (null == mLstData || null == arrData || arrData.size() <= 0) {
			return;
		}
		
		mLstData.addAll(index, arrData);
		notifyDataSetChanged();
	}
	
	public void addData(Collection<T> arrData) {
		
		if (null == mLstData || null == arrData || arrData.size() <= 0) {
			return;
		}
		
		mLstData.addAll(arrData);
		notifyDataSetChanged();
	}
	
	public void remove(int nPos) {
		
		// An out-of-range position is ignored; for a list of 5 rows, only positions 0 to 4 are
		// removed.
		if (nPos < 0 || mLstData.size() <= nPos) {
			return;
		}
		
		mLstData.remove(nPos);
		notifyDataSetChanged();
	}
	
	public void remove(T obj) {
		mLstData.remove(obj);
		notifyDataSetChanged();
	}
	
	public void insert(T obj, int nPos) {
		mLstData.add(nPos, obj);
		notifyDataSetChanged();
	}
	
	public void clearData() {
		if (null != mLstData) {
			mLstData.clear();
			notifyDataSetChanged();
		}
	}
	
	public void clearDataWithOutNotify() {
		if (null != mLstData) {
			mLstData.clear();
		}
	}
	
	/**
	 * Returns the adapter's own list object, so changes made through it bypass
	 * notifyDataSetChanged until a caller triggers one.
	 */
	public ArrayList<T> getAllData() {
		return mLstData;
	}
	
	public String getString(int nResID) {
		return mContext.getResources().getString(nResID);
	}
	
	@Override
	public int getCount() {
		return mLstData != null ? mLstData.size() : 0;
	}

	@Override
	public T getItem(int position) {
		// A position at or past the end yields null instead of an exception, so subclasses receive
		// null for it.
		return mLstData != null && position < mLstData.size() ? mLstData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its ID, so IDs shift when rows are inserted or removed.
		return position;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

}
