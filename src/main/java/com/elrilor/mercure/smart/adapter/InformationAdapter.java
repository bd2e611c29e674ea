/*
 * Shows the Information entries of one Station as rows with number, label, value, suffix and an
 * optional edit button. The station's type picks the row layout. Within that layout, one of two
 * value sections is shown depending on whether the entry carries a non-empty label/value list. For
 * network stations, each row also shows the station number, label and timestamp of that entry's
 * own station. The edit button opens the StationsTabFragment's edit dialog when the entry is
 * editable and the Model singleton allows setting values.
 */
package com.elrilor.mercure.smart.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrilor.mercure.smart.Model;
import com.elrilor.mercure.smart.R;
import com.elrilor.mercure.smart.fragment.StationsTabFragment;
import com.elrilor.mercure.smart.vo.Information;
import com.elrilor.mercure.smart.vo.InformationLabelValue;
import com.elrilor.mercure.smart.vo.Station;

import java.util.ArrayList;
import java.util.List;

public class InformationAdapter extends BaseAdapter {
	private static final String TAG = "InformationsAdapter";
	/**
	 * The view type for entries that carry a label/value list; these entries use the _NAN view
	 * ids.
	 */
	private static final int TYPE_DOUBLE_NAN = 0;
	private static final int TYPE_DOUBLE = 1;

	public static class ViewHolder {
		public TextView stationNumber;
		public TextView stationLabel;
		public TextView timestamp;
		public TextView number;
		public TextView label;
		public TextView value;
		public TextView suffix;
		public ImageButton editConsigne;

	}

	/**
	 * Binds one Information to an edit button. It is an inner class so that onClick can reach
	 * parentFragment.
	 */
	public class EditInformationClickListener implements View.OnClickListener {
		private Information information;

		public EditInformationClickListener(Information i) {
			this.information = i;
		}

		@Override
		public void onClick(View v) {
			parentFragment.showInformationEditDialog(this.information);
		}

		public Information getInformation() {
			return information;
		}
	}

	private LayoutInflater myInflater;

	private Station station;
	private StationsTabFragment parentFragment;
	private StationsTabFragment.SetInformationValueTask mSetInformationValueTask = null;

	/**
	 * Taken from the station in the constructor, and the cast assumes the station returns an
	 * ArrayList. Later calls see edits made to the station's list.
	 */
	private ArrayList<Information> informationsList;

	public InformationAdapter(Context context, Station station, StationsTabFragment stationsTabFragment) {
		// keep reference to the station's information list (modification is stick to)
		this.myInflater = LayoutInflater.from(context);
		this.station = station;
		this.informationsList = (ArrayList<Information>) station.getInformationsList();
		this.parentFragment = stationsTabFragment;
	}

	@Override
	public int getCount() {
		return informationsList == null ? 0 : informationsList.size();
	}

