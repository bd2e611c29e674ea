/*
 * Builds one list row per Alarm and recycles inflated rows through a ViewHolder kept in the row's
 * tag. getView fills the station and info numbers and labels. It then picks the icon and which
 * timestamp blocks to show from the alarm's state and acknowledge status, and enables or dims the
 * acknowledge checkbox. Tapping the checkbox sends the alarm id and the new checked value to the
 * owning AlarmsTabFragment, and the next bind reads the checked state back through isChecked.
 */
package com.elrilor.mercure.smart.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrilor.mercure.smart.Model;
import com.elrilor.mercure.smart.R;
import com.elrilor.mercure.smart.fragment.AlarmsTabFragment;
import com.elrilor.mercure.smart.vo.Alarm;

import java.util.ArrayList;

public class AlarmAdapter extends BaseAdapter {
	/**
	 * Caches the child views of one row so that rebinding a recycled row skips the findViewById
	 * lookups.
	 */
	public static class ViewHolder {
		public TextView stationLabel;
		public TextView startTimestamp;
		public TextView endTimestamp;
		public ImageView ic_alarm;
		public TextView acknowledgeTimestamp;
		public CheckBox acknowledgeCheckBox;
		public TextView stationNumber;
		public TextView infoLabel;
		public TextView infoNumber;
	}

	private LayoutInflater myInflater;
	/**
	 * Shared with the caller, not copied, so later calls read changes the caller makes. getCount
	 * treats null as empty, but getItem and getView assume it is non-null.
	 */
	private ArrayList<Alarm> alarmsList;
	/**
	 * Receives the acknowledge checkbox clicks for every row.
	 */
	private AlarmsTabFragment parentFragment;

	public AlarmAdapter(Context context, ArrayList<Alarm> alarmsVO, AlarmsTabFragment fragment) {
		// keep link on inflater
		this.myInflater = LayoutInflater.from(context);
		this.alarmsList = alarmsVO;
		this.parentFragment = fragment;
	}

