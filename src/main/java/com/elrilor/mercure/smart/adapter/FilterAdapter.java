/*
 * Adapts a Station list for a filter choice, with an extra first entry that means all stations.
 * Position 0 is that entry: getItem returns null, getItemId returns -1, and the row shows a label
 * from a string resource. Any other position n maps to stationsList.get(n - 1). The list is held
 * by reference, so each call reads its current contents.
 */
package com.elrilor.mercure.smart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrilor.mercure.smart.R;
import com.elrilor.mercure.smart.vo.Station;

import java.util.ArrayList;

public class FilterAdapter extends BaseAdapter {
	public static class ViewHolder {
		public TextView label;
	}
	
	private LayoutInflater myInflater;
	private ArrayList<Station> stationsList;
	/**
	 * Read once in the constructor from the given context's resources.
	 */
	private String labelForAll;

	public FilterAdapter(Context context, ArrayList<Station> stationsVO) {
		// keep reference to given station list (modification is stick to)
		this.stationsList = stationsVO;
		this.labelForAll = context.getResources().getString(R.string.filter_alarm_station_all);
		this.myInflater = LayoutInflater.from(context);
	}
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	@Override
	public int getCount() {
		// One more than the station count to make room for the all entry; a null list still yields
		// that single row.
		return stationsList == null ? 1 : stationsList.size()+1;
	}
	@Override
	public Object getItem(int position) {
		if (position == 0) {
			return null;
		}
		return stationsList.get(position-1);
	}
	@Override
	public long getItemId(int position) {
		if (position == 0) {
			// -1 marks the all-stations entry for callers that read ids. Station rows return the
			// Station's own id, not their position.
			return -1L;
		}
		return stationsList.get(position-1).getId();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder viewHolder;

		if (view == null) {
			view = myInflater.inflate(R.layout.row_filter, null);
			viewHolder = new ViewHolder();
			viewHolder.label = (TextView) view.findViewById(R.id.textViewFilterStationLabel);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		if (position == 0) {
			viewHolder.label.setText(labelForAll);
		} else {
			Station stationVO = stationsList.get(position-1);
			// For example, number 12 and label "North" show as "12  North", with two spaces
			// between them.
			viewHolder.label.setText(stationVO.getNumber()+"  "+stationVO.getLabel());
		}

		return view;
	}
}
