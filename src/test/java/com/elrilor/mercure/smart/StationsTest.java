/*
 * Drives the stations tab as the operator or the visitor: the start station's informations,
 * paging, the station list, value editing and station calls. openStationsTab moves the pager to
 * the stations page and waits for the information list. showStationList uses the back button to
 * reach the station list, and openStation clicks a row and waits for the bar to show that station.
 * Rows are built from the adapter and read as text; waitForRow polls until a row contains a text,
 * which is how a reload after a value is set becomes visible.
 */
package com.elrilor.mercure.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elrilor.mercure.smart.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class StationsTest extends AppTest {

	private MainActivity main;

	/** Logs in and waits for the stations tab to show the start station's informations. */
	private void openStationsTab(String user, String password) {
		main = logIn(user, password);
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
		waitUntil(() -> informations().isShown() && informations().getAdapter() != null);
	}

	private ListView informations() {
		return main.findViewById(R.id.informationsListView);
	}

	private ListView stations() {
		return main.findViewById(R.id.stationsListView);
	}

	private String barText(int id) {
		return ((TextView) main.findViewById(R.id.stations_toolbar).findViewById(id)).getText().toString();
	}

	/** The row the list shows for a position, as its adapter makes it. */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Gives the first row whose text contains the given string, and throws an AssertionError when
	 * none does; waitForRow turns that error into a false.
	 */
	private static int positionOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (texts(row(list, i)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not in the list");
	}

	private void showStationList() {
		main.findViewById(R.id.back_button).performClick();
		waitUntil(() -> stations().isShown() && stations().getAdapter() != null);
	}

	private void openStation(String name) {
		int position = positionOf(stations(), name);
		// The position is passed both as the position and as the row id.
		stations().performItemClick(row(stations(), position), position, position);
		waitUntil(() -> informations().isShown() && barText(R.id.station_label).equals(name));
	}

	private void waitForRow(String text) {
		waitUntil(() -> {
			try {
				return positionOf(informations(), text) >= 0;
			} catch (AssertionError e) {
				return false;
			}
		});
	}

	@Test
	public void startStationShowsItsBarAndFormattedInformations() {
		openStationsTab(OPERATOR, OPERATOR_PASSWORD);

		// The bar shows the station's number, label and last update time.
		assertEquals("101", barText(R.id.textViewStationNumber));
		assertEquals("North reservoir", barText(R.id.station_label));
		assertTrue(barText(R.id.tvLastUpdateDate), barText(R.id.tvLastUpdateDate).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		ListView list = informations();
		assertEquals(6, list.getAdapter().getCount());
		// Each row reads number, label, formatted value and, if it has one, a suffix in its own
		// text view, as "3.14" and "m" in row 2.
		assertEquals("1\nPump 1\nRunning\n", texts(row(list, 0)));
		assertEquals("2\nDoor\nClosed\n", texts(row(list, 1)));
		assertEquals("3\nLevel\n3.14\nm\n", texts(row(list, 2)));
		assertEquals("5\nPump mode\nAuto\n", texts(row(list, 4)));
		assertEquals("6\nFlow\n12\nm3/h\n", texts(row(list, 5)));
	}

	@Test
	public void moreThanOnePageShowsTheFooterAndScrollingToTheEndLoadsTheNextPage() {
		openStationsTab(OPERATOR, OPERATOR_PASSWORD);
		showStationList();
		openStation("South well");

		ListView list = informations();
		// ListView.getCount includes footers: 21 means 20 informations plus the footer that marks
		// a further page.
		assertEquals(21, list.getCount());
		assertEquals(1, list.getFooterViewsCount());
		// A value set reloads the first page: the footer is still one.
		row(list, 0).findViewById(R.id.imageButtonEditConsigne).performClick();
		AlertDialog dialog = waitForDialog();
		((EditText) dialog.findViewById(R.id.editTextEditInfoValue)).setText("9");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForRow("Measure 1\n9");
		// Setting a value reloads the first page, and the footer must not be added a second time.
		assertEquals(1, list.getFooterViewsCount());
		list.setSelection(20);
		idle();
		// Position 20 is the footer; calling the scroll listener with the idle state acts as the
		// end of a scroll and asks for the next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Five more rows arrive, giving 25 in all, and the footer is removed since no page is
		// left.
		waitUntil(() -> list.getCount() == 25);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("25\nMeasure 25\n37.5\nbar\n", texts(row(list, 24)));
	}

	@Test
	public void stationListLeavesOtherKindsOutAndNetworkRowsShowTheirOwnStation() {
		openStationsTab(OPERATOR, OPERATOR_PASSWORD);
		showStationList();

		ListView list = stations();
		// Four stations are listed, so kinds of station other than these are left out.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("101\nNorth reservoir\n", texts(row(list, positionOf(list, "North reservoir"))));
		assertEquals("200\nWest network\n", texts(row(list, positionOf(list, "West network"))));

		openStation("West network");
		// A network station shows no update time; each of its information rows starts with the
		// number, name and time of the station it comes from.
		assertFalse(main.findViewById(R.id.tvLastUpdateDate).isShown());
		String rows = texts(row(informations(), 0)) + texts(row(informations(), 3));
		assertTrue(rows, rows.matches("101\nNorth reservoir\n[0-9/: ]+\n1\nPump 1\nRunning\n103\nEast tower\n[0-9/: ]+\n1\nTank level\n7.25\nm\n"));
	}

	@Test
	public void editedValuesAreSentAndShownAndARefusedOneShowsTheErrorDialog() {
		openStationsTab(OPERATOR, OPERATOR_PASSWORD);
		// Row 2 is a measurement with no edit button; row 3, a set point, opens a dialog filled
		// with its value 2.5 and suffix "m".
		assertEquals(View.GONE, row(informations(), 2).findViewById(R.id.imageButtonEditConsigne).getVisibility());

		row(informations(), 3).findViewById(R.id.imageButtonEditConsigne).performClick();
		AlertDialog dialog = waitForDialog();
		EditText value = dialog.findViewById(R.id.editTextEditInfoValue);
		assertEquals("2.5", value.getText().toString());
		assertEquals("m", ((TextView) dialog.findViewById(R.id.textViewEditInfoSuffix)).getText().toString());
		value.setText("4.2");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForRow("Level set point\n4.2\nm");

		// Row 0 is a boolean, edited through the other button: a radio group with the current
		// choice (index 1) checked.
		row(informations(), 0).findViewById(R.id.imageButtonEditConsigne_NAN).performClick();
		dialog = waitForDialog();
		RadioGroup choices = dialog.findViewById(R.id.radioGroup_edit_information_label);
		assertEquals(2, choices.getChildCount());
		assertEquals("Stopped", ((RadioButton) choices.getChildAt(0)).getText().toString());
		assertTrue(((RadioButton) choices.getChildAt(1)).isChecked());
		choices.getChildAt(0).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForRow("Pump 1\nStopped");

		row(informations(), 3).findViewById(R.id.imageButtonEditConsigne).performClick();
		dialog = waitForDialog();
		((EditText) dialog.findViewById(R.id.editTextEditInfoValue)).setText("high");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(readDialogAndTapOk().contains("The value was refused."));
	}

	@Test
	public void userWithoutTheSetValueRightGetsNoEditButton() {
		openStationsTab(VISITOR, VISITOR_PASSWORD);
		showStationList();
		openStation("North reservoir");

		// Without the set-value right, both kinds of edit button are hidden.
		assertEquals(View.GONE, row(informations(), 3).findViewById(R.id.imageButtonEditConsigne).getVisibility());
		assertEquals(View.GONE, row(informations(), 0).findViewById(R.id.imageButtonEditConsigne_NAN).getVisibility());
	}

	@Test
	public void callingAStationSetsItsLastCallDateAndACallUnderWayIsRefused() {
		openStationsTab(OPERATOR, OPERATOR_PASSWORD);
		String before = barText(R.id.tvLastUpdateDate);
		showStationList();
		View notCallable = row(stations(), positionOf(stations(), "South well"));
		// South well has no call button, so it cannot be called.
		assertEquals(View.GONE, notCallable.findViewById(R.id.imageButtonRefreshStation).getVisibility());

		View north = row(stations(), positionOf(stations(), "North reservoir"));
		north.findViewById(R.id.imageButtonRefreshStation).performClick();
		assertTrue(readDialogAndTapOk().contains("Call the station North reservoir?"));
		// The second call confirms and then, while the first call is still under way, shows the
		// refusal.
		north.findViewById(R.id.imageButtonRefreshStation).performClick();
		readDialogAndTapOk();
		assertTrue(readDialogAndTapOk().contains("This station is already being called."));

		openStation("North reservoir");
		// The new last call time is expected to start with today's date as formatted in GMT, month
		// first.
		SimpleDateFormat today = new SimpleDateFormat("MM/dd/yyyy");
		today.setTimeZone(TimeZone.getTimeZone("GMT"));
		assertNotEquals(before, barText(R.id.tvLastUpdateDate));
		assertTrue(barText(R.id.tvLastUpdateDate).startsWith(today.format(new Date())));
	}

	@Test
	public void userWithoutTheMaintenanceRightIsRefusedTheCall() {
		openStationsTab(VISITOR, VISITOR_PASSWORD);
		showStationList();

		// The visitor sees the call button and the confirmation, and the refusal comes only after
		// OK.
		row(stations(), positionOf(stations(), "North reservoir")).findViewById(R.id.imageButtonRefreshStation).performClick();
		readDialogAndTapOk();
		assertTrue(readDialogAndTapOk().contains("You are not allowed to call stations."));
	}
}