	@Override
	public int getCount() {
		return alarmsList == null ? 0 : alarmsList.size();
	}
	@Override
	public Object getItem(int position) {
		return alarmsList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id follows the position rather than the alarm
		// when the list changes.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder viewHolder;
		Alarm alarmVO = alarmsList.get(position);

		if (view == null) {
			view = myInflater.inflate(R.layout.row_alarm, null);
			viewHolder = new ViewHolder();
			viewHolder.ic_alarm = (ImageView) view.findViewById(R.id.imageViewAlarm);
			viewHolder.acknowledgeCheckBox = (CheckBox) view.findViewById(R.id.checkBoxAcknowledge);
			// The listener is attached once per inflated row and reads the alarm id from the
			// checkbox tag at click time, so a recycled row reports whichever alarm it currently
			// shows.
			viewHolder.acknowledgeCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = (Integer)v.getTag();
					boolean checked = ((CompoundButton)v).isChecked();
					parentFragment.updateCheckedStatusForId(id, checked);
				}
			});
			viewHolder.stationNumber = (TextView) view.findViewById(R.id.stationNumber);
			viewHolder.stationLabel = (TextView) view.findViewById(R.id.stationLabel);
			viewHolder.infoLabel = (TextView) view.findViewById(R.id.infoLabel);
			viewHolder.infoNumber = (TextView) view.findViewById(R.id.infoNumber);

			// The three timestamp blocks share one sub-layout, so each TextView is searched inside
			// its own container; otherwise all three lookups would resolve to the same
			// elementTextView.
			viewHolder.startTimestamp= (TextView) view.findViewById(R.id.startElement).findViewById(R.id.elementTextView);
			viewHolder.endTimestamp= (TextView) view.findViewById(R.id.endElement).findViewById(R.id.elementTextView);
			viewHolder.acknowledgeTimestamp= (TextView) view.findViewById(R.id.acknowledgeElement).findViewById(R.id.elementTextView);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// This is an OnClickListener rather than a checked-change listener, so this programmatic
		// setChecked does not call back into the fragment. The tag is refreshed on every bind
		// before any click can arrive.
		viewHolder.acknowledgeCheckBox.setChecked(alarmVO.isChecked());
		viewHolder.acknowledgeCheckBox.setTag(alarmVO.getId());

		viewHolder.stationNumber.setText(String.valueOf(alarmVO.getStationNumber()));
		viewHolder.stationLabel.setText(alarmVO.getStationLabel());

		viewHolder.infoNumber.setText(String.valueOf(alarmVO.getInfoNumber()));
		viewHolder.infoLabel.setText(alarmVO.getInfoLabel());

		// These two containers are looked up on each bind rather than cached in the holder.
		View endElement = view.findViewById(R.id.endElement);
		View acknowledgeElement = view.findViewById(R.id.acknowledgeElement);

		// Disappeared alarms show no icon and only the end block. Acked alarms show the green icon
		// and only the acknowledge block. Any other alarm shows the red icon and neither block.
		// Every branch sets all three visibilities, so a recycled row never keeps the previous
		// alarm's layout.
		if (alarmVO.getState() == Alarm.STATE_DISAPPEARED) {
			viewHolder.ic_alarm.setVisibility(View.INVISIBLE);
			endElement.setVisibility(View.VISIBLE);
			acknowledgeElement.setVisibility(View.GONE);
		} else {
			if (alarmVO.getAckStatus() == Alarm.ACK_STATUS_ACKED) {
				viewHolder.ic_alarm.setVisibility(View.VISIBLE);
				viewHolder.ic_alarm.setImageResource(R.drawable.alarme_verte);
				endElement.setVisibility(View.GONE);
				acknowledgeElement.setVisibility(View.VISIBLE);
			} else {
				viewHolder.ic_alarm.setVisibility(View.VISIBLE);
				viewHolder.ic_alarm.setImageResource(R.drawable.alarme_rouge);
				endElement.setVisibility(View.GONE);
				acknowledgeElement.setVisibility(View.GONE);
			}
		}

		// The acknowledge test ignores the state, so a disappeared alarm that is not acked stays
		// checkable when the Model singleton allows the user to acknowledge.
		if (alarmVO.getAckStatus() == Alarm.ACK_STATUS_ACKED || !Model.getInstance().getUserCanAck()) {
			viewHolder.acknowledgeCheckBox.setEnabled(false);
			// setAlpha exists from Honeycomb (API 11), so newer devices dim the box to 0.3 and
			// older ones hide it. The else branch restores both, so recycled rows do not stay
			// dimmed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				viewHolder.acknowledgeCheckBox.setAlpha(.3f);
			} else {
				viewHolder.acknowledgeCheckBox.setVisibility(View.INVISIBLE);
			}
		} else {
			viewHolder.acknowledgeCheckBox.setEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				viewHolder.acknowledgeCheckBox.setAlpha(1f);
			} else {
				viewHolder.acknowledgeCheckBox.setVisibility(View.VISIBLE);
			}
		}

		// A null timestamp is written as empty text so that a recycled row never shows the
		// previous alarm's time.
		if (alarmVO.getStartDateTime() != null) {
			viewHolder.startTimestamp.setText(alarmVO.getStartDateTime());
		} else {
			viewHolder.startTimestamp.setText("");
		}
		// This block is only filled when visible, which relies on the visibility set above. A
		// hidden block keeps whatever text it had before.
		if (endElement.getVisibility() == View.VISIBLE) {
			((ImageView) endElement.findViewById(R.id.elementImageView)).setImageResource(R.drawable.disparition);
			if (alarmVO.getEndDateTime() != null)
				viewHolder.endTimestamp.setText(alarmVO.getEndDateTime());
			else
				viewHolder.endTimestamp.setText("");
		}
		if (acknowledgeElement.getVisibility() == View.VISIBLE) {
			((ImageView) acknowledgeElement.findViewById(R.id.elementImageView)).setImageResource(R.drawable.acquit);
			if (alarmVO.getAckDateTime() != null)
				viewHolder.acknowledgeTimestamp.setText(alarmVO.getAckDateTime());
			else
				viewHolder.acknowledgeTimestamp.setText("");
		}

		return view;
	}
}
