/*
 * Shows Station rows with a label and a number, and adds a refresh button for stations that are of
 * type PL_DL and callable. Rows are recycled through a ViewHolder stored in the view's tag. The
 * refresh button opens the StationsTabFragment's refresh dialog for the station bound at that
 * moment. The list is held by reference, and getItemId returns the position.
 */
package com.elrilor.mercure.smart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrilor.mercure.smart.R;
import com.elrilor.mercure.smart.fragment.StationsTabFragment;
import com.elrilor.mercure.smart.vo.Station;

import java.util.ArrayList;

public class StationAdapter extends BaseAdapter {
	public static class ViewHolder {
		public TextView label;
		public TextView number;
		public ImageButton refreshStation;
	}

	/**
	 * Inner class so that onClick can reach parentFragment. The station is fixed when the listener
	 * is built, which is why a new listener is set on every bind.
	 */
	public class RefreshStationClickListener implements View.OnClickListener {
		private Station station;

		public RefreshStationClickListener(Station station) {
			this.station = station;
		}

		@Override
		public void onClick(View v) {
			parentFragment.showRefreshStationDialog(this.station);
		}

		public Station getStation() {
			return station;
		}
	}

	private LayoutInflater myInflater;

	private StationsTabFragment parentFragment;
	private ArrayList<Station> stationsList;

	public StationAdapter(Context context, ArrayList<Station> stationsVO, StationsTabFragment stationsTabFragment) {
		// keep reference to given station list (modification is stick to)
		this.myInflater = LayoutInflater.from(context);
		this.stationsList = stationsVO;
		this.parentFragment = stationsTabFragment;
	}

	@Override
	public int getCount() {
		return stationsList == null ? 0 : stationsList.size();
	}

	@Override
	public Object getItem(int position) {
		return stationsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder viewHolder;

		if (view == null) {
			view = myInflater.inflate(R.layout.row_station, null);
			viewHolder = new ViewHolder();
			viewHolder.label = (TextView) view.findViewById(R.id.textViewStationLabel);
			viewHolder.number = (TextView) view.findViewById(R.id.textViewStationNumber);
			viewHolder.refreshStation = (ImageButton) view.findViewById(R.id.imageButtonRefreshStation);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.label.setText((stationsList.get(position)).getLabel());
		viewHolder.number.setText(String.valueOf(stationsList.get(position).getNumber()));
		// For example, a callable PL_DL station shows the button. A network station, or a PL_DL
		// station that is not callable, hides it with GONE so it takes no space in the row.
		if (stationsList.get(position).getType() == Station.TYPE_PL_DL && stationsList.get(position).getIsCallable()) {
			viewHolder.refreshStation.setVisibility(View.VISIBLE);
			viewHolder.refreshStation.setOnClickListener(new RefreshStationClickListener(stationsList
					.get(position)));
			// A focusable button inside a list row takes focus away from the row and blocks item
			// clicks, so making it non-focusable keeps the row itself clickable.
			viewHolder.refreshStation.setFocusable(false);
		} else {
			viewHolder.refreshStation.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
