/*
 * Runs the main screen after login: a tab pager whose first page lists stations and whose second
 * page, added only when the user may acknowledge alarms, lists alarms. While the activity is
 * started, a Timer polls the server for the alarm count through HavingAlarmsTask, then updates the
 * tab icon, the Model flag and the alarms fragment. Fragments register Listener callbacks that are
 * notified on disconnect, on alarm updates and when the Model's inactivity timer ends. Pausing,
 * the back key, the end of the inactivity timer and an expired session all go through
 * disconnect(), which resets the Model and finishes with a logout result.
 */
package com.elrilor.mercure.smart.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrilor.mercure.smart.Config;
import com.elrilor.mercure.smart.Model;
import com.elrilor.mercure.smart.R;
import com.elrilor.mercure.smart.asynctask.PCWinTask;
import com.elrilor.mercure.smart.fragment.AlarmsTabFragment;
import com.elrilor.mercure.smart.fragment.StationsTabFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity  implements Model.LogoutListener {

	private String  			selectedTab = "";
	
	/**
	 * The tags double as page titles; getPageTitle finds the alarms page by comparing references
	 * against this same constant, which is the object passed to addFragment.
	 */
	private static final String	TAB_STATIONS_TAG = "stations";
	private static final String	TAB_ALARMS_TAG = "alarms";
	
	/**
	 * Stays null unless the user may acknowledge alarms, so every update of the icon checks for
	 * null first.
	 */
	private ImageView			iconAlarm = null;
	/**
	 * Holds the red drawable when alarms are pending and the transparent one otherwise; it is set
	 * in onCreate and again after each poll.
	 */
	private int 				iconAlarmId;

	/**
	 * Recreated on each restart, because a cancelled java.util.Timer cannot schedule new tasks.
	 */
	Timer timer = null;
	
    /**
     * Set by the tab fragments through registerElementListener and registerAlarmListener; each
     * callback site checks for null because a fragment may not have registered yet.
     */
    private Listener   			mListenerTabStation = null;
    private Listener   			mListenerTabAlarm = null;
    /**
     * Both task references are cleared by their own success, error and cancel callbacks;
     * DisconnectTask uses mHavingAlarmsTask to cancel a poll still in flight.
     */
    private HavingAlarmsTask	mHavingAlarmsTask = null;
    private DisconnectTask   	mDisconnectTask = null;
    
	/**
	 * Kept so the anonymous timer code and the adapter can reach the activity as a Context.
	 */
	private Context context = null;
	
	private ViewPagerAdapter viewPagerAdapter;

	private AlertDialog dialogAbout = null;
	/**
	 * Set while the About dialog is open so onPause knows to dismiss it.
	 */
	private boolean dialogAboutDisplayed = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.context = this;

		// The application locale is applied before setContentView so the inflated layout and
		// string resources use it instead of the device locale.
		Configuration config = new Configuration();
		Locale newLocale = Model.getInstance().getApplicationLocale();
		Locale.setDefault(newLocale);
		config.locale = newLocale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		//Contrôles principaux
		setContentView(R.layout.activity_main);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		getSupportActionBar().hide();
		toolbar.getMenu().add(R.string.dialog_title_about).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showAboutDialog();
				return true;
			}
		});
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		setupViewPager(viewPager);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		// Creates one tab per adapter page; the custom views set below then replace the default
		// title of each tab.
		tabLayout.setupWithViewPager(viewPager);
		
		LayoutInflater inflater = getLayoutInflater();
		View tabStations = inflater.inflate(R.layout.actionbar_tab, null);
		TextView tabStationTitle = (TextView) tabStations.findViewById(R.id.textViewActionBarTitleStation);
		tabStationTitle.setText(R.string.tab_title_stations);

		View tabAlarms = null;
		if (Model.getInstance().getUserCanAck()) {
			tabAlarms = getLayoutInflater().inflate(R.layout.actionbar_tab_with_icon, null);
			TextView tabAlarmTitle = (TextView) tabAlarms.findViewById(R.id.textViewActionBarTitleStation);
			tabAlarmTitle.setText(R.string.tab_title_alarms);

			iconAlarm = (ImageView) tabAlarms.findViewById(R.id.imageViewActionBarTitleIcone);
		}
		
		// Set up the tabs
	    tabLayout.getTabAt(0).setCustomView(tabStations);

		// Tab 1 exists only in this case, since setupViewPager adds the alarms page only for users
		// who can acknowledge.
		if (Model.getInstance().getUserCanAck())
			tabLayout.getTabAt(1).setCustomView(tabAlarms);

		// Opens on the alarms page when the Model already reports pending alarms, and on stations
		// otherwise.
		if (Model.getInstance().getUserCanAck() && Model.getInstance().isHavingAlarms()) {
            viewPager.setCurrentItem(1);
			iconAlarmId = R.drawable.notification_alarme_rouge;
        }
		else  {
            viewPager.setCurrentItem(0);
			iconAlarmId = R.drawable.notification_alarme_transparent;
		}
		 
		// Set up the alarm icon
		if (iconAlarm != null)
			iconAlarm.setImageResource(iconAlarmId);

		Model.getInstance().registerLogoutListener(this);
    }

	/**
	 * Page order fixes the indices used elsewhere: stations at 0 and, when allowed, alarms at 1.
	 */
	private void setupViewPager(ViewPager viewPager) {
		if (viewPagerAdapter == null) {
			viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		}
		viewPagerAdapter.addFragment(new StationsTabFragment(), TAB_STATIONS_TAG);

		if (Model.getInstance().getUserCanAck()) {
			viewPagerAdapter.addFragment(new AlarmsTabFragment(), TAB_ALARMS_TAG);
		}
		viewPager.setAdapter(viewPagerAdapter);
	}
	
	/**
	 * Looks the method up with getDeclaredMethod, so it must be declared on the object's own
	 * class; any failure is caught and logged, leaving the tabs unchanged.
	 */
	private void enableEmbeddedTabs(Object object) {
		// Enable embedded tabs
        try {
            Method setHasEmbeddedTabsMethod = object.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            setHasEmbeddedTabsMethod.setAccessible(true);
            setHasEmbeddedTabsMethod.invoke(object, true);
        } catch (Exception e) {
            Log.e("MainActivity", "Error marking actionbar embedded", e);
        }
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The first poll comes after one full ALARM_POLLING_DELAY, then repeats at that same
		// period.
		restartTimerForHavingAlarmsTask(Config.ALARM_POLLING_DELAY);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops polling while the activity is not visible; onStart builds a new timer.
		if(timer != null){
			timer.cancel();
		}
	}

	/**
	 * The delay sets only the first run; later runs always use Config.ALARM_POLLING_DELAY.
	 */
	public void restartTimerForHavingAlarmsTask(int delay){
		if(timer != null)
			timer.cancel();
		timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task is started on the UI thread, as AsyncTask requires.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Timer callbacks run on a background thread, so the task is posted to the
						// UI thread; a tick while offline simply starts no request.
						if (Model.getInstance().isOnline(context)) {
							mHavingAlarmsTask = new MainActivity.HavingAlarmsTask();
							mHavingAlarmsTask.execute();
						}
					}
				});
			}
		}, delay, Config.ALARM_POLLING_DELAY);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The local logout runs first, then the server is told through DisconnectTask; the
		// activity is already finishing when the request completes.
		disconnect();
		mDisconnectTask = new MainActivity.DisconnectTask();
		mDisconnectTask.execute();
		// Fermer popup si affichée
		if (dialogAboutDisplayed)
		{
			// Dismissing here keeps the dialog from staying attached to the finishing activity.
			dialogAbout.dismiss();
		}
	}
	
	@Override 
	public void onConfigurationChanged(Configuration config) 
	{
		super.onConfigurationChanged(config);
		// Rebuilds a configuration holding only the application locale so a system change does not
		// switch strings back to the device language.
		Configuration newConfig = new Configuration();
		Locale newLocale = Model.getInstance().getApplicationLocale();
		Locale.setDefault(newLocale);
		newConfig.locale = newLocale;

		getBaseContext().getResources().updateConfiguration(newConfig,
				getBaseContext().getResources().getDisplayMetrics());
		getSupportActionBar();
	}
	
	// Réinitialiser le timer d'inactivité
	@Override
	public void onUserInteraction() {
		// Every touch or key restarts the inactivity countdown kept by the Model.
		Model.getInstance().startTimer();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    // Back logs the user out and returns false without calling super.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			disconnect();
			return false;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	private void showAboutDialog() {
		// Set before the dialog exists and cleared by both the OK button and cancel, which
		// together cover each way the user can close it.
		dialogAboutDisplayed = true;
		//Lecture du numéro de version de l'application
		String appVersion = null;
		try {
			// If the package is not found, appVersion stays null and the label shows "null" after
			// the version text.
			appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// nous fabriquons une boite de dialogue personnalisée
		LayoutInflater factory = this.getLayoutInflater();
		View inflatedView =  factory.inflate(R.layout.dialog_about, null);
		TextView version = (TextView)inflatedView.findViewById(R.id.about_version);
		version.setText(getText(R.string.app_version) + " " + appVersion);
		// Instanciation de la fenêtre popup
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_about).setView(inflatedView);

		// Bouton de validation, traité par le listener ci-dessous
		builder.setPositiveButton(R.string.dialog_button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {							
						dialogAboutDisplayed = false;
					}
				});		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {				
			@Override
			public void onCancel(DialogInterface dialog) {
				dialogAboutDisplayed = false;
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		dialogAbout = dialog;
	}

    /**
     * Can run several times in one exit, for example from the back key and then from onPause; each
     * call resets the Model and sets the same logout result for the calling login screen.
     */
    public void disconnect()
    {
		Model.getInstance().reset();
		//Envoyer info de déconnection
		setResult(LoginActivity.RESULT_CODE_LOGOUT, new Intent());
		finish();
    }
    
	@Override
	public void onTimerFinish() {
		// Fragments are told first, while the activity is still alive, and only then is the
		// session reset.
		if (mListenerTabStation!= null) {
			mListenerTabStation.onTimerFinish();
		}
		if (mListenerTabAlarm != null) {
			mListenerTabAlarm.onTimerFinish();
		}
		disconnect();
	}
	
	/**
     * Initialise ou remplace le listener de l'éléments de la station
     * @param listener
     */
    public void registerElementListener(Listener listener) {
        mListenerTabStation = listener;
    }
    
    /**
     * Initialise ou remplace le listener de l'alarme visuelle
     * @param listener
     */
    public void registerAlarmListener(Listener listener) {
        mListenerTabAlarm = listener;
    }
	
	/**
	 * The two lists are filled together by addFragment, so a position indexes both the fragment
	 * and its title.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
	    private final List<Fragment> mFragmentList = new ArrayList<>();
	    private final List<String> mFragmentTitleList = new ArrayList<>();

	    public ViewPagerAdapter(FragmentManager manager) {
	        super(manager);
	    }

	    @Override
	    public Fragment getItem(int position) {
	        return mFragmentList.get(position);
	    }

	    @Override
	    public int getCount() {
	        return mFragmentList.size();
	    }

	    public void addFragment(Fragment fragment, String title) {
	        mFragmentList.add(fragment);
	        mFragmentTitleList.add(title);
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	    	// For the alarms page with pending alarms, the title becomes three spaces plus the
	    	// tag, with a red icon span over the first space; for "alarms" that gives "   alarms"
	    	// with the span covering 0 to 1.
	    	if (mFragmentTitleList.get(position) == TAB_ALARMS_TAG && Model.getInstance().getUserCanAck() && Model.getInstance().isHavingAlarms()) {
				Drawable image = MainActivity.this.context.getResources().getDrawable(R.drawable.notification_alarme_rouge);
				// ImageSpan needs explicit bounds to draw; the intrinsic size keeps the icon at
				// its natural dimensions.
				image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
				SpannableString sb = new SpannableString( "   " + mFragmentTitleList.get(position));

				ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
				sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				return sb;
	    	}
	    	
	    	return mFragmentTitleList.get(position);
	    }
	}
	
	/***********************************************************************************************
     * AsyncTask disconnect
     **********************************************************************************************/
    public class DisconnectTask extends PCWinTask {
        private static final String LOG_TAG = "DisconnectTask";
        private static final String SERVICE_NAME = "SmartUserManager.svc/Disconnect";

        public DisconnectTask() { super(SERVICE_NAME); }
        
		@Override
		protected void onSuccess(JSONObject result) {
			// On success, any poll still running is cancelled so it cannot update a screen that is
			// being torn down.
			mDisconnectTask = null;		
            Log.d(LOG_TAG, "onSuccess");

            if(mHavingAlarmsTask != null){
				mHavingAlarmsTask.cancel(true);
			}

			if (mListenerTabStation != null) {
                mListenerTabStation.onDisconnect();
            }
			if (mListenerTabAlarm != null) {
                mListenerTabAlarm.onDisconnect();
            }
		}

		@Override
		protected void onPostExecuteHavingError() {
			mDisconnectTask = null;
		}
		
		@Override
		public void onError(int code) {
			super.onError(code);
			// An expired session on the server also triggers the local logout; other codes are
			// only logged.
			switch (code) {
			// Session expirée
			case Config.ERR_USER_NOT_CONNECTED:
				disconnect();
				break;
			default:
				Log.i(LOG_TAG, "errorCode: " + code);
				break;
			}
		}
		
		@Override
		protected void onCancelled() {
			mDisconnectTask = null;
		}
    }

    /***********************************************************************************************
     * AsyncTask havingAlarms
     **********************************************************************************************/
	public class HavingAlarmsTask extends PCWinTask {
		private static final String LOG_TAG = "HavingAlarmsTask";
		private static final String SERVICE_NAME = "SmartAlarmManager.svc/GetAlarmsCount";

		public HavingAlarmsTask() {
			super(SERVICE_NAME);
		}

		@Override
		protected void onSuccess(JSONObject jsonObject) {
			mHavingAlarmsTask = null;

			// A response without this key leaves the icon, the Model flag and the fragments
			// unchanged.
			if (jsonObject.has("GetAlarmsCountResult")) {
				try {
					int count = jsonObject.getInt("GetAlarmsCountResult");
					Log.i(LOG_TAG, "count: " + count);

					boolean havingAlarms = false;

					// Any positive count means alarms are pending: a count of 3 gives the red
					// icon, a count of 0 the transparent one.
					if (count > 0) havingAlarms = true;
					if (havingAlarms)
						iconAlarmId = R.drawable.notification_alarme_rouge;
					else
						iconAlarmId = R.drawable.notification_alarme_transparent;

					if (iconAlarm != null) iconAlarm.setImageResource(iconAlarmId);

					// Stored in the Model so onCreate and getPageTitle see the latest result.
					Model.getInstance().setHavingAlarms(havingAlarms);
					// notifier le listener
					if (mListenerTabAlarm != null) {
						//Refresh le nombre d'alarme à acquitter
						mListenerTabAlarm.onHavingAlarmsUpdate();

						if (viewPagerAdapter.mFragmentList.size() > 0){
							// The alarms fragment sits at index 1 of the adapter list, as added by
							// setupViewPager.
							AlarmsTabFragment fragment = (AlarmsTabFragment) viewPagerAdapter.mFragmentList.get(1); //get item at index
							if (fragment != null)
								fragment.refreshAlarmsList(); // reload the items in the fragment
						}
					}
				} catch (JSONException e) {
					// A value that is not an integer ends the update here, before the icon or the
					// Model is touched.
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecuteHavingError() {
			mHavingAlarmsTask = null;
		}

		@Override
		public void onError(int code) {
			super.onError(code);
		}

		@Override
		protected void onCancelled() {
			mHavingAlarmsTask = null;
		}
	}

	/**
     * Interface listener pour les évènements clavier et touch
     */
    public interface Listener {
        public boolean onDisconnect();
        public boolean onKeyDown();
        public boolean onHavingAlarmsUpdate();
        public boolean onTimerFinish();
    }
}
