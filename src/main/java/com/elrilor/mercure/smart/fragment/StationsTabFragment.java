/*
 * Shows a two-level screen: a list of stations and, once one is picked, the paged list of that
 * station's informations, each loaded from a remote service by the PCWinTask subclasses nested
 * here. Opening the view does one of three things: it fetches the user's start station (which then
 * loads that station's informations), fetches the stations list, or reuses the list already cached
 * in Model. Tapping a station or scrolling near the end of the list requests information pages,
 * and maxPageNumber and lastPageReceived track how many pages exist and how many have arrived.
 * Each task stores itself in a field while it runs, clears that field when it finishes or is
 * cancelled, and hides the shared loading view. Dialogs let the user edit an information value or
 * request a station call, and MainActivity forwards back presses, timer expiry and disconnects
 * through its Listener callbacks.
 */
package com.elrilor.mercure.smart.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elrilor.mercure.smart.Config;
import com.elrilor.mercure.smart.Model;
import com.elrilor.mercure.smart.R;
import com.elrilor.mercure.smart.activity.MainActivity;
import com.elrilor.mercure.smart.adapter.InformationAdapter;
import com.elrilor.mercure.smart.adapter.StationAdapter;
import com.elrilor.mercure.smart.asynctask.PCWinTask;
import com.elrilor.mercure.smart.view.DialogManager;
import com.elrilor.mercure.smart.view.FormatHelper;
import com.elrilor.mercure.smart.vo.Information;
import com.elrilor.mercure.smart.vo.InformationLabelValue;
import com.elrilor.mercure.smart.vo.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with MainActivity in onCreateView, so back keys, timer expiry and disconnects
 * reach onKeyDown, onTimerFinish and onDisconnect.
 */
public class StationsTabFragment extends Fragment implements MainActivity.Listener {

	private Context context = null;

	/**
	 * Station whose informations are on screen; null means the stations list is shown. The item
	 * click, GetStartStationTask and goBack switch it, and an arriving information page is applied
	 * only while it is non-null.
	 */
	private Station selectedStation = null;

	private ListView stationsListView = null;

	private ListView informationsListView = null;

	private View stationTitleBar = null;

	private Station stationToRefresh = null;

	private TextView stationTextView = null;

	private TextView tvStationLastDate = null;

	private TextView tvNumberStation = null;

	private AlertDialog refreshStationDialog = null;

	/**
	 * Set by showInformationEditDialog to the dialog it created, and nulled by that dialog's
	 * cancel button and cancel listener.
	 */
	private AlertDialog editInformationDialog = null;

	// list position to restore on back press
	private int stationsListViewFirstVisiblePosition = 0;
	/**
	 * Saved on item click from getFirstVisiblePosition and the first child's top offset in pixels,
	 * then passed to setSelectionFromTop in goBack, so the stations list reopens where it was
	 * scrolled.
	 */
	private int stationsListViewTop = 0;

	// information load data
	private int maxPageNumber = -1;
	/**
	 * maxPageNumber is the index of the last page the server can return, and lastPageReceived is
	 * the index of the newest page applied. Starting at -1 and 0 makes lastPageReceived <
	 * maxPageNumber false, so no footer is added and no further page is requested before the first
	 * response sets the real maximum.
	 */
	private int lastPageReceived = 0;

	// label values lists cached by label list id
	private Map<String, ArrayList<InformationLabelValue>> hmLabelValue = new HashMap<String, ArrayList<InformationLabelValue>>();

	// Dialog
	private DialogManager dialogManager = null;
	/**
	 * Set true when the edit dialog opens; its Emit button, its cancel button and its cancel
	 * listener each set it back to false.
	 */
	private boolean editInformationDialogDisplayed = false;
	/**
	 * Set true in showRefreshStationDialog; its cancel button and its cancel listener set it back
	 * to false.
	 */
	private boolean refreshStationDialogDisplayed = false;

	// Footer listview
	private View footerView = null;

	// Asynctasks
	private GetStartStationTask mGetStartStationTask = null;
	/**
	 * Each field holds its task while it runs and null otherwise; the task clears it in its
	 * success, error and cancel callbacks.
	 */
	private GetStationsTask mGetStationsTask = null;
	/**
	 * A non-null value here is what stops EndlessScrollListener from starting a second page
	 * request while one is still in flight.
	 */
	private GetInformationsTask mGetInformationsTask = null;
	private SetInformationValueTask mSetInformationValueTask = null;
	private CallStationTask mCallStationTask = null;

	// View "loading station / information"
	private View loadingView = null;

	/**
	 * Turns a label list into label/value choices and caches them in hmLabelValue under the list's
	 * Id, written as a string, so later informations that share the list reuse the same ArrayList
	 * instead of parsing it again. Each value is stored as String.valueOf of the parsed double, so
	 * a JSON Value of 10 becomes "10.0". GetInformationsTask copies that exact string into the
	 * information's value, which is what lets the edit dialog's string comparison find the
	 * matching radio button.
	 */
	public ArrayList<InformationLabelValue> getListLabelValue(JSONObject infoJsonObject) throws JSONException {
		int infoId = infoJsonObject.getInt("Id");

		if (hmLabelValue == null) {
			hmLabelValue = new HashMap<String, ArrayList<InformationLabelValue>>();
		}
		ArrayList<InformationLabelValue> myList = hmLabelValue.get(Integer.toString(infoId));
		// Only a cache miss reads LabelValuesList; on a hit, the JSON object is used just for its
		// Id.
		if (myList == null) {
			myList = new ArrayList<InformationLabelValue>();

			JSONArray labelValuesJson = infoJsonObject.getJSONArray("LabelValuesList");
			for (int j = 0; j < labelValuesJson.length(); j++) {
				JSONObject labelValueJson = labelValuesJson.getJSONObject(j);
				String label = labelValueJson.getString("Label");
				double value = labelValueJson.getDouble("Value");
				InformationLabelValue labelValue = new InformationLabelValue(
						String.valueOf(value), label);
				myList.add(labelValue);
			}
			hmLabelValue.put(Integer.toString(infoId), myList);
		}
		return myList;
	}