	@Override
	public Object getItem(int position) {
		return informationsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// informations with a label/value list use the NAN layout
		List<InformationLabelValue> informationLabelValue = informationsList.get(position).getListLabelValue();
		// For example, an entry with three label/value pairs yields type 0, while a null or empty
		// list yields type 1.
		if (informationLabelValue != null && !informationLabelValue.isEmpty()) {
			return TYPE_DOUBLE_NAN;
		}
		return TYPE_DOUBLE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder viewHolder;
		Information informationVO = informationsList.get(position);
		int viewType = getItemViewType(position);

		Log.d(TAG, "getView " + position + " " + convertView + " type=" + viewType);

		// The holder is stored empty here. Its fields are filled on every bind below, because
		// which view ids apply depends on the current position's type rather than on the type the
		// row first had.
		if (view == null) {
			viewHolder = new ViewHolder();
			// The layout is chosen per station, so every row of one adapter uses the same layout,
			// and that layout must contain both the _NAN and the plain id sets.
			if (this.station.getType() == Station.TYPE_PL_DL) {
				view = myInflater.inflate(R.layout.row_information_pl_dl, null);
			} else {
				view = myInflater.inflate(R.layout.row_information_network, null);
			}
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
				
		// Each case shows its own value container and hides the other, so a recycled row that
		// switches type shows only the matching section. In the NAN case the value TextView is
		// hidden but still receives text below.
		switch (viewType) {
		case TYPE_DOUBLE_NAN:
			viewHolder.number = (TextView) view.findViewById(R.id.textViewNumber_NAN);
			viewHolder.label = (TextView) view.findViewById(R.id.textViewLabel_NAN);
			viewHolder.value = (TextView) view.findViewById(R.id.textViewValue_NAN);
			viewHolder.suffix = (TextView) view.findViewById(R.id.textViewSuffix_NAN);
			viewHolder.editConsigne = (ImageButton) view.findViewById(R.id.imageButtonEditConsigne_NAN);

			view.findViewById(R.id.layout_value_NAN).setVisibility(View.VISIBLE);
			view.findViewById(R.id.layout_Value).setVisibility(View.GONE);

			viewHolder.value.setVisibility(View.GONE);

			break;
		case TYPE_DOUBLE:
			viewHolder.number = (TextView) view.findViewById(R.id.textViewNumber);
			viewHolder.label = (TextView) view.findViewById(R.id.textViewLabel);
			viewHolder.value = (TextView) view.findViewById(R.id.textViewValue);
			viewHolder.suffix = (TextView) view.findViewById(R.id.textViewSuffix);
			viewHolder.editConsigne = (ImageButton) view.findViewById(R.id.imageButtonEditConsigne);

			view.findViewById(R.id.layout_value_NAN).setVisibility(View.GONE);
			view.findViewById(R.id.layout_Value).setVisibility(View.VISIBLE);

			viewHolder.value.setVisibility(View.VISIBLE);

			break;
		}
		// N° station et label visible pour Network station
		if (this.station.getType() == Station.TYPE_NETWORK) {
			// Network rows take their station fields from each Information's own station rather
			// than from the adapter's station, so one list can mix entries from several stations;
			// getStation must not be null here.
			switch (viewType) {
			case TYPE_DOUBLE_NAN:
				viewHolder.stationNumber = (TextView) view.findViewById(R.id.textViewStationNumber_NAN);
				viewHolder.stationLabel = (TextView) view.findViewById(R.id.textViewStationLabel_NAN);
				viewHolder.timestamp = (TextView) view.findViewById(R.id.textViewTimestamp_NAN);
				break;
			case TYPE_DOUBLE:
				viewHolder.stationNumber = (TextView) view.findViewById(R.id.textViewStationNumber);
				viewHolder.stationLabel = (TextView) view.findViewById(R.id.textViewStationLabel);
				viewHolder.timestamp = (TextView) view.findViewById(R.id.textViewTimestamp);
				break;

			}

			Station s = informationVO.getStation();
			viewHolder.stationNumber.setText(String.valueOf(s.getNumber()));
			viewHolder.stationLabel.setText(s.getLabel());
			viewHolder.timestamp.setText(informationVO.getTimestamp());
		}

		viewHolder.number.setText(String.valueOf(informationVO.getNumber()));
		viewHolder.label.setText(informationVO.getLabel());
		viewHolder.value.setText(informationVO.getValue());
		viewHolder.suffix.setText(informationVO.getSuffix());
		// The else branch sets GONE so a recycled row never keeps an earlier button. A new
		// listener is set on every bind, so it always targets the entry now shown.
		if (informationVO.getIsEditable() && Model.getInstance().getUserCanSetValue()) {
			viewHolder.editConsigne.setVisibility(View.VISIBLE);
			viewHolder.editConsigne.setOnClickListener(new EditInformationClickListener(informationVO));
		} else {
			viewHolder.editConsigne.setVisibility(View.GONE);
		}

		return view;

	}
}
