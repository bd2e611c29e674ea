/*
 * Drives the alarms tab of MainActivity as the operator, the user who can acknowledge, against the
 * server AppTest starts fresh for each test. Every test first goes through openAlarmsTab. Rows are
 * read by asking the list's adapter for new views and flattening their visible text with texts, so
 * whole rows are compared as strings with their timestamps masked. A reload is detected by waiting
 * for the list to get a different adapter object. The tests cover row states, swipe-to-refresh,
 * the filter dialog, acknowledging checked alarms or all alarms, and the no-network dialog.
 */
package com.elrilor.mercure.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.elrilor.mercure.smart.activity.MainActivity;
import com.elrilor.mercure.smart.fragment.AlarmsTabFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AlarmsTest extends AppTest {

	/**
	 * Matches a formatted timestamp: two digits, slash, two digits, slash, a four-digit year, then
	 * hours, minutes and seconds; rows() replaces each match with "DATE", so the expected strings
	 * do not depend on the clock.
	 */
	private static final String DATE = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d";

	private MainActivity main;

	/**
	 * The wait covers both the alarm adapter and Model's station list, so a test starts only once
	 * both loads have ended.
	 */
	private void openAlarmsTab() {
		main = logIn(OPERATOR, OPERATOR_PASSWORD);
		waitUntil(() -> list().getAdapter() != null && Model.getInstance().getStationsList() != null);
	}

	private ListView list() {
		return main.findViewById(R.id.alarms_ListView);
	}

	/**
	 * The view is built with no recycled view and is not attached to the list, so any position can
	 * be read whether or not it is on screen.
	 */
	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	private String rows() {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			// A visible TextView with empty text yields a line of its own, which would leave a
			// blank line, so "\n\n" is folded to "\n"; '|' ends each row.
			all.append(texts(row(i)).replaceAll(DATE, "DATE").replace("\n\n", "\n")).append('|');
		}
		return all.toString();
	}

	/**
	 * Returned as Object because the callers only read its fields by reflection; an AssertionError
	 * fails the test if no fragment of that type is attached.
	 */
	private Object alarmsTabFragment() {
		for (Object fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof AlarmsTabFragment) {
				return fragment;
			}
		}
		throw new AssertionError("no alarms tab");
	}

	/**
	 * Robolectric records the resource id a drawable was made from, so the row's icon can be
	 * compared with R.drawable constants.
	 */
	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.imageViewAlarm)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listShowsEachAlarmStateWithItsIconDatesAndCheckBox() {
		openAlarmsTab();

		// There are five alarms in server order. A row with one DATE shows only its start time;
		// the second DATE belongs to the acknowledgement or end part of the row that is made
		// visible.
		assertEquals("101\nNorth reservoir\n2\nDoor\nDATE\n|"
				+ "102\nSouth well\n3\nMeasure 3\nDATE\nDATE\n|"
				+ "101\nNorth reservoir\n3\nLevel\nDATE\nDATE\n|"
				+ "103\nEast tower\n1\nTank level\nDATE\nDATE\n|"
				+ "103\nEast tower\n1\nTank level\nDATE\n|", rows());
		View present = row(0);
		assertEquals(R.drawable.alarme_rouge, icon(present));
		assertTrue(present.findViewById(R.id.checkBoxAcknowledge).isEnabled());
		View acknowledged = row(1);
		assertEquals(R.drawable.alarme_verte, icon(acknowledged));
		assertEquals(View.VISIBLE, acknowledged.findViewById(R.id.acknowledgeElement).getVisibility());
		assertFalse(acknowledged.findViewById(R.id.checkBoxAcknowledge).isEnabled());
		// A disappeared alarm keeps the icon's space (INVISIBLE, not GONE), shows its end part and
		// drops the acknowledgement part entirely.
		View disappeared = row(2);
		assertEquals(View.INVISIBLE, disappeared.findViewById(R.id.imageViewAlarm).getVisibility());
		assertEquals(View.VISIBLE, disappeared.findViewById(R.id.endElement).getVisibility());
		assertEquals(View.GONE, disappeared.findViewById(R.id.acknowledgeElement).getVisibility());
	}

	@Test
	public void swipingDownReloadsTheList() {
		openAlarmsTab();
		ListAdapter before = list().getAdapter();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) list().getParent();

		// All events share one down time so they form one gesture. The finger goes down at y 20
		// and moves in 40-pixel steps to 600, far enough to start the refresh before it lifts.
		long time = SystemClock.uptimeMillis();
		swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 600; y += 40) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, 100, 600, 0));
		assertTrue(swipe.isRefreshing());
		// Robolectric draws no frame, so the spinner's animation never ends: call the listener it
		// would call then.
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();

		// A finished reload sets a new adapter, and the spinner must be stopped by then.
		waitUntil(() -> list().getAdapter() != before);
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void filterKeepsTheChosenStateAndStationAndCancelChangesNothing() {
		openAlarmsTab();

		main.findViewById(R.id.alarms_filter_button).performClick();
		AlertDialog dialog = waitForDialog();
		Spinner states = dialog.findViewById(R.id.spinner_filter_alarm_state);
		Spinner stations = dialog.findViewById(R.id.spinner_filter_station_label);
		// Index 3 of the states is "Unacknowledged alarms" and index 2 of the stations is "103
		// East tower"; only the last row of the full list matches both.
		assertEquals("All alarms|Present alarms|Disappeared alarms|Unacknowledged alarms|", items(states));
		assertEquals("All stations|200  West network|103  East tower|102  South well|101  North reservoir|", items(stations));
		states.setSelection(3);
		stations.setSelection(2);
		// Lets the spinners' selection callbacks run before OK reads them.
		idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list().getAdapter().getCount() == 1);
		assertEquals("103\nEast tower\n1\nTank level\nDATE\n|", rows());

		// Cancel must neither reload the list (same adapter object) nor change the filter values
		// that Model kept from the first OK.
		ListAdapter filtered = list().getAdapter();
		main.findViewById(R.id.alarms_filter_button).performClick();
		dialog = waitForDialog();
		((Spinner) dialog.findViewById(R.id.spinner_filter_alarm_state)).setSelection(0);
		idle();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertSame(filtered, list().getAdapter());
		assertEquals(3, Model.getInstance().getFilterAlarmState());
		assertEquals(3, Model.getInstance().getFilterStationId());
	}

	private static String items(Spinner spinner) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			all.append(texts(spinner.getAdapter().getView(i, null, spinner))).append('|');
		}
		// Newlines are removed so each item reads as one string.
		return all.toString().replace("\n", "");
	}

	@Test
	public void checkedAlarmsAreAcknowledgedOneAfterTheOther() {
		openAlarmsTab();
		View acknowledge = main.findViewById(R.id.alarms_acknowledge_button);
		// The acknowledge button stays hidden until at least one checkbox is checked.
		assertEquals(View.GONE, acknowledge.getVisibility());

		row(0).findViewById(R.id.checkBoxAcknowledge).performClick();
		row(4).findViewById(R.id.checkBoxAcknowledge).performClick();
		assertEquals(View.VISIBLE, acknowledge.getVisibility());
		ListAdapter before = list().getAdapter();
		acknowledge.performClick();

		waitUntil(() -> list().getAdapter() != before);
		// After the reload, rows 0 and 4 are green and can no longer be ticked, while row 2, a
		// disappeared alarm, can still be acknowledged.
		assertEquals(R.drawable.alarme_verte, icon(row(0)));
		assertEquals(R.drawable.alarme_verte, icon(row(4)));
		assertFalse(((CheckBox) row(4).findViewById(R.id.checkBoxAcknowledge)).isEnabled());
		assertTrue(row(2).findViewById(R.id.checkBoxAcknowledge).isEnabled());
	}

	@Test
	public void offlineWhenTheListIsReloadedAfterAnAcknowledgementShowsTheNetworkDialog() {
		openAlarmsTab();
		// The list sits in the SwipeRefreshLayout, whose parent is the tab view that holds the
		// download status.
		View alarmsTab = (View) list().getParent().getParent();
		row(0).findViewById(R.id.checkBoxAcknowledge).performClick();
		main.findViewById(R.id.alarms_acknowledge_button).performClick();
		// The network is removed only once that task field is null, so the acknowledgement itself
		// goes through and the dialog comes from the reload that follows.
		waitUntil(() -> ReflectionHelpers.getField(alarmsTabFragment(), "mAcknowledgeAlarmTask") == null);

		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(readDialogAndTapOk().contains("No network connection is available."));
		assertEquals(View.GONE, alarmsTab.findViewById(R.id.download_status).getVisibility());
	}

	@Test
	public void acknowledgeAllAcknowledgesEveryAlarmAndTheAlarmIconGoesGrey() {
		openAlarmsTab();
		View acknowledgeAll = main.findViewById(R.id.alarms_acknowledge_all_button);
		assertTrue(acknowledgeAll.isEnabled());

		acknowledgeAll.performClick();
		// The confirmation dialog must be accepted before anything is sent.
		assertTrue(readDialogAndTapOk().contains("Acknowledge all alarms?"));

		ImageView tabIcon = main.findViewById(R.id.imageViewActionBarTitleIcone);
		// Once nothing is left to acknowledge, the title icon switches to the transparent variant,
		// Model reports no alarms, the button is disabled, and so is the checkbox of each of the
		// five rows.
		waitUntil(() -> shadowOf(tabIcon.getDrawable()).getCreatedFromResId() == R.drawable.notification_alarme_transparent);
		assertFalse(Model.getInstance().isHavingAlarms());
		assertFalse(acknowledgeAll.isEnabled());
		for (int i = 0; i < 5; i++) {
			assertFalse(((CheckBox) row(i).findViewById(R.id.checkBoxAcknowledge)).isEnabled());
		}
	}
}