	/**
	 * Builds an edit dialog whose body depends on the information's label list. With no labels, it
	 * shows a text field prefilled with the current value and the suffix next to it. Otherwise it
	 * shows one radio button per label, with the label as text and the value as tag, checked when
	 * that value equals the information's current value. The Emit handler below reads back from
	 * whichever of the two views the dialog contains.
	 */
	public void showInformationEditDialog(final Information informationToEdit) {

		// edit information dialog is displayed
		editInformationDialogDisplayed = true;

		// get label value List
		List<InformationLabelValue> listLabelValue = informationToEdit.getListLabelValue();

		// Instance builder
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Title
		builder.setTitle(informationToEdit.getLabel());

		// Numeric informations in plain presentation mode, and kinds other than 0 and 1, arrive
		// with an empty label list and take the text field. Boolean and labelled numeric
		// informations take the radio group.
		if (listLabelValue == null || listLabelValue.isEmpty()) {
			// Dialog with edit text
			LayoutInflater editInformationValue = getActivity().getLayoutInflater();
			View dialogEditInformationValueView = editInformationValue
					.inflate(R.layout.dialog_information_value_edit, null);

			// suffix textView
			TextView suffixEditText = (TextView) dialogEditInformationValueView
					.findViewById(R.id.textViewEditInfoSuffix);

			// value editText
			EditText valueEditText = (EditText) dialogEditInformationValueView
					.findViewById(R.id.editTextEditInfoValue);

			// update view with information values
			suffixEditText.setText(informationToEdit.getSuffix());
			valueEditText.setText(informationToEdit.getValue());

			// set view to edit dialog
			builder.setView(dialogEditInformationValueView);

		} else {
			// Dialog with Radio Group
			LayoutInflater editInformationValue = getActivity().getLayoutInflater();
			View dialogEditInformationLabel = editInformationValue
					.inflate(R.layout.dialog_information_label_edit, null);

			// RadioGroup
			RadioGroup editLabelRadioGroup = (RadioGroup) dialogEditInformationLabel
					.findViewById(R.id.radioGroup_edit_information_label);

			// Checked RadioButton
			String checkedValue = informationToEdit.getValue();

			for (InformationLabelValue labelValue : listLabelValue) {
				// RadioButton
				RadioButton radioButton = new RadioButton(context);
				radioButton.setText(labelValue.getLabel());
				// The tag, not the visible text, is what the Emit handler sends as the new value.
				radioButton.setTag(labelValue.getValue());
				editLabelRadioGroup.addView(radioButton);

				// This is an exact string match. A Boolean value "true" matches the tag "true",
				// and a labelled value matches only the identical string: "20.0" matches, but "20"
				// would leave every button unchecked.
				if (checkedValue.compareTo(labelValue.getValue()) == 0) {
					radioButton.setChecked(true);
				}
			}

			// set view to edit dialog
			builder.setView(dialogEditInformationLabel);

		}

		// Emit button
		builder.setPositiveButton(R.string.dialog_button_emit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Without a connection, no request is sent and only the network error
						// dialog appears; the edit dialog is still closed below.
						if (Model.getInstance().isOnline(context)) {
							// show progressbar
							loadingView.setVisibility(View.VISIBLE);

							// get the value edit text
							AlertDialog editInformationDialog = (AlertDialog) dialog;
							// Only the view of the layout chosen when the dialog was built is
							// expected to be found; the other lookup yields null, and that null
							// decides where the new value is read from.
							EditText valueEditText = (EditText) editInformationDialog
									.findViewById(R.id.editTextEditInfoValue);

							// Radiogroup
							RadioGroup editLabelRadioGroup = (RadioGroup) editInformationDialog
									.findViewById(R.id.radioGroup_edit_information_label);

							String newValue = null;
							if (editInformationDialog != null) {
								if (valueEditText != null) {
									newValue = valueEditText.getText().toString();
								} else if (editLabelRadioGroup != null) {
									// get radio button
									newValue = ((RadioButton) editLabelRadioGroup
											.findViewById(editLabelRadioGroup.getCheckedRadioButtonId()))
											.getTag().toString();
								}
							}

							// set value request
							List<BasicNameValuePair> setValueParams = new ArrayList<>();
							// Form parameters for SetInformationValue: station id, information id,
							// information type and the new value, all as strings.
							setValueParams.add(new BasicNameValuePair("stationId", Integer
									.toString(informationToEdit.getStation().getId())));
							setValueParams.add(new BasicNameValuePair("infoId", Integer
									.toString(informationToEdit.getId())));
							setValueParams.add(new BasicNameValuePair("infoType", Integer
									.toString(informationToEdit.getType())));
							setValueParams.add(new BasicNameValuePair("value", newValue));

							mSetInformationValueTask = new SetInformationValueTask(setValueParams,
									informationToEdit.getStation().getId(), informationToEdit.getId(),
									informationToEdit.getType(), newValue);
							// refreshInformationsList starts right after this, without waiting for
							// the set request's result, and reloads page 0 of the selected
							// station.
							mSetInformationValueTask.execute();

							// force refresh list
							refreshInformationsList();
						} else {
							dialogManager.showNetworkErrorDialog();
						}

						// edit information dialog is no longer displayed
						editInformationDialogDisplayed = false;

						// dismiss dialog
						editInformationDialog.dismiss();
						editInformationDialog = null;
					}
				});

		// Cancel button
		builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// edit information dialog is no longer displayed
				editInformationDialogDisplayed = false;

				// Dismiss dialog
				editInformationDialog.dismiss();
				editInformationDialog = null;
			}
		});

		// On cancel
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Runs when the dialog is cancelled by the back key or a touch outside it, and
				// resets the same state as the buttons do, without calling dismiss.
				editInformationDialog = null;
				editInformationDialogDisplayed = false;
			}
		});

		// Create alert dialog
		editInformationDialog = builder.create();

		// show alert dialog
		editInformationDialog.show();
	}

	/**
	 * Asks the user to confirm a call to the given station, with the station's label formatted
	 * into the station_call string. OK sends StartCall through CallStationTask when online, or
	 * shows the network error dialog when offline; in both cases the dialog is then dismissed.
	 */
	public void showRefreshStationDialog(final Station stationToCall) {

		// dialog is displayed
		refreshStationDialogDisplayed = true;

		// Instance builder
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// current station
		stationToRefresh = stationToCall;

		// Dialog with call confirmation message
		LayoutInflater callStationLayoutInflater = getActivity().getLayoutInflater();
		View callStationDialogLayout = callStationLayoutInflater
				.inflate(R.layout.dialog_call_station_confirm, null);

		// call station message
		TextView callStationMessageTextView = (TextView) callStationDialogLayout
				.findViewById(R.id.textViewCallStation);
		callStationMessageTextView.setText(String.format(getString(R.string.station_call),
				stationToCall.getLabel()));

		// set view to refresh dialog
		builder.setView(callStationDialogLayout);

		// Ok button
		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (Model.getInstance().isOnline(context)) {
					// show progressbar
					loadingView.setVisibility(View.VISIBLE);

					// start call request
					List<BasicNameValuePair> startCallParams = new ArrayList<>();
					startCallParams.add(new BasicNameValuePair("stationId", Integer
							.toString(stationToCall.getId())));

					// Only the station id is sent; the outcome is reported through
					// CallStationTask's onSuccess and onError.
					mCallStationTask = new CallStationTask(startCallParams, stationToCall.getId());
					mCallStationTask.execute();
				} else {
					dialogManager.showNetworkErrorDialog();
				}

				// Dismiss dialog
				refreshStationDialog.dismiss();
				refreshStationDialog = null;
			}
		});

		// Cancel button
		builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// dialog is no longer displayed
				refreshStationDialogDisplayed = false;

				// Dismiss dialog
				refreshStationDialog.dismiss();
				refreshStationDialog = null;
			}
		});

		// On cancel
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				refreshStationDialog = null;
				refreshStationDialogDisplayed = false;
			}
		});

		// Create alert dialog
		refreshStationDialog = builder.create();

		// show alert dialog
		refreshStationDialog.show();
	}

	/**
	 * Builds the view and chooses the first load. With no user start station in Model,
	 * GetStartStationTask fetches it; with a start station but no cached stations list,
	 * GetStationsTask fetches the list; otherwise the cached list is bound at once. A station that
	 * is still selected is shown again, error dialogs the manager reports as displayed are shown
	 * again, and the Model timer is started.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Context
		context = getActivity();

		// dialog manager
		dialogManager = new DialogManager(getActivity());

		// Register this fragment as main activity listener
		((MainActivity)getActivity()).registerElementListener(this);

		// View
		View rootView = inflater.inflate(R.layout.fragment_station, container, false);

		// StationListView
		stationsListView = (ListView) rootView.findViewById(R.id.stationsListView);

		// InformationListView
		informationsListView = (ListView) rootView.findViewById(R.id.informationsListView);

		// Station titleBar
		stationTitleBar = rootView.findViewById(R.id.stations_toolbar);

		// Station toolbar title
		stationTextView = (TextView) stationTitleBar.findViewById(R.id.station_label);

		// Station Last date textView
		tvStationLastDate = (TextView) stationTitleBar.findViewById(R.id.tvLastUpdateDate);
		// Station number textView
		tvNumberStation = (TextView) stationTitleBar.findViewById(R.id.textViewStationNumber);

		// Footer view listview
		LayoutInflater footerViewInflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated once and reused; it is added to and removed from the informations list as more
		// pages become available or run out.
		footerView = footerViewInflater.inflate(R.layout.loading_footer, null, false);

		// progress bar view
		loadingView = rootView.findViewById(R.id.download_status);

		// View visibility
		stationTitleBar.setVisibility(View.GONE);
		// Everything beyond the stations list starts hidden; updateViewWithSelectedStation reveals
		// the title bar, the date and the informations list.
		tvStationLastDate.setVisibility(View.GONE);
		informationsListView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);

		// Toolbar
		View backButtonToolbar = stationTitleBar.findViewById(R.id.back_button);
		backButtonToolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// When the start station is missing, it is fetched first. Its success handler selects it
		// and loads its informations, so the stations list is not requested in this branch.
		if (Model.getInstance().getUserStartStation() == null) {
			if (Model.getInstance().isOnline(context)) {
				// show progress bar
				loadingView.setVisibility(View.VISIBLE);

				mGetStartStationTask = new GetStartStationTask();
				mGetStartStationTask.execute();
			} else {
				dialogManager.showNetworkErrorDialog();
			}
		} else if (Model.getInstance().getStationsList() == null) {
			if (Model.getInstance().isOnline(context)) {
				// show progress bar
				loadingView.setVisibility(View.VISIBLE);

				mGetStationsTask = new GetStationsTask(this);
				mGetStationsTask.execute();
			} else {
				dialogManager.showNetworkErrorDialog();
			}
		} else {
			stationsListView.setAdapter(new StationAdapter(context,
					Model.getInstance().getStationsList(), this));
		}

		stationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// backup of selected station
				selectedStation = Model.getInstance().getStationsList().get(position);

				// backup first position & top list
				stationsListViewFirstVisiblePosition = stationsListView.getFirstVisiblePosition();
				View v = stationsListView.getChildAt(0);
				// getChildAt(0) is null when no row is laid out, so the saved offset falls back to
				// 0.
				stationsListViewTop = (v == null) ? 0 : v.getTop();

				if (Model.getInstance().isOnline(context)) {
					// show progress bar
					loadingView.setVisibility(View.VISIBLE);

					// nameValue pair
					List<BasicNameValuePair> pairs = new ArrayList<>();
					pairs.add(new BasicNameValuePair("stationId", String.valueOf(selectedStation.getId())));
					pairs.add(new BasicNameValuePair("pageIndex", "0"));
					pairs.add(new BasicNameValuePair("pageSize", String
							.valueOf(Config.INFORMATIONS_PAGE_SIZE)));

					// Page 0 request; its success handler replaces the station's informations and
					// shows the detail view.
					mGetInformationsTask = new GetInformationsTask(pairs, 0);
					mGetInformationsTask.execute();
				} else {
					dialogManager.showNetworkErrorDialog();
				}
			}
		});

		informationsListView.setOnScrollListener(new EndlessScrollListener());

		if (selectedStation != null) {
			// selectedStation is a field, so it survives a rebuilt view, and the detail view is
			// redrawn from the station's data without a new request.
			updateViewWithSelectedStation(selectedStation);
		}

		// in case of rotation
		if (dialogManager.isNetworkErrorDialogDisplayed()) {
			// Pairs with onPause, which dismisses these dialogs before the view goes away; dialogs
			// still reported as displayed are shown again on the new view.
			dialogManager.showNetworkErrorDialog();
		}

		if (dialogManager.isTimeoutErrorDialogDisplayed()) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				// The timeout dialog is shown only while the activity exists and is not finishing.
				dialogManager.showTimeoutErrorDialog();
			}
		}

		// start timer
		Model.getInstance().startTimer();

		return rootView;
	}

	// dismiss displayed error dialogs
	@Override
	public void onPause() {

		// Dismissing here keeps the error dialogs from staying attached to a window that a
		// rotation destroys; onCreateView shows them again afterwards.
		super.onPause();

		// in case of rotation
		if (dialogManager.isNetworkErrorDialogDisplayed()) {
			dialogManager.getNetworkErrorDialog().dismiss();
		}

		if (dialogManager.isTimeoutErrorDialogDisplayed()) {
			dialogManager.getTimeoutErrorDialog().dismiss();
		}
	}

	/**
	 * Switches to the detail view of the given station. It fills the title bar, shows the last
	 * update date only for TYPE_PL_DL stations, and sets a fresh InformationAdapter. When called
	 * from a page 0 response, the footer check still uses the previous lastPageReceived, so
	 * GetInformationsTask.onSuccess adjusts the footer again right after.
	 */
	private void updateViewWithSelectedStation(Station selectedStation) {
		// title
		stationTitleBar.setVisibility(View.VISIBLE);
		// station name
		stationTextView.setText(selectedStation.getLabel());

		// station number
		tvNumberStation.setText(String.valueOf(selectedStation.getNumber()));

		// visibility for base station
		if (selectedStation.getType() == Station.TYPE_PL_DL) {
			tvStationLastDate.setVisibility(View.VISIBLE);
			tvStationLastDate.setText(selectedStation.getTimestamp());
		} else {
			tvStationLastDate.setVisibility(View.GONE);
		}

		// listview visible
		stationsListView.setVisibility(View.GONE);
		informationsListView.setVisibility(View.VISIBLE);

		// add info label, once: a reloaded first page may find it still attached
		informationsListView.removeFooterView(footerView);
		if (lastPageReceived < maxPageNumber) {
			informationsListView.addFooterView(footerView);
		}

		// information adapter
		informationsListView.setAdapter(new InformationAdapter(context, selectedStation, this));
	}

	// on go back pressed
	public boolean goBack() {

		// Cancel informations task
		if (mGetInformationsTask != null) {
			// A pending information request is cancelled on every back press, whether or not a
			// station is selected; the task's onCancelled clears the field and hides the loading
			// view.
			mGetInformationsTask.cancel(true);
		}

		// hide information list
		// if station is selected
		if (selectedStation != null) {
			// Deselect current station
			selectedStation = null;

			// Hide title bar
			stationTitleBar.setVisibility(View.GONE);

			// show station listview
			informationsListView.setVisibility(View.GONE);
			stationsListView.setVisibility(View.VISIBLE);

			// Returning from the detail view reuses the stations list cached in Model when there
			// is one, and otherwise fetches it.
			if (Model.getInstance().getStationsList() == null) {
				if (Model.getInstance().isOnline(context)) {
					// show progress bar
					loadingView.setVisibility(View.VISIBLE);

					mGetStationsTask = new GetStationsTask(this);
					mGetStationsTask.execute();
				} else {
					dialogManager.showNetworkErrorDialog();
				}
			} else {
				stationsListView.setAdapter(new StationAdapter(context,
						Model.getInstance().getStationsList(), this));

				// set first position & top list
				if (stationsListViewFirstVisiblePosition != 0) {
					// Only a nonzero first position is restored; at position 0 the list keeps its
					// default top.
					stationsListView.setSelectionFromTop(stationsListViewFirstVisiblePosition,
							stationsListViewTop);
				}
			}

			// onGoBack was handled by this fragment
			return true;

		} else {
			// onGoBack not handled by this fragment
			return false;
		}
	}

	/**
	 * Delegates to MainActivity.disconnect; each task calls this when the server answers
	 * ERR_USER_NOT_CONNECTED.
	 */
	private void disconnect() {
		((MainActivity) context).disconnect();
	}

	// Main Activity Listener
	@Override
	public boolean onKeyDown() {
		// The back key is handled like the toolbar back button; the returned value tells
		// MainActivity whether this fragment consumed it.
		return goBack();
	}

	@Override
	public boolean onTimerFinish() {
		// When the timer ends, any open network or timeout error dialog is dismissed and true is
		// returned.
		if(dialogManager.isNetworkErrorDialogDisplayed()) {
			dialogManager.getNetworkErrorDialog().dismiss();
		}

		if(dialogManager.isTimeoutErrorDialogDisplayed()) {
			dialogManager.getTimeoutErrorDialog().dismiss();
		}

		return true;
	}

	@Override
	public boolean onDisconnect() {
		// cancel station task
		if (mGetStationsTask != null) {
			// Only the three fetch tasks are cancelled; a running SetInformationValueTask or
			// CallStationTask is left to finish. This callback returns false.
			mGetStationsTask.cancel(true);
		}

		// cancel start station task
		if (mGetStartStationTask != null) {
			mGetStartStationTask.cancel(true);
		}

		// cancel get Informations task
		if (mGetInformationsTask != null) {
			mGetInformationsTask.cancel(true);
		}

		return false;
	}

	@Override
	public boolean onHavingAlarmsUpdate() {
		// This fragment does nothing on alarm updates and returns false.
		return false;
	}

	// refresh informations list
	public void refreshInformationsList() {
		// Reloads page 0 of the selected station. selectedStation must be non-null here, since its
		// id is read without a check.
		if (Model.getInstance().isOnline(context)) {
			// nameValue pair
			List<BasicNameValuePair> pairs = new ArrayList<>();
			pairs.add(new BasicNameValuePair("stationId", String.valueOf(selectedStation.getId())));
			pairs.add(new BasicNameValuePair("pageIndex", "0"));
			pairs.add(new BasicNameValuePair("pageSize", String
					.valueOf(Config.INFORMATIONS_PAGE_SIZE)));

			mGetInformationsTask = new GetInformationsTask(pairs, 0);
			mGetInformationsTask.execute();
		} else {
			dialogManager.showNetworkErrorDialog();
		}
	}

	// Set value error Dialog
	private void showEditErrorDialog() {

		// Instance builder
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Dialog with edit value error message
		LayoutInflater editInformationValue = getActivity().getLayoutInflater();
		// Shows a fixed error layout. The OK handler is empty because an AlertDialog button
		// already closes the dialog when pressed.
		View dialogEditValueError = editInformationValue.inflate(R.layout.dialog_edit_value_error, null);

		// set title and content
		builder.setTitle(R.string.error_edit_value_title)
				.setView(dialogEditValueError);

		// ok button
		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		// show alert dialog
		builder.create().show();
	}

	/**
	 * Used by CallStationTask.onError: puts the given message into the error layout's text view
	 * and shows it under the given title.
	 */
	private void showErrorDialog(String title, String message) {

		// Instance builder
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Dialog with Refresh station error message
		LayoutInflater editInformationValue = getActivity().getLayoutInflater();
		View refreshStationErrorDialog = editInformationValue
				.inflate(R.layout.dialog_call_station_error, null);

		// refresh station error message TextView
		TextView errorTextView = (TextView) refreshStationErrorDialog
				.findViewById(R.id.errorTextView1);

		errorTextView.setText(message);

		// set title and content
		builder.setTitle(title).setView(refreshStationErrorDialog);

		// ok button
		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		// show alert dialog
		builder.create().show();
	}

	/**
	 * Requests the next information page when scrolling stops near the end of the list. For
	 * example, with 20 rows loaded plus the footer, getCount is 21, so stopping with row 19 or a
	 * later row visible (19 >= 21 - 2) asks for page lastPageReceived + 1, provided
	 * lastPageReceived < maxPageNumber and no information task is running.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (informationsListView.getLastVisiblePosition() >= informationsListView.getCount() - 2 &&
						lastPageReceived < maxPageNumber) {
					// A running page request or reload blocks another one, so stopping repeatedly
					// near the end fires only one request.
					if (mGetInformationsTask == null) {
						if (Model.getInstance().isOnline(context)) {
							// nameValue pair
							List<BasicNameValuePair> pairs = new ArrayList<>();
							pairs.add(new BasicNameValuePair("stationId", String.valueOf(selectedStation
									.getId())));
							pairs.add(new BasicNameValuePair("pageIndex", String
									.valueOf(lastPageReceived + 1)));
							pairs.add(new BasicNameValuePair("pageSize", String
									.valueOf(Config.INFORMATIONS_PAGE_SIZE)));

							mGetInformationsTask = new GetInformationsTask(pairs, lastPageReceived + 1);
							mGetInformationsTask.execute();
						} else {
							dialogManager.showNetworkErrorDialog();
						}
					}
				}
			}
		}

		/**
		 * Only the idle state matters; per-frame scroll events are ignored.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	// GET START STATION TASK
	public class GetStartStationTask extends PCWinTask {

		/**
		 * Passed to PCWinTask as the service to call; this request sends no parameters.
		 */
		private static final String SERVICE_NAME = "SmartUserManager.svc/GetStartStation";
		private static final String LOG_TAG = "GetStartStationTask";

		public GetStartStationTask() {
			super(SERVICE_NAME);
		}

		/**
		 * Parses GetStartStationResult into a Station, stores it in Model as the start station,
		 * selects it, then chains a page 0 informations request. The loading view stays visible
		 * here because GetInformationsTask hides it when it finishes. A JSONException while
		 * parsing leaves Model unchanged and starts no request.
		 */
		@Override
		protected void onSuccess(JSONObject jsonObject) {
			// Set task to null
			mGetStartStationTask = null;

			// Check Success object contains GetStartStationResult object
			if (jsonObject.has("GetStartStationResult")) {
				try {
					Station station;

					// GetStartStationResult object
					JSONObject jsonStation = jsonObject
							.getJSONObject("GetStartStationResult");

					int stationId = jsonStation.getInt("Id");
					int stationNumber = jsonStation.getInt("Number");
					String stationName = jsonStation.getString("Name");
					int stationType = jsonStation.getInt("Kind");
					boolean isCallable = jsonStation.getBoolean("IsCallable");
					// Stays empty unless the system list holds an entry with SubCategory 13 and a
					// TimeStamp; when several entries match, the last one wins.
					String timestamp = "";

					// information system list
					JSONArray jsonInformationsSystemList = jsonStation
							.getJSONArray("InformationsSystemList");

					if (jsonInformationsSystemList != null) {
						for (int j = 0; j < jsonInformationsSystemList.length(); ++j) {

							JSONObject jsonInformationSystem = jsonInformationsSystemList.getJSONObject(j);

							if (jsonInformationSystem.getInt("SubCategory") == 13
									&& jsonInformationSystem.has("TimeStamp")) {
								timestamp = FormatHelper.deserializeJsonDate(jsonInformationSystem
										.getString("TimeStamp"));
							}

						}
					}

					station = new Station(
							stationId,
							stationNumber,
							stationName,
							stationType,
							null,
							timestamp,
							isCallable);

					// Update model
					Model.getInstance().setUserStartStation(station);
					selectedStation = station;

					// nameValue pair
					List<BasicNameValuePair> pairs = new ArrayList<>();
					pairs.add(new BasicNameValuePair("stationId", String.valueOf(selectedStation
							.getId())));
					pairs.add(new BasicNameValuePair("pageIndex", "0"));
					pairs.add(new BasicNameValuePair("pageSize", String
							.valueOf(Config.INFORMATIONS_PAGE_SIZE)));

					mGetInformationsTask = new GetInformationsTask(pairs, 0);
					mGetInformationsTask.execute();

				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecuteHavingError() {
			// Set task to null
			mGetStartStationTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public void onError(int error) {
			super.onError(error);

			// super.onError runs first. Then a lost session disconnects and a timeout shows the
			// timeout dialog while the activity is still alive; other codes add nothing here.
			switch (error) {
				case Config.ERR_USER_NOT_CONNECTED:
					disconnect();
					break;

				case Config.ERROR_TIMEOUT: {

					if(getActivity() != null && !getActivity().isFinishing()){
						dialogManager.showTimeoutErrorDialog();
					}
					break;
				}
				default:
					break;
			}
		}

		@Override
		protected void onCancelled() {
			mGetStartStationTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);
		}
	}

	// GET STATIONS LIST TASK
	public class GetStationsTask extends PCWinTask {

		private static final String SERVICE_NAME = "SmartStationManager.svc/GetStationsList";
		private static final String LOG_TAG = "GetStationsTask";

		/**
		 * Passed on to the StationAdapter created after a successful load.
		 */
		private StationsTabFragment parentFragment = null;

		public GetStationsTask(StationsTabFragment fragment) {
			super(SERVICE_NAME);

			parentFragment = fragment;
		}

		/**
		 * Builds the stations list from GetStationsListResult, keeping only the TYPE_PL_DL and
		 * TYPE_NETWORK kinds, then stores it in Model and binds it to the list view. Kind and
		 * IsCallable are read for every entry, shown or not, and any JSONException discards the
		 * whole list and leaves Model's list as it was.
		 */
		@Override
		protected void onSuccess(JSONObject jsonObject) {

			// Set task to null
			mGetStationsTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);

			// Check Success object contains GetStationsListResult object
			if (jsonObject.has("GetStationsListResult")) {
				try {
					ArrayList<Station> stationsArrayList = new ArrayList<>();

					// stations list
					JSONArray jsonArray = jsonObject
							.getJSONArray("GetStationsListResult");

					Log.i(LOG_TAG, "jsonArray: " + jsonArray.length());

					for (int i = 0; i < jsonArray.length(); ++i) {

						JSONObject jsonStation = jsonArray.getJSONObject(i);

						int stationType = jsonStation.getInt("Kind");
						boolean isCallable = jsonStation.getBoolean("IsCallable");

						// If this station can be displayed
						if (stationType == Station.TYPE_PL_DL
								|| stationType == Station.TYPE_NETWORK) {

							int stationId = jsonStation.getInt("Id");
							int stationNumber = jsonStation.getInt("Number");
							String stationName = jsonStation.getString("Name");
							String timestamp = "";

							// information system list
							JSONArray jsonInformationsSystemList = jsonStation
									.getJSONArray("InformationsSystemList");

							// Same timestamp rule as for the start station: the last entry with
							// SubCategory 13 and a TimeStamp wins.
							for (int j = 0; j < jsonInformationsSystemList.length(); ++j) {

								JSONObject jsonInformationSystem = jsonInformationsSystemList.getJSONObject(j);

								if (jsonInformationSystem.getInt("SubCategory") == 13
										&& jsonInformationSystem.has("TimeStamp")) {
									timestamp = FormatHelper.deserializeJsonDate(jsonInformationSystem
											.getString("TimeStamp"));
								}
							}

							Station station = new Station(
									stationId,
									stationNumber,
									stationName,
									stationType,
									null,
									timestamp,
									isCallable);

							stationsArrayList.add(station);
						}

					}

					// Update model
					Model.getInstance().setStationsList(stationsArrayList);

					// Update listview with the station adapter
					stationsListView.setAdapter(new StationAdapter(context,
							stationsArrayList, parentFragment));
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecuteHavingError() {
			// Set task to null
			mGetStationsTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public void onError(int error) {
			super.onError(error);

			// Same handling as GetStartStationTask: disconnect on a lost session, timeout dialog
			// on a timeout.
			switch (error) {
				case Config.ERR_USER_NOT_CONNECTED:
					disconnect();
					break;

				case Config.ERROR_TIMEOUT: {

					if(getActivity() != null && !getActivity().isFinishing()){
						dialogManager.showTimeoutErrorDialog();
					}
					break;
				}
				default:
					break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			mGetStationsTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);
		}
	}

	// GET INFORMATIONS LIST TASK
	public class GetInformationsTask extends PCWinTask {

		private static final String SERVICE_NAME = "SmartInformationManager.svc/GetPagedInformationsList";
		private static final String LOG_TAG = "GetInformationsTask";

		private InformationAdapter mAdapter = null;

		/**
		 * Index of the requested page. onSuccess uses it to choose between replacing the list
		 * (page 0) and appending to it, then stores it in lastPageReceived.
		 */
		private int page = 0;

		public GetInformationsTask(List<BasicNameValuePair> pairs, int page) {
			super(SERVICE_NAME, pairs);

			this.page = page;
		}

		/**
		 * Parses one page of informations for the selected station. ItemCount sets the page count,
		 * and each item is parsed on its own. Page 0 replaces the station's list and redraws the
		 * detail view, while later pages append to it and notify the adapter. Finally, the footer
		 * is matched to whether more pages remain.
		 */
		@Override
		protected void onSuccess(JSONObject jsonObject) {

			// Set task to null
			mGetInformationsTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);

			// Check Success object contains GetPagedInformationsListResult object
			if (jsonObject.has("GetPagedInformationsListResult")) {

				try {
					ArrayList<Information> informationsArrayList = new ArrayList<>();

					JSONObject jsonObjectInfo = jsonObject.getJSONObject("GetPagedInformationsListResult");

					int totalCount = jsonObjectInfo.getInt("ItemCount");
					Log.i(LOG_TAG, "total count: " + totalCount);
					if (totalCount == 0) {
						maxPageNumber = 0;
					} else {
						// Index of the last page. For example, 45 items with a page size of 20
						// give ceil(2.25) - 1 = 2, so pages 0, 1 and 2 exist; exactly 40 items
						// give ceil(2.0) - 1 = 1. Zero items are set to 0 above, where the formula
						// would give -1.
						maxPageNumber = (int) Math.ceil(totalCount
								* 1d / Config.INFORMATIONS_PAGE_SIZE) - 1;
					}

					JSONArray jsonArray = jsonObjectInfo.getJSONArray("ItemsList");

					for (int i = 0; i < jsonArray.length(); ++i) {

						JSONObject jsonInformation = jsonArray.getJSONObject(i);

						// an information that cannot be parsed is skipped
						try {
							// Id, Name, Number, Kind and IsUIEditable are required; if any of them
							// is missing, the inner catch drops just this item.
							int informationId = jsonInformation.getInt("Id");
							String informationName = jsonInformation.getString("Name");
							int informationNumber = jsonInformation.getInt("Number");
							int informationType = jsonInformation.getInt("Kind");
							boolean isUIEditable = jsonInformation.getBoolean("IsUIEditable");

							// information value & suffix
							String informationValue = null;
							// Kinds other than 0 and 1 keep this null value, an empty suffix and
							// an empty label list.
							String informationSuffix = "";

							// List Label Value
							ArrayList<InformationLabelValue> listInformationLabelValue = new ArrayList<>();

							// Boolean Information type
							if (informationType == 0) {

								boolean value = jsonInformation.getBoolean("Value");
								String suffixOff = jsonInformation.getString("StateSuffix0");
								String suffixOn = jsonInformation.getString("StateSuffix1");

								informationValue = String.valueOf(value);
								// A Boolean information keeps "true" or "false" as its value and
								// shows the suffix of its current state. Both states also become
								// label values, so the edit dialog offers them as radio buttons
								// tagged with the same strings.
								informationSuffix = (value == false ? suffixOff : suffixOn);

								listInformationLabelValue.add(new InformationLabelValue(Boolean.toString(false),
										suffixOff));
								listInformationLabelValue.add(new InformationLabelValue(Boolean.toString(true),
										suffixOn));

							}
							// Double information type
							else if (informationType == 1) {

								int precision = jsonInformation.getInt("Precision");
								String doubleValue = jsonInformation.getString("Value");
								// Rounds to Precision decimals using the default locale, which may
								// write a comma: 3.14159 with precision 2 gives "3.14" or "3,14".
								// The comparison below turns a comma back into a dot before
								// parsing.
								String tempDoubleValueString = String.format("%." + precision + "f",
										Double.parseDouble(doubleValue));
								doubleValue = FormatHelper.truncate(tempDoubleValueString, precision);

								// Double information label suffix
								String doubleSuffix = jsonInformation.getString("Unit");
								int presentationMode = jsonInformation.getInt("PresentationMode");

								if (presentationMode == 1) {

									// LabelList
									JSONObject jsonLabelList = jsonInformation.getJSONObject("LabelList");
									// Values arrive as strings such as "10.0" from
									// getListLabelValue, and the list may be the cached instance
									// shared with other informations.
									listInformationLabelValue = getListLabelValue(jsonLabelList);

									// keep the first label whose value is not below the information value,
									// otherwise the last one
									String labelValueString = null;
									// With labels valued 0, 10 and 20, a value of 12.5 stops at 20
									// (12.5 <= 20) and takes that label and "20.0". A value of 25
									// runs past the end and keeps the last label, 20, while -3
									// stops at the first label. An empty list keeps the Unit
									// suffix and leaves the value null.
									for (InformationLabelValue labelValue : listInformationLabelValue) {
										doubleSuffix = labelValue.getLabel();
										labelValueString = labelValue.getValue();

										if (Double.parseDouble(doubleValue.replace(',', '.')) <= Double
												.parseDouble(labelValue.getValue())) {
											break;
										}
									}
									doubleValue = labelValueString;
								}

								informationValue = doubleValue;
								informationSuffix = doubleSuffix;

							}

							// String timestamp
							String timestamp = "";
							if (jsonInformation.has("TimeStamp")) {
								timestamp = FormatHelper.deserializeJsonDate(jsonInformation.getString("TimeStamp"));
							}

							// parent station
							Station parentStation = null;

							if (jsonInformation.has("ParentStation")) {
								JSONObject jsonParentStation = jsonInformation.getJSONObject("ParentStation");

								int stationId = jsonParentStation.getInt("Id");
								int stationNumber = jsonParentStation.getInt("Number");
								String stationName = jsonParentStation.getString("Name");
								int stationType = jsonParentStation.getInt("Kind");
								boolean stationIsCallable = jsonParentStation.getBoolean("IsCallable");
								String stationTimestamp = "";

								// information system list
								JSONArray jsonInformationsSystemList = jsonParentStation
										.getJSONArray("InformationsSystemList");

								for (int j = 0; j < jsonInformationsSystemList.length(); ++j) {
									JSONObject jsonInformationSystem = jsonInformationsSystemList.getJSONObject(j);

									if (jsonInformationSystem.getInt("SubCategory") == 13
											&& jsonInformationSystem.has("TimeStamp")) {
										stationTimestamp = FormatHelper.deserializeJsonDate(jsonInformationSystem
												.getString("TimeStamp"));
									}


								}

								parentStation = new Station(
										stationId,
										stationNumber,
										stationName,
										stationType,
										null,
										stationTimestamp,
										stationIsCallable);

								// Update station timestamp for this informations list
								if (selectedStation != null) {
									// Each item with a ParentStation overwrites the selected
									// station's timestamp, so the last such item on the page sets
									// the date the title bar shows on its next update.
									selectedStation.setTimestamp(stationTimestamp);
								}

							}

							Information information = new Information(
									informationId,
									informationNumber,
									informationName,
									informationValue,
									informationSuffix,
									timestamp,
									parentStation,
									isUIEditable,
									listInformationLabelValue,
									informationType);

							informationsArrayList.add(information);
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}

					// Results are applied to whichever station is selected when the response
					// arrives. If goBack has nulled it, the parsed page is dropped, though
					// maxPageNumber and lastPageReceived are still updated.
					if (page == 0) {
						if (selectedStation != null) {
							// Update selected station list
							selectedStation.setInformationsList(informationsArrayList);

							// Update view
							updateViewWithSelectedStation(selectedStation);
						}
					} else {
						// Update selected station list
						if (selectedStation != null) {
							selectedStation.getInformationsList().addAll(informationsArrayList);
							// Once a footer is attached, the ListView returns a
							// HeaderViewListAdapter wrapper, so the InformationAdapter is
							// unwrapped before it is notified.
							if (informationsListView.getAdapter() instanceof HeaderViewListAdapter) {
								((InformationAdapter) ((HeaderViewListAdapter) informationsListView
										.getAdapter())
										.getWrappedAdapter()).notifyDataSetChanged();
							} else {
								((InformationAdapter) informationsListView.getAdapter())
										.notifyDataSetChanged();
							}
						}
					}

					// Recorded for page 0 reloads too, so a refresh resets paging and the next
					// scroll fetches page 1.
					lastPageReceived = page;
					Log.d(LOG_TAG, "lastPageReceived=" + lastPageReceived + " / maxPageNumber=" + maxPageNumber);

					// Adjusts the footer after updateViewWithSelectedStation, which decided using
					// the previous lastPageReceived. Example: leaving one station at
					// lastPageReceived 3 and opening another with maxPageNumber 1 added no footer;
					// now 0 < 1 and the adapter is still the bare InformationAdapter, so the
					// footer is added. If a footer is already attached, the adapter is wrapped and
					// the method returns. On the last page, a wrapped adapter loses its footer.
					if (lastPageReceived < maxPageNumber) {
						if (!(informationsListView.getAdapter() instanceof InformationAdapter)) {
							return;
						}

						informationsListView.addFooterView(footerView);
					} else if (lastPageReceived == maxPageNumber &&
							informationsListView.getAdapter() instanceof HeaderViewListAdapter) {
						informationsListView.removeFooterView(footerView);
					}

				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecuteHavingError() {
			// Set task to null
			mGetInformationsTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public void onError(int error) {
			super.onError(error);

			switch (error) {
				case Config.ERR_USER_NOT_CONNECTED:
					disconnect();
					break;

				case Config.ERROR_TIMEOUT: {

					if(getActivity() != null && !getActivity().isFinishing()){
						dialogManager.showTimeoutErrorDialog();
					}
					break;
				}
				default:
					break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			mGetInformationsTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);
		}
	}

	// SET INFORMATION VALUE TASK
	public class SetInformationValueTask extends PCWinTask {

		private static final String SERVICE_NAME = "SmartInformationManager.svc/SetInformationValue";
		private static final String LOG_TAG = "SetInformationValueTask";

		private int infoId;
		private int infoType;
		private int stationId;
		private String value;

		public SetInformationValueTask(List<BasicNameValuePair> pairs, int stationId, int infoId, int infoType, String value) {
			super(SERVICE_NAME, pairs);
			this.infoId = infoId;
			this.infoType = infoType;
			this.stationId = stationId;
			this.value = value;
		}

		/**
		 * A false SetInformationValueResult shows the edit error dialog, and either result hides
		 * the loading view. No reload happens here, because refreshInformationsList already
		 * started when the request was sent.
		 */
		@Override
		protected void onSuccess(JSONObject jsonObject) {

			// Set task to null
			mSetInformationValueTask = null;

			// Check Success object contains SetInformationValueResult object
			if (jsonObject.has("SetInformationValueResult")) {
				try {
					boolean resultTrue = jsonObject.getBoolean("SetInformationValueResult");

					if (resultTrue) {
						// Hide loading view
						loadingView.setVisibility(View.GONE);
					} else {
						Log.w(LOG_TAG, "resultTrue is false");

						// Hide loading view
						loadingView.setVisibility(View.GONE);

						showEditErrorDialog();
					}


				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecuteHavingError() {
			// Set task to null
			mSetInformationValueTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public void onError(int error) {
			super.onError(error);

			// Unlike the fetch tasks, any other error code also shows the edit error dialog, so a
			// rejected write is reported to the user.
			switch (error) {
				case Config.ERR_USER_NOT_CONNECTED:
					disconnect();
					break;

				case Config.ERROR_TIMEOUT: {

					if(getActivity() != null && !getActivity().isFinishing()){
						dialogManager.showTimeoutErrorDialog();
					}
					break;
				}
				default:
					showEditErrorDialog();
					break;
			}
		}

		@Override
		protected void onCancelled() {
			mSetInformationValueTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);
		}
	}

	// START CALL TASK
	public class CallStationTask extends PCWinTask {

		private static final String SERVICE_NAME = "SmartStationManager.svc/StartCall";
		private static final String LOG_TAG = "StartCallTask";

		private int stationId;

		public CallStationTask(List<BasicNameValuePair> pairs, int stationId) {
			super(SERVICE_NAME, pairs);
			this.stationId = stationId;
		}

		/**
		 * Hides the loading view and only logs StartCallResult; neither true nor false shows
		 * anything to the user.
		 */
		@Override
		protected void onSuccess(JSONObject jsonObject) {

			// Set task to null
			mCallStationTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);

			// Check Success object contains StartCallResult object
			if (jsonObject.has("StartCallResult")) {
				try {
					boolean resultTrue = jsonObject.getBoolean("StartCallResult");

					if (resultTrue) {
						// Hide loading view
						loadingView.setVisibility(View.GONE);

						Log.w(LOG_TAG, "resultTrue is true");
					} else {
						Log.w(LOG_TAG, "resultTrue is false");

						// Hide loading view
						loadingView.setVisibility(View.GONE);


					}


				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecuteHavingError() {
			// Set task to null
			mCallStationTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public void onError(int error) {
			super.onError(error);

			// Each refresh-station code gets its own message under the error_refresh_station_title
			// title, and codes not listed reuse the stationquerying message. Timeout and lost
			// session are handled as in the other tasks.
			String title = getString(R.string.error_refresh_station_title);
			String message = "";

			switch (error) {
				case Config.ERR_REFRESH_STATION_UNKNOWNSTATION:
					message = getString(R.string.error_refresh_station_unknownstation);

					showErrorDialog(title, message);
					break;

				case Config.ERR_REFRESH_STATION_STATIONISNOTQUERYABLE:
					message = getString(R.string.error_refresh_station_stationisnotqueryable);
					showErrorDialog(title, message);
					break;

				case Config.ERR_REFRESH_STATION_STATIONQUERYING:
					message = getString(R.string.error_refresh_station_stationquerying);
					showErrorDialog(title, message);
					break;

				case Config.ERR_REFRESH_STATION_UNAUTHORIZEDQUERYING:
					message = getString(R.string.error_refresh_station_unauthorizedquerying);
					showErrorDialog(title, message);
					break;

				case Config.ERR_REFRESH_STATION_UNAUTHORIZEDSTATION:
					message = getString(R.string.error_refresh_station_unauthorizedstation);
					showErrorDialog(title, message);
					break;

				case Config.ERROR_TIMEOUT: {

					if(getActivity() != null && !getActivity().isFinishing()){
						dialogManager.showTimeoutErrorDialog();
					}
					break;
				}
				case Config.ERR_USER_NOT_CONNECTED:
					disconnect();
					break;

				default:
					message = getString(R.string.error_refresh_station_stationquerying);
					showErrorDialog(title, message);
					break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			mCallStationTask = null;

			// Hide loading view
			loadingView.setVisibility(View.GONE);
		}
	}

}
