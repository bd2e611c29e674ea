/*
 * Holds the app-wide session state in one lazily created instance: server URI, credentials, user
 * rights, station and alarm lists, alarm filters, locales and an HTTP context whose cookie store
 * keeps the session cookie across requests. Callers read and write this state through the
 * accessors. reset() clears the per-session data, swaps in a fresh HTTP context and stops any
 * pending logout. startTimer() schedules a one-shot task that calls the registered LogoutListener
 * after Config.LOGOUT_DELAY (120000 ms), so a listener must be registered before that task fires.
 */
package com.elrilor.mercure.smart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elrilor.mercure.smart.view.FormatHelper;
import com.elrilor.mercure.smart.vo.Alarm;
import com.elrilor.mercure.smart.vo.Station;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Model {

	private static Model instance;
	
	private HttpContext httpContext;

	private String uri;

	private String username;

	private String password;

	private boolean userCanAck;

	private boolean userCanSetValue;

	private Station userStartStation = null;

	private ArrayList<Station> stationsList;

	private ArrayList<Alarm> alarmsList;

	private Locale applicationLocale;

	private Locale systemLocale;

	private boolean havingAlarms;

	private int filterAlarmState = 0;

	private int filterStationId = Config.ALARM_STATION_ID_FILTER_ALL;

	private boolean favoriteStationLoaded;

	private Timer logoutTimer;

	private LogoutListener mLogoutListener = null;

	private Model() {
		// Captured once at construction, before any application locale is chosen, so it keeps the
		// device default.
		systemLocale = Locale.getDefault();
		resetHttpContext();
	}

	public interface LogoutListener {
		void onTimerFinish();
	}

	/**
	 * The first call creates the object; every later call returns that same object, so all screens
	 * share one state.
	 */
	public static Model getInstance() {
		if (instance == null) {
			instance = new Model();
		}
		return instance;
	}

	/**
	 * Reset the model context
	 */
	public void reset() {
		// Only session data is cleared here; uri, username, password, rights, locales,
		// havingAlarms and favoriteStationLoaded keep their values. Filters go back to state 0 and
		// all stations (-1).
		userStartStation = null;
		stationsList = null;
		alarmsList = null;
		resetHttpContext();
		filterAlarmState = 0;
		filterStationId = Config.ALARM_STATION_ID_FILTER_ALL;
		if (logoutTimer != null) {
			logoutTimer.cancel();
			logoutTimer = null;
		}
	}

	/**
	 * Each reset installs an empty BasicCookieStore under COOKIE_STORE, so the old session cookie
	 * is dropped and requests using this context start without cookies.
	 */
	private void resetHttpContext() {
		// prepare the cookie store for the session cookie
		httpContext = new BasicHttpContext();
		CookieStore cookieStore = new BasicCookieStore();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getUserCanAck() {
		return userCanAck;
	}

	public void setUserCanAck(boolean userCanAck) {
		this.userCanAck = userCanAck;
	}

	public boolean getUserCanSetValue() {
		return userCanSetValue;
	}

	public void setUserCanSetValue(boolean userCanSetValue) {
		this.userCanSetValue = userCanSetValue;
	}

	public Station getUserStartStation() {
		return userStartStation;
	}

	public void setUserStartStation(Station userStartStation) {
		this.userStartStation = userStartStation;
	}

	public boolean isHavingAlarms() {
		return havingAlarms;
	}

	public void setHavingAlarms(boolean havingAlarms) {
		this.havingAlarms = havingAlarms;
	}

	public Locale getApplicationLocale() {
		return applicationLocale;
	}

	/**
	 * Also pushes the locale to FormatHelper, so formatted values follow the chosen language
	 * rather than systemLocale.
	 */
	public void setApplicationLocale(Locale locale) {
		this.applicationLocale = locale;
		FormatHelper.setLocale(applicationLocale);
	}

	public Locale getSystemLocale() {
		return systemLocale;
	}

	public void setSystemLocale(Locale systemLocale) {
		this.systemLocale = systemLocale;
	}

	public ArrayList<Station> getStationsList() {
		return stationsList;
	}

	public void setStationsList(ArrayList<Station> stationsList) {
		this.stationsList = stationsList;
	}

	public ArrayList<Alarm> getAlarmsList() {
		return alarmsList;
	}

	public void setAlarmsList(ArrayList<Alarm> alarmsList) {
		this.alarmsList = alarmsList;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(HttpContext httpContext) {
		this.httpContext = httpContext;
	}

	public int getFilterAlarmState() {
		return filterAlarmState;
	}

	public void setFilterAlarmState(int filterAlarmState) {
		this.filterAlarmState = filterAlarmState;
	}

	public int getFilterStationId() {
		return filterStationId;
	}

	public void setFilterStationId(int filterStationId) {
		this.filterStationId = filterStationId;
	}

	public boolean isFavoriteStationLoaded() {
		return favoriteStationLoaded;
	}

	public void setFavoriteStationLoaded(boolean favoriteStationLoaded) {
		this.favoriteStationLoaded = favoriteStationLoaded;
	}

	/**
	 * Returns false when no network is active; a network that is still connecting counts as
	 * online.
	 */
	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	// Timer pour la déconnexion automatique
	public void startTimer() {
		Log.d("Timer Logout", "start");
		// Cancelling the previous timer makes each call restart the countdown: calling startTimer
		// every 60 s means logout only fires after 120 s with no call.
		if (this.logoutTimer != null) {
			this.logoutTimer.cancel();
		}
		this.logoutTimer = new Timer();
		this.logoutTimer.schedule(this.newTimerTask(), Config.LOGOUT_DELAY);
	}

	private TimerTask newTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				Log.i("Timer Logout", "log out");
				// Runs on the Timer's own background thread, not the thread that started the
				// timer.
				mLogoutListener.onTimerFinish();
			}
		};
	}

	/**
	 * Only one listener is kept; a new registration replaces the previous one.
	 */
	public void registerLogoutListener(LogoutListener listener) {
		this.mLogoutListener = listener;
	}

}
