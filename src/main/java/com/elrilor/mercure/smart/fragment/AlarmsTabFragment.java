/*
 * Shows the alarms held by the Model singleton as a paged list and lets the user filter, load more
 * pages and acknowledge alarms. Alarm pages come from GetAlarmsTask, started by creation, swipe,
 * filter or scroll: page 0 replaces the Model list and adapter, and later pages are appended to
 * that same list. Selected alarms are acknowledged by a chain of AcknowledgeAlarmTask requests,
 * one id per request, and acknowledge-all uses one AcknowledgeAllAlarmsTask; both reload page 0
 * after a delay when they succeed. Each task clears its own m...Task field when it ends, and a
 * non-null mGetAlarmsTask blocks new scroll loads. The fields lastPageReceived and maxPageNumber
 * decide both the loading footer and whether scrolling requests another page.
 */
package com.elrilor.mercure.smart.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.elrilor.mercure.smart.Config;
import com.elrilor.mercure.smart.Model;
import com.elrilor.mercure.smart.R;
import com.elrilor.mercure.smart.activity.MainActivity;
import com.elrilor.mercure.smart.adapter.AlarmAdapter;
import com.elrilor.mercure.smart.adapter.FilterAdapter;
import com.elrilor.mercure.smart.asynctask.PCWinTask;
import com.elrilor.mercure.smart.view.DialogManager;
import com.elrilor.mercure.smart.view.FormatHelper;
import com.elrilor.mercure.smart.vo.Alarm;
import com.elrilor.mercure.smart.vo.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for alarms tab
 */
public class AlarmsTabFragment extends Fragment implements MainActivity.Listener, SwipeRefreshLayout.OnRefreshListener {

	//////////////////////////////////////////////////////////////////////////
	// Private constants
	//////////////////////////////////////////////////////////////////////////
	private static final String LOG_TAG = "AlarmsTabFragment";


	//////////////////////////////////////////////////////////////////////////
	// Private varialbles
	//////////////////////////////////////////////////////////////////////////

	private Context context;
	/**
	 * Lists the Model alarm list; while pages remain, footerView is attached, and the list then
	 * wraps the AlarmAdapter in a HeaderViewListAdapter.
	 */
	private ListView listView;
	/**
	 * One inflated loading row, reused for each addFooterView and removeFooterView call, so it is
	 * attached and removed by identity.
	 */
	private View footerView;
	private DialogManager dialogManager;
	/**
	 * Alarm state position chosen in the filter dialog; it is reused when the dialog opens again
	 * and is written to the Model only when doFilter runs.
	 */
	private int alarmStateSpinnerPositionTmp = 0;
	/**
	 * Station spinner position, restored when the dialog opens again; doFilter stores the selected
	 * item id in the Model, not this position.
	 */
	private int stationLabelSpinnerPositionTmp = 0;
	private Button acknowledgeButton;
	private View acknowledgeAllButton;
	/**
	 * Zero-based index of the last page the server reports. Starting at -1 keeps lastPageReceived
	 * (0) from being lower, so no footer is added and no scroll load starts before the first
	 * response.
	 */
	private int maxPageNumber = -1;
	/**
	 * Zero-based index of the last page merged into the list; the next scroll load asks for this
	 * value plus one.
	 */
	private int lastPageReceived = 0;
	/**
	 * Progress view for network work; the acknowledge paths keep it shown until the delayed reload
	 * finishes.
	 */
	private View loadingView;
	private Spinner alarmStateSpinner;
	private Spinner stationLabelSpinner;
	private SwipeRefreshLayout swipeLayout;
	private View view;
	/**
	 * Filter dialog views, assigned in showFilterDialog and also used by GetStationsTask while the
	 * dialog is open.
	 */
	private View filterScrollView;
	private View filterLoadingView;

	/**
	 * Each dialog field is paired with a flag below; onPause and onTimerFinish dismiss a dialog
	 * only when its flag is set.
	 */
	private AlertDialog filterDialog;
	private AlertDialog confirmAcknowledgeDialog;

	private boolean filterDialogDisplayed = false;
	private boolean confirmAcknowledgeDialogDisplayed = false;


	/**
	 * Set through activateRefreshAlarmList; when set and online, onCreateView loads page 0 again
	 * instead of showing the cached Model list.
	 */
	private boolean refreshAlarmListActivated = false;

	//////////////////////////////////////////////////////////////////////////
	// Private threads
	//////////////////////////////////////////////////////////////////////////
	private GetAlarmsTask mGetAlarmsTask = null;
	/**
	 * Each task field is non-null while its request runs, and each callback of that task sets it
	 * back to null. onDisconnect cancels only the alarm and station loads.
	 */
	private AcknowledgeAllAlarmsTask mAcknowledgeAllAlarmsTask = null;
	private AcknowledgeAlarmTask mAcknowledgeAlarmTask = null;
	private GetStationsTask mGetStationsTask = null;

	//////////////////////////////////////////////////////////////////////////
	// View creation
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Inflates the layout with the list view and a progress bar
	 * Get the context and instancie the dialog manager
	 * Set listeners to buttons
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Kept as a field because the tasks, dialogs and listeners below use it after this method
		// returns.
		context = getActivity();

		dialogManager = new DialogManager(getActivity());

		view = inflater.inflate(R.layout.fragment_alarms, container, false);
		listView = (ListView) view.findViewById(R.id.alarms_ListView);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		acknowledgeButton = (Button) view.findViewById(R.id.alarms_acknowledge_button);
		acknowledgeAllButton = view.findViewById(R.id.alarms_acknowledge_all_button);
		ImageButton filterButton = (ImageButton) view.findViewById(R.id.alarms_filter_button);
		View alarmsTextView = view.findViewById(R.id.alarms_textViewAlarmsList);
		//footer shown at the bottom of the listview while pages remain
		LayoutInflater loadingInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; it appears only once addFooterView attaches it to listView.
		footerView = loadingInflater.inflate(R.layout.loading_footer, null, false);
		loadingView = view.findViewById(R.id.download_status);

		// Both stay hidden until a request starts or an alarm is checked.
		loadingView.setVisibility(View.GONE);
		acknowledgeButton.setVisibility(View.GONE);
		acknowledgeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collects the ids of every checked alarm in list order; these become the queue
				// for the acknowledge chain.
				List<String> alarmsIdsList = new ArrayList<String>();
				for (Alarm currentAlarm : Model.getInstance().getAlarmsList()) {
					if (currentAlarm.isChecked()) {
						alarmsIdsList.add(String.valueOf(currentAlarm.getId()));
					}
				}
				if(Model.getInstance().isOnline(context)) {
					// updateAcknowledgeButtonVisibility shows this button only when some alarm is
					// checked, so the list holds at least one id here. The first id goes into this
					// request, and the rest are handed to the task, which sends them one by one
					// after each success.
					String alarmIdStr = alarmsIdsList.remove(0);
					List<BasicNameValuePair> parametersList = new ArrayList<BasicNameValuePair>();
					parametersList.add(new BasicNameValuePair("alarmId", alarmIdStr));
					// Stays visible through the whole chain and the delayed reload that follows
					// it.
					loadingView.setVisibility(View.VISIBLE);
					mAcknowledgeAlarmTask = new AcknowledgeAlarmTask(parametersList, alarmsIdsList);
					mAcknowledgeAlarmTask.execute();
				} else  {
					dialogManager.showNetworkErrorDialog();
				}
			}
		});

		// Without the acknowledge right, the acknowledge-all button becomes INVISIBLE, so it keeps
		// its space in the layout, and the alarms text view is shown.
		if (Model.getInstance().getUserCanAck()) {
			acknowledgeAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showConfirmAcknowledgeDialog();
				}
			});
		} else {
			acknowledgeAllButton.setVisibility(View.INVISIBLE);
			alarmsTextView.setVisibility(View.VISIBLE);
		}

		// Reuses the cached list unless a refresh was requested and the device is online. When
		// offline with a refresh pending, the cached list is shown and the flag stays set for the
		// next view creation.
		if(Model.getInstance().getAlarmsList() != null && !(refreshAlarmListActivated && Model.getInstance().isOnline(context))) {
			//there is already a listView of alarms
			if (lastPageReceived < maxPageNumber) {
				// Uses the paging values from earlier loads, still held in the fields. The footer
				// is added before setAdapter so the list wraps the new adapter together with it.
				listView.addFooterView(footerView);
			}
			listView.setAdapter(new AlarmAdapter(context, Model.getInstance().getAlarmsList(), this));
			updateAcknowledgeButtonVisibility();
		} else {
			//there is no existing listview
			refreshAlarmsList();
			// Cleared once the page 0 request is issued, or once the offline dialog is shown.
			refreshAlarmListActivated = false;
		}

		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});


		// Triggers loading of the next page when scrolling stops near the end of the list.
		listView.setOnScrollListener(new EndlessScrollListener());

		((MainActivity) getActivity()).registerAlarmListener(this);

		// update the buttons
		onHavingAlarmsUpdate();

		//Start timer
		Model.getInstance().startTimer();

		return view;
	}

	/**
	 * Update list when swipe down
	 */
	@Override
	public void onRefresh() {
		// Called by SwipeRefreshLayout when the user pulls down the list.
		Log.i(LOG_TAG, "onRefresh called from SwipeRefreshLayout");
		updateAlarmsList();
	}

	/**
	 * Function that updates the alarm list
	 */
	private void updateAlarmsList() {
		// The request runs asynchronously. The swipe circle stops right away, and loadingView
		// shows progress instead.
		refreshAlarmsList();
		swipeLayout.setRefreshing(false);   //stop the progress circle
		// Restart timer for canceling request
		Model.getInstance().startTimer();
	}

	@Override
	public void onPause() {
		// Dismisses every dialog this fragment may have open, using the same checks as
		// onTimerFinish.
		super.onPause();
		if (filterDialogDisplayed) {
			filterDialog.dismiss();
		}
		if (confirmAcknowledgeDialogDisplayed) {
			confirmAcknowledgeDialog.dismiss();
		}
		if(dialogManager.isNetworkErrorDialogDisplayed()) {
			dialogManager.getNetworkErrorDialog().dismiss();
		}
		if(dialogManager.isTimeoutErrorDialogDisplayed()) {
			dialogManager.getTimeoutErrorDialog().dismiss();
		}

	}

	//////////////////////////////////////////////////////////////////////////
	// Methods for parsing data
	//////////////////////////////////////////////////////////////////////////

	public void refreshAlarmsList() {

		// Requests page 0 with the current Model filter. The alarm state filter is stored as an
		// index into Config.ALARM_STATE_FILTER, and the station filter is sent as its id. Because
		// page 0 replaces the list, this is a full reload.
		if(Model.getInstance().isOnline(context)) {
			List<BasicNameValuePair> parametersList = new ArrayList<BasicNameValuePair>();
			parametersList.add(new BasicNameValuePair("filter", Config.ALARM_STATE_FILTER[Model.getInstance().getFilterAlarmState()]));
			parametersList.add(new BasicNameValuePair("filterStationId", String.valueOf(Model.getInstance().getFilterStationId())));
			parametersList.add(new BasicNameValuePair("pageIndex", "0")); // begin at first page
			// The same page size is the divisor used for maxPageNumber in GetAlarmsTask and the
			// size sent by the other page requests.
			parametersList.add(new BasicNameValuePair("pageSize", String.valueOf(Config.ALARMS_PAGE_SIZE)));
			loadingView.setVisibility(View.VISIBLE);
			mGetAlarmsTask = new GetAlarmsTask(parametersList, 0);
			mGetAlarmsTask.execute();
		} else {
			dialogManager.showNetworkErrorDialog();
		}
  	}

	/**
	 * The main looper runs the task once, one second later, on the UI thread. The loading view set
	 * by the acknowledge request stays visible until this reload ends, or is hidden when offline.
	 */
	public void refreshAlarmsListAfterDelay(){
		// The handler is bound to the main looper, so the runnable can touch views even though it
		// is posted from a task callback.
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable doAsynchronousTask = new Runnable() {
			@Override
			public void run() {

				// Builds the same page 0 request as refreshAlarmsList, but leaves loadingView
				// alone because the acknowledge request already made it visible.
				if (Model.getInstance().isOnline(context)) {
						List<BasicNameValuePair> parametersList = new ArrayList<BasicNameValuePair>();
						parametersList.add(new BasicNameValuePair("filter", Config.ALARM_STATE_FILTER[Model.getInstance().getFilterAlarmState()]));
						parametersList.add(new BasicNameValuePair("filterStationId", String.valueOf(Model.getInstance().getFilterStationId())));
						parametersList.add(new BasicNameValuePair("pageIndex", "0")); // begin at first page
						parametersList.add(new BasicNameValuePair("pageSize", String.valueOf(Config.ALARMS_PAGE_SIZE)));
						mGetAlarmsTask = new GetAlarmsTask(parametersList, 0);
						mGetAlarmsTask.execute();
				}else{
					// Offline: nothing will hide the loading view later, so it is hidden here.
					loadingView.setVisibility(View.GONE);
					dialogManager.showNetworkErrorDialog();
				}
				((MainActivity) context).restartTimerForHavingAlarmsTask(0);
			}
		};
		// Runs once, after Config.ALARM_ACK_REFRESH_DELAY milliseconds.
		handler.postDelayed(doAsynchronousTask, Config.ALARM_ACK_REFRESH_DELAY);
	}

	/**
	 * Only takes effect the next time onCreateView runs.
	 */
	public void activateRefreshAlarmList(){
		refreshAlarmListActivated = true;
	}

	/**
	 * Update the checked state status of the specified alert in the list
	 *
	 * @param alarmId: id of the alert
	 * @param status: true if the check box is checked
	 */
	public void updateCheckedStatusForId(int alarmId, boolean status) {
		// Linear search that stops at the first alarm with a matching id. If no alarm matches,
		// nothing changes, but button visibility is still recomputed.
		for(Alarm currentAlarm: Model.getInstance().getAlarmsList()) {
			if(currentAlarm.getId() == alarmId) {
				currentAlarm.setChecked(status);
				break;
			}
		}
		updateAcknowledgeButtonVisibility();
	}

	/**
	 * Update the visibility of the acknowledge button depending on the selected alerts
	 * If at least one alert is selected, the acknowledge button is shown
	 */
	private void updateAcknowledgeButtonVisibility() {
		// Stops scanning at the first checked alarm; an empty list leaves the button hidden.
		boolean existCheckedItem = false;
		for(Alarm currentAlarm: Model.getInstance().getAlarmsList()) {
			if(currentAlarm.isChecked()) {
				existCheckedItem = true;
				break;
			}
		}
		if(existCheckedItem) {
			acknowledgeButton.setVisibility(View.VISIBLE);
			// Raises the button above its siblings so the list does not cover it.
			acknowledgeButton.bringToFront();
		} else {
			acknowledgeButton.setVisibility(View.GONE);
		}
	}



	//////////////////////////////////////////////////////////////////////////
	// Methods for manage the filters dialog box
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Show the dialog filter box
	 */
	private void showFilterDialog() {
		// Set before the dialog is built, so a GetStationsTask that finishes while the dialog is
		// open can fill the station spinner.
		filterDialogDisplayed = true;
		//associate view
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View filterView = inflater.inflate(R.layout.dialog_alarm_filter, null);
		alarmStateSpinner = (Spinner) filterView.findViewById(R.id.spinner_filter_alarm_state);
		stationLabelSpinner = (Spinner) filterView.findViewById(R.id.spinner_filter_station_label);
		filterScrollView = filterView.findViewById(R.id.filter_scrollview);
		filterLoadingView = filterView.findViewById(R.id.loading_status);

		//setting dialog parameters
		if (Model.getInstance().getStationsList() != null) {
			filterLoadingView.setVisibility(View.GONE);
			filterScrollView.setVisibility(View.VISIBLE);
			FilterAdapter spinnerAdapter = new FilterAdapter(context, Model.getInstance().getStationsList());
			stationLabelSpinner.setAdapter(spinnerAdapter);
		} else{
			filterLoadingView.setVisibility(View.VISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
		}
		// Restores the positions from the last time the dialog was used, not the values stored in
		// the Model.
		alarmStateSpinner.setSelection(alarmStateSpinnerPositionTmp);
		stationLabelSpinner.setSelection(stationLabelSpinnerPositionTmp);

		//set listeners
		alarmStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				// Only the temporary position changes; the Model filter is updated when OK runs
				// doFilter.
				alarmStateSpinnerPositionTmp = position;
				return;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.i("nothing", "nothing");
				return;
			}
		});

		stationLabelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				stationLabelSpinnerPositionTmp = position;
				return;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.i("nothing", "nothing");
				return;
			}
		});
		//display the dialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.dialog_title_filter_alarms);
		// OK applies the filter and reloads; Cancel and the cancel listener only close the dialog
		// and clear its state.
		alertDialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				doFilter();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				filterDialogDisplayed = false;
				filterDialog.dismiss();
				filterDialog = null;
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				filterDialog = null;
				filterDialogDisplayed = false;
			}
		});
		// The view is set on the created dialog rather than on the builder.
		filterDialog = alertDialogBuilder.create();
		filterDialog.setView(filterView);
		filterDialog.show();
	}

	/**
	 * Do filter
	 */
	private void doFilter() {
		// The alarm state is stored as a spinner position, and the station as the id the station
		// adapter returns for the selected item.
		Model.getInstance().setFilterAlarmState(alarmStateSpinnerPositionTmp);
		Model.getInstance().setFilterStationId((int) stationLabelSpinner.getSelectedItemId());

		filterDialogDisplayed = false;
		filterDialog.dismiss();
		filterDialog = null;
		// The new filter only takes effect on the server through a fresh page 0 request.
		refreshAlarmsList();
	}

	//////////////////////////////////////////////////////////////////////////
	// Methods for manage the events on views
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Disconnect through the main activity
	 */
	private void disconnect() {
		((MainActivity) context).disconnect();
	}

	private void showConfirmAcknowledgeDialog() {
		// Cleared by the OK, Cancel and cancel callbacks; onPause and onTimerFinish read it to
		// decide whether to dismiss.
		confirmAcknowledgeDialogDisplayed = true;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.dialog_title_acknowledge_all);
		// set the dialog_alarm_ack_confirm layout to the alert dialog builder
		alertDialogBuilder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_alarm_ack_confirm, null));
		alertDialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Connectivity is checked when the user confirms, not when the dialog opens.
				if(Model.getInstance().isOnline(context)) {
					loadingView.setVisibility(View.VISIBLE);
					mAcknowledgeAllAlarmsTask = new AcknowledgeAllAlarmsTask();
					mAcknowledgeAllAlarmsTask.execute();
				} else {
					dialogManager.showNetworkErrorDialog();
				}
				confirmAcknowledgeDialogDisplayed = false;
				confirmAcknowledgeDialog .dismiss();
				confirmAcknowledgeDialog = null;
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				confirmAcknowledgeDialogDisplayed = false;
				confirmAcknowledgeDialog.dismiss();
				confirmAcknowledgeDialog = null;
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				confirmAcknowledgeDialog = null;
				confirmAcknowledgeDialogDisplayed = false;
			}
		});
		confirmAcknowledgeDialog = alertDialogBuilder.create();
		confirmAcknowledgeDialog.show();
	}

	private void showAckErrorDialog() {
		// Shown on a false result or on a failure code other than the not-connected and timeout
		// codes.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.error_alarms_acknowledge_title);
		// set the dialog_alarm_ack_error layout to the alert dialog builder
		alertDialogBuilder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_alarm_ack_error, null));
		alertDialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			// The listener is empty; the button only closes the dialog.
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		alertDialogBuilder.create().show();
	}

	//////////////////////////////////////////////////////////////////////////
	// Methods for manage the events on data
	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onTimerFinish() {
		// Dismisses every open dialog and returns true. The flags stay as they are because dismiss
		// does not call the cancel listeners.
		if (filterDialogDisplayed) {
			filterDialog.dismiss();
		}
		if (confirmAcknowledgeDialogDisplayed) {
			confirmAcknowledgeDialog.dismiss();
		}
		if(dialogManager.isNetworkErrorDialogDisplayed()) {
			dialogManager.getNetworkErrorDialog().dismiss();
		}
		if(dialogManager.isTimeoutErrorDialogDisplayed()) {
			dialogManager.getTimeoutErrorDialog().dismiss();
		}
		return true;
	}

	/* (non-Javadoc)
 * @see com.elrilor.mercure.smart.activity.MainActivity.Listener#onDisconnect()
 */
	@Override
	public boolean onDisconnect() {
		// Cancels only the alarm and station loads; a running acknowledge task is left to finish.
		// Returns false.
		if (mGetAlarmsTask != null){
			mGetAlarmsTask.cancel(true);
		}
		if (mGetStationsTask != null){
			mGetStationsTask.cancel(true);
		}
		return false;
	}

	@Override
	public boolean onHavingAlarmsUpdate() {
		// A disabled button is drawn at half opacity; the Model's having-alarms flag decides which
		// state applies.
		if (Model.getInstance().isHavingAlarms()) {
			acknowledgeAllButton.setEnabled(true);
			acknowledgeAllButton.setAlpha(1.0f);
		} else {
			acknowledgeAllButton.setEnabled(false);
			acknowledgeAllButton.setAlpha(0.5f);
		}
		return true;
	}

	@Override
	public boolean onKeyDown() {
		// Returns false, leaving key handling to the caller.
		return false;
	}


	//////////////////////////////////////////////////////////////////////////
	// Inner class
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Class for manage scroll actions
	 *
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Acts only when scrolling comes to rest, so at most one check runs per fling.
			if (scrollState == SCROLL_STATE_IDLE) {
				// getCount includes the footer. With 20 alarms plus the footer, the count is 21
				// and the threshold is 19, so the load starts once the last alarm (position 19) is
				// visible, more pages remain, and no alarm load is already running.
				if (listView.getLastVisiblePosition() >= listView.getCount() - 2 // on retire la dernière case
						&& (lastPageReceived < maxPageNumber)
						&& mGetAlarmsTask == null) {

					if(Model.getInstance().isOnline(context)) {
						List<BasicNameValuePair> parametersList = new ArrayList<BasicNameValuePair>();
						parametersList.add(new BasicNameValuePair("filter", Config.ALARM_STATE_FILTER[Model.getInstance().getFilterAlarmState()]));
						parametersList.add(new BasicNameValuePair("filterStationId", String.valueOf(Model.getInstance().getFilterStationId())));
						parametersList.add(new BasicNameValuePair("pageIndex", String.valueOf(lastPageReceived+1))); // begin at next page
						parametersList.add(new BasicNameValuePair("pageSize", String.valueOf(Config.ALARMS_PAGE_SIZE)));
						// Passing the page number tells onSuccess to append rather than replace
						// the list.
						mGetAlarmsTask = new GetAlarmsTask(parametersList, lastPageReceived+1);
						mGetAlarmsTask.execute();
					} else{
						dialogManager.showNetworkErrorDialog();
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
		}
	}

	/**
	 * Get Alarms Task
	 */

	public class GetAlarmsTask extends PCWinTask {

		//////////////////////////////////////////////////////////////////////////
		// Private constants
		//////////////////////////////////////////////////////////////////////////
		private static final String LOG_TAG = "GetAlarmsTask";
		private static final String SERVICE_NAME	= "SmartAlarmManager.svc/GetPagedAlarmsList";

		/**
		 * Zero-based page this request asks for; 0 replaces the list and any other value appends
		 * to it.
		 */
		private int page;

		//////////////////////////////////////////////////////////////////////////
		// Constructors
		//////////////////////////////////////////////////////////////////////////

		public GetAlarmsTask(List<BasicNameValuePair> parametersList, int page) {
			super(SERVICE_NAME, parametersList);
			this.page = page;
		}

		@Override
		protected void onSuccess(JSONObject jsonObject) {
			// Cleared first so the scroll listener can request the next page after this one, even
			// if parsing fails below.
			mGetAlarmsTask = null;

			loadingView.setVisibility(View.GONE);

			if (jsonObject.has("GetPagedAlarmsListResult")) {
				//parse the json object and return a list of Alarm
				try {
					//retrives json object in subnodes
					JSONObject jsonObjectResult = jsonObject.getJSONObject("GetPagedAlarmsListResult");
					//total number of alarms
					int itemCount = jsonObjectResult.getInt("ItemCount");
					Log.i(LOG_TAG,"total count: " + itemCount);
					//compute max page number
					if (itemCount == 0) {
						// ItemCount 0 needs its own case, because ceil(0) - 1 would give -1.
						maxPageNumber = 0;
					} else {
						// Gives the zero-based index of the last page. With a page size of 20, 45
						// items give ceil(2.25) - 1 = 2, and 40 items give 2 - 1 = 1.
						maxPageNumber = (int) Math.ceil(((double) itemCount) / Config.ALARMS_PAGE_SIZE) -1;
					}
					// create list of alarms
					ArrayList<Alarm> result = new ArrayList<Alarm>();
					JSONArray itemsList = jsonObjectResult.getJSONArray("ItemsList");
					for(int i = 0; i< itemsList.length() ; i++) {
						JSONObject itemJson = itemsList.getJSONObject(i);
						// Each item is parsed in its own try block, so a malformed alarm is
						// skipped while the others are kept.
						try {
							// create alarm objects
							int id = itemJson.getInt("Id");
							int stationNumber = itemJson.getInt("StationNumber");
							String stationName = itemJson.getString("StationName");
							int informationNumber = itemJson.getInt("InformationNumber");
							String informationName = itemJson.getString("InformationName");
							int state = itemJson.getInt("State");
							int ackStatus = itemJson.getInt("AckStatus");
							// Each date stays an empty string when its key is absent from the
							// item.
							String lastAppearanceDate = "";
							if(itemJson.has("LastAppearanceDate")) {
								lastAppearanceDate = FormatHelper.deserializeJsonDate(itemJson.getString("LastAppearanceDate"));
							}
							String lastDisappearanceDate = "";
							if(itemJson.has("LastDisappearanceDate")) {
								lastDisappearanceDate = FormatHelper.deserializeJsonDate(itemJson.getString("LastDisappearanceDate"));
							}
							String acknowledgeDate = "";
							if(itemJson.has("AcknowledgeDate")) {
								acknowledgeDate = FormatHelper.deserializeJsonDate(itemJson.getString("AcknowledgeDate"));
							}
							result.add(new Alarm(id, stationNumber, stationName, informationNumber, informationName, state, ackStatus, lastAppearanceDate, lastDisappearanceDate, acknowledgeDate));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					// update list view

					if (page == 0) {
						// The same list object goes to both the Model and the adapter, so later
						// pages added through the Model appear in the adapter. Check states from
						// the old list are lost, so button visibility is recomputed.
						Model.getInstance().setAlarmsList(result);
						listView.setAdapter(new AlarmAdapter(context, result, AlarmsTabFragment.this));
						updateAcknowledgeButtonVisibility();
					} else {
						Model.getInstance().getAlarmsList().addAll(result);
						// When the footer is attached, the list's adapter is the wrapper, so the
						// AlarmAdapter is unwrapped before it is notified.
						if (listView.getAdapter() instanceof HeaderViewListAdapter) {
							((AlarmAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
						} else {
							((AlarmAdapter)listView.getAdapter()).notifyDataSetChanged();
						}
					}
					// Set only after a successful parse; a JSONException above leaves the previous
					// page index.
					lastPageReceived = page;

					Log.d(LOG_TAG, "lastPageReceived=" + lastPageReceived + " / maxPageNumber=" + maxPageNumber);

					if (lastPageReceived < maxPageNumber) {
						// A plain AlarmAdapter means no footer is attached yet. setAdapter is
						// called again so the list wraps the adapter together with the new footer.
						if (listView.getAdapter() instanceof AlarmAdapter) {
							listView.addFooterView(footerView);
							listView.setAdapter(listView.getAdapter());
						}
					} else if (lastPageReceived == maxPageNumber) {
						if (listView.getAdapter() instanceof HeaderViewListAdapter) {
							listView.removeFooterView(footerView);
						}
					}

					// Get the list of the stations if not loaded yet
					if (Model.getInstance().getStationsList() == null) {
						mGetStationsTask = new GetStationsTask();
						mGetStationsTask.execute();
					} else {
						loadingView.setVisibility(View.GONE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * The error path also clears the task field, so scrolling or a swipe can start a new load.
		 */
		@Override
		protected void onPostExecuteHavingError() {
			mGetAlarmsTask = null;
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public void onError(int code) {
			super.onError(code);
			// A not-connected error code disconnects through the main activity.
			if (code == Config.ERR_USER_NOT_CONNECTED) {
				disconnect();
			}
		}

		@Override
		protected void onCancelled() {
			mGetAlarmsTask = null;
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * AcknowledgeAllAlarmsTask Task
	 */
	public class AcknowledgeAllAlarmsTask extends PCWinTask {

		//////////////////////////////////////////////////////////////////////////
		// Private constants
		//////////////////////////////////////////////////////////////////////////
		private static final String LOG_TAG = "AcknowledgeAllAlarmTask";
		private static final String SERVICE_NAME	= "SmartAlarmManager.svc/AcquitAllAlarms";

		//////////////////////////////////////////////////////////////////////////
		// Constructors
		//////////////////////////////////////////////////////////////////////////

		public AcknowledgeAllAlarmsTask() {
			// Sends no parameters; the server acknowledges every alarm in one call.
			super(SERVICE_NAME);
		}

		@Override
		protected void onSuccess(JSONObject jsonObject) {
			mAcknowledgeAllAlarmsTask = null;

			if (jsonObject.has("AcquitAllAlarmsResult")) {
				//parse the acknowledge result
				try {
					boolean resultTrue = jsonObject.getBoolean("AcquitAllAlarmsResult");
					// On success the loading view stays visible until the delayed reload ends.
					if (resultTrue) {
						refreshAlarmsListAfterDelay();
					} else {
						Log.w(LOG_TAG, "resultTrue is false");
						loadingView.setVisibility(View.GONE);
						showAckErrorDialog();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecuteHavingError() {
			mAcknowledgeAllAlarmsTask = null;
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public void onError(int code) {
			super.onError(code);
			switch (code) {
				case Config.ERR_USER_NOT_CONNECTED:
					disconnect();
					break;
				case Config.ERROR_TIMEOUT:
					// The timeout dialog is shown only while the activity exists and is not
					// finishing.
					if(getActivity() != null && !getActivity().isFinishing()) {
						dialogManager.showTimeoutErrorDialog();
					}
					break;
				// Any other failure code shows the acknowledge error dialog.
				default:
					showAckErrorDialog();
					break;
			}
		}

		@Override
		protected void onCancelled() {
			mAcknowledgeAllAlarmsTask = null;
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * AcknowledgeAlarmTask Task
	 */
	public class AcknowledgeAlarmTask extends PCWinTask {

		//////////////////////////////////////////////////////////////////////////
		// Private constants
		//////////////////////////////////////////////////////////////////////////
		private static final String LOG_TAG = "AcknowledgeAlarmTask";
		private static final String SERVICE_NAME	= "SmartAlarmManager.svc/AcquitAlarm";

		//////////////////////////////////////////////////////////////////////////
		// Private variables
		//////////////////////////////////////////////////////////////////////////
		private List<String> alarmIds;


		//////////////////////////////////////////////////////////////////////////
		// Constructors
		//////////////////////////////////////////////////////////////////////////

		public AcknowledgeAlarmTask(List<BasicNameValuePair> parametersList, List<String> alarmIds) {
			super(SERVICE_NAME, parametersList);
			this.alarmIds = alarmIds;
		}

		@Override
		protected void onSuccess(JSONObject jsonObject) {
			mAcknowledgeAlarmTask = null;

			if (jsonObject.has("AcquitAlarmResult")) {
				//parse the acknowledge result
				try {
					boolean resultTrue = jsonObject.getBoolean("AcquitAlarmResult");
					if (resultTrue) {

						//if there are remaining alarms, acknowledge the next one
						if (alarmIds.size() > 0) {
							String alarmIdStr = alarmIds.remove(0);
							List<BasicNameValuePair> parametersList = new ArrayList<BasicNameValuePair>();
							parametersList.add(new BasicNameValuePair("alarmId", alarmIdStr));
							mAcknowledgeAlarmTask = new AcknowledgeAlarmTask(parametersList, alarmIds);
							mAcknowledgeAlarmTask.execute();
						} else {
							refreshAlarmsListAfterDelay();
						}

					} else {
						Log.w(LOG_TAG, "resultTrue is false");
						loadingView.setVisibility(View.GONE);
						showAckErrorDialog();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecuteHavingError() {
			mAcknowledgeAlarmTask = null;
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public void onError(int code) {
			super.onError(code);
			switch (code) {
				case Config.ERR_USER_NOT_CONNECTED:
					disconnect();
					break;
				case Config.ERROR_TIMEOUT:
					if(getActivity() != null && !getActivity().isFinishing()) {
						dialogManager.showTimeoutErrorDialog();
					}
					break;
				default:
					showAckErrorDialog();
					break;
			}
		}

		@Override
		protected void onCancelled() {
			mAcknowledgeAlarmTask = null;
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Get Stations Task
	 */

	public class GetStationsTask extends PCWinTask {

		//////////////////////////////////////////////////////////////////////////
		// Private constants
		//////////////////////////////////////////////////////////////////////////
		private static final String LOG_TAG = "GetStationsTask";
		/**
		 * Station list is used only to fill the filter dialog's station spinner.
		 */
		private static final String SERVICE_NAME	= "SmartStationManager.svc/GetStationsList";


		//////////////////////////////////////////////////////////////////////////
		// Constructors
		//////////////////////////////////////////////////////////////////////////

		public GetStationsTask() {
			super(SERVICE_NAME);
		}

		@Override
		protected void onSuccess(JSONObject jsonObject) {
			mGetStationsTask = null;

			if (jsonObject.has("GetStationsListResult")) {
				//parse the json object and build the list of stations
				try {
					ArrayList<Station> result = new ArrayList<Station>();
					JSONArray resultJson = jsonObject.getJSONArray("GetStationsListResult");
					Log.i(LOG_TAG,"jsonArray: " + resultJson.length());
					for (int i = 0 ; i < resultJson.length() ; i++) {
						int id;
						String label;
						int stationNumber;

						JSONObject currentItemJson = resultJson.getJSONObject(i);
						int kind = currentItemJson.getInt("Kind"); //station, sensor or actuator
						boolean isCallable = currentItemJson.getBoolean("IsCallable");
						// Only items of the two station kinds are kept; every other kind is
						// skipped.
						if (kind == Station.TYPE_PL_DL || kind == Station.TYPE_NETWORK) {
							id = currentItemJson.getInt("Id");
							stationNumber = currentItemJson.getInt("Number");
							label = currentItemJson.getString("Name");
							String dateTime = "";
							JSONArray childInformationsJson = currentItemJson.getJSONArray("InformationsSystemList");
							for (int j = 0 ; j < childInformationsJson.length() ; j++) {
								JSONObject childItemJson = childInformationsJson.getJSONObject(j);
								// The date comes from a child with SubCategory 13 and a TimeStamp;
								// if several match, the last one wins, and with none the date
								// stays empty.
								if (childItemJson.getInt("SubCategory") == 13 && childItemJson.has("TimeStamp")) {
									dateTime = FormatHelper.deserializeJsonDate(childItemJson.getString("TimeStamp"));
								}
							}
							Station currentStation = new Station(id, stationNumber, label, kind, null, dateTime, isCallable);
							result.add(currentStation);
						}
					}

					// Sorted by Station's own natural ordering before being stored.
					Collections.sort(result);

					// A JSONException on any item ends parsing before this point, so the Model
					// keeps no stations and the next alarm load requests them again.
					Model.getInstance().setStationsList(result);

					// If the filter dialog opened before the stations arrived, it swaps its
					// progress view for the spinners here.
					if (filterDialogDisplayed) {
						filterLoadingView.setVisibility(View.GONE);
						filterScrollView.setVisibility(View.VISIBLE);
						FilterAdapter spinnerAdapter = new FilterAdapter(context, Model.getInstance().getStationsList());
						stationLabelSpinner.setAdapter(spinnerAdapter);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Only the task field is cleared; this task never shows loadingView.
		 */
		@Override
		protected void onPostExecuteHavingError() {
			mGetStationsTask = null;
		}

		/**
		 * Disconnects on the not-connected code and shows the timeout dialog while the activity is
		 * alive; other codes get no dialog from this method.
		 */
		@Override
		public void onError(int code) {
			super.onError(code);
			switch (code) {
				case Config.ERR_USER_NOT_CONNECTED:
					disconnect();
					break;
				case Config.ERROR_TIMEOUT:
					if(getActivity() != null && !getActivity().isFinishing()) {
						dialogManager.showTimeoutErrorDialog();
					}
					break;
			}
		}

		@Override
		protected void onCancelled() {
			// Clears the field so a later alarm load can start a new station request.
			super.onCancelled();
			mGetStationsTask = null;
		}
	}


}
