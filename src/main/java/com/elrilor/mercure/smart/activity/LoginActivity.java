/*
 * Shows a login form prefilled from the first stored login context, checks the address, username
 * and password, normalizes the address and puts the credentials into the shared Model. Login runs
 * as a chain of tasks. ConnectTask saves the login context and reads user rights, then starts
 * GetAppParametersTask, which applies the server language and starts HavingAlarmsTask, which
 * records whether alarms exist and opens MainActivity. If either later task reports an error, a
 * DisconnectTask resets the Model and cancels whichever later task is still referenced. A non-null
 * mConnectTask blocks new attempts, and the running flag keeps error dialogs from showing while
 * the activity is paused.
 */
package com.elrilor.mercure.smart.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elrilor.mercure.smart.BuildConfig;
import com.elrilor.mercure.smart.Config;
import com.elrilor.mercure.smart.Model;
import com.elrilor.mercure.smart.R;
import com.elrilor.mercure.smart.asynctask.PCWinTask;
import com.elrilor.mercure.smart.db.LoginContextDataSource;
import com.elrilor.mercure.smart.view.DialogManager;
import com.elrilor.mercure.smart.vo.LoginContext;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private static final String LOG_TAG = "LoginActivity";
    /**
     * Path segment appended to the login address when it is missing; its mixed case is put back
     * after attemptLogin lowercases the whole address.
     */
    private static final String OPERATION_NAME = "Operation.Web";

    // Values for log in URL, username and password at the time of the log in attempt.
    private String mAddress;
    private String mUsername;
    private String mPassword;

    /**
     * Filled and sorted by loadValuesFromLastLoginContext; ConnectTask updates the first entry, or
     * inserts a new context when the list is empty.
     */
    private List<LoginContext> loginContexts;
    /**
     * Opened in loadValuesFromLastLoginContext and onResume, closed in onPause; ConnectTask opens
     * it again before each write.
     */
    private LoginContextDataSource dataSource;


    /**
     * Non-null from the start of a login chain until an error, a cancel or HavingAlarmsTask
     * success clears it; attemptLogin does nothing while it is set.
     */
    private ConnectTask mConnectTask = null;
    private GetAppParametersTask mGetAppParametersTask = null;
    private HavingAlarmsTask mHavingAlarmsTask = null;
    private DisconnectTask mDisconnectTask = null;

    /**
     * True between onResume and onPause; the tasks show error dialogs only while it is set.
     */
    private boolean running = false;

    private DialogManager dialogManager;


    // UI references.
    private EditText mAddressView;
    private EditText mUsernameView;
    private EditText mPasswordView;
    private CheckBox mPasswordCheckBox;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private TextView mVersionView;

    /**
     * Built once in onCreate and launched by HavingAlarmsTask with REQUEST_CODE_MAIN.
     */
    private Intent intentMain;

    private static final int REQUEST_CODE_MAIN = 1;
    /**
     * When a result with this code comes back for REQUEST_CODE_MAIN, the form is refilled from the
     * stored contexts.
     */
    public static final int RESULT_CODE_LOGOUT = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);


        // Content is set only after requestWindowFeature, because Android accepts window features
        // only before content is added.
        setContentView(R.layout.activity_login);

        // Set up the login form.
        dialogManager = new DialogManager(this);

        mAddressView = (EditText) findViewById(R.id.login_address);
        mUsernameView = (EditText) findViewById(R.id.login_username);
        mPasswordView = (EditText) findViewById(R.id.login);
        mPasswordCheckBox = (CheckBox) findViewById(R.id.login_remember_password);

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

        mVersionView = (TextView) findViewById(R.id.version_label);

        mVersionView.setText("V" + BuildConfig.VERSION_NAME);

        // Must run after the views are found, since it writes their text and moves focus.
        loadValuesFromLastLoginContext();

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Accepts the custom action id that onResume gives the keyboard through
                // setImeActionLabel, and IME_NULL for the Enter key.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mLogInButton = (Button) findViewById(R.id.log_in_button);
        mLogInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        this.intentMain = new Intent(this, MainActivity.class);

        // On a fresh instance the field is null, so one receiver is registered per activity and
        // unregistered in onDestroy.
        if (mReceiver == null) {

            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(LOG_TAG, "LocaleChangedReceiver: " + Locale.getDefault().toString());
                    // Keeps the device locale in the Model so onResume can restore it after
                    // GetAppParametersTask switched to the server language.
                    Model.getInstance().setSystemLocale(Locale.getDefault());
                }
            };
            registerReceiver(mReceiver, new IntentFilter(android.content.Intent.ACTION_LOCALE_CHANGED));
        }

    }

    /**
     * Uses the first context after sorting by LoginContext's own ordering, or empty strings when
     * none is stored. Focus goes to the address field when there is no context and to the password
     * field when the stored password is empty; otherwise focus is left as is. The remember box is
     * ticked only when a password was stored, because ConnectTask stores an empty password when
     * the box is unchecked.
     */
    private void loadValuesFromLastLoginContext(){
        dataSource = new LoginContextDataSource(this);
        dataSource.open();
        loginContexts = dataSource.getAll();
        LoginContext loginContext = null;
        if (!loginContexts.isEmpty()) {
            Collections.sort(this.loginContexts);
            loginContext = loginContexts.get(0);
        }
        // Saved log in form values containers
        mAddress = "";
        mUsername = "";
        mPassword = "";
        boolean passwordFound = false;
        if (loginContext != null) {
            mAddress = loginContext.getAddress();
            mUsername = loginContext.getUsername();
            mPassword = loginContext.getPassword();
            if (!mPassword.isEmpty()) {
                passwordFound = true;
            } else {
                mPasswordView.requestFocus();
            }
        } else {
            mAddressView.requestFocus();
        }

        mAddressView.setError(null);
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        mAddressView.setText(mAddress);
        mUsernameView.setText(mUsername);
        mPasswordView.setText(mPassword);
        mPasswordCheckBox.setChecked(passwordFound);
    }

    public void attemptLogin() {
        // Ignores the call while a login chain is running, so a second tap or Enter press starts
        // nothing.
        if (mConnectTask != null) {
            return;
        }

        // Reset errors.
        mAddressView.setError(null);
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the log in attempt.
        mAddress = mAddressView.getText().toString();
        mUsername = mUsernameView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        // Every field is checked so all errors show at once, but focus goes to the first failing
        // field in form order: address, username, password.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid address.
        if (TextUtils.isEmpty(mAddress)) {
            mAddressView.setError(getString(R.string.error_field_required));
            focusView = mAddressView;
            cancel = true;
        } else if (!Patterns.WEB_URL.matcher(mAddress).matches()) {
            mAddressView.setError(getString(R.string.error_invalid_address));
            focusView = mAddressView;
            cancel = true;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(mUsername)) {
            mUsernameView.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = mUsernameView;
            }
            cancel = true;
        } else if (mUsername.length() < 8) {
            mUsernameView.setError(getString(R.string.error_invalid_username));
            if (focusView == null) {
                focusView = mUsernameView;
            }
            cancel = true;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = mPasswordView;
            }
            cancel = true;
        } else if (mPassword.length() < 8) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            if (focusView == null) {
                focusView = mPasswordView;
            }
            cancel = true;
        }

        // Whenever cancel is true, focusView has been set by the first failing check.
        if (cancel) {
            // There was an error; don't attempt log in and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else if (Model.getInstance().isOnline(this)) {
            // Format Uri
            if (!mAddress.toLowerCase().contains(OPERATION_NAME.toLowerCase())) {
                if (!mAddress.endsWith("/")) {
                    mAddress = mAddress.concat("/");
                }
                mAddress = mAddress.concat(OPERATION_NAME);
            }
            mAddress = mAddress.toLowerCase().replace(OPERATION_NAME.toLowerCase(), OPERATION_NAME);
            // Remove trailing '/' if any
            if (mAddress.endsWith("/")) {
                // Example: "host/operation.web/" becomes "host/Operation.Web/" above and
                // "host/Operation.Web" here.
                mAddress = mAddress.substring(0, mAddress.length() - 1);
            }
            Model.getInstance().setUri(mAddress);
            Model.getInstance().setUsername(mUsername);
            Model.getInstance().setPassword(mPassword);

            mLoginStatusMessageView.setText(R.string.login_progress_logging_in);
            // The progress view is shown before the task starts, and every error or cancel path of
            // the chain hides it again.
            showProgress(true);
            mConnectTask = new ConnectTask();
            mConnectTask.execute();
        } else {
            // No task is created when offline, so mConnectTask stays null and the user can retry.
            dialogManager.showNetworkErrorDialog();
        }
    }

    @SuppressLint("NewApi")
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }



    /**
     * Locale-change receiver created in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, "onActivityResult: requestCode "+requestCode+" - resultcode "+resultCode);
        // Only a logout result from the main activity refills the form, which then shows the
        // values ConnectTask saved.
        if(requestCode == REQUEST_CODE_MAIN && resultCode == RESULT_CODE_LOGOUT){
            loadValuesFromLastLoginContext();
        }
    }

    @Override
    public void onPause() {
        running = false;
        // Closed here and opened again in onResume, so each pause is matched by a resume.
        dataSource.close();
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume: systemLocale "+Model.getInstance().getSystemLocale());

        // Puts back the device locale kept in the Model, undoing the server language applied at
        // login.
        Locale.setDefault(Model.getInstance().getSystemLocale());
        Configuration config = new Configuration();
        config.locale = Model.getInstance().getSystemLocale();
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Label texts are set again by hand because views already shown keep their old text after
        // updateConfiguration.
        TextView addressLabel = (TextView) findViewById(R.id.login_address_label);
        addressLabel.setText(R.string.prompt_address);
        TextView usernameLabel = (TextView) findViewById(R.id.login_username_label);
        usernameLabel.setText(R.string.prompt_username);
        TextView passwordLabel = (TextView) findViewById(R.id.login_password_label);
        passwordLabel.setText(R.string.prompt_password);
        Button logInButton = (Button) findViewById(R.id.log_in_button);
        logInButton.setText(R.string.action_log_in);

        mPasswordCheckBox.setText(R.string.checkbox_remember_password);

        // Labels the keyboard action and gives it the R.id.login id that the editor listener
        // accepts.
        mPasswordView.setImeActionLabel(getResources().getString(R.string.action_log_in_short), R.id.login);

        running = true;
        dataSource.open();
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the single registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }

    /**
     * Represents an asynchronous log in task used to authenticate
     * the user.
     */
    public class ConnectTask extends PCWinTask {

        private static final String LOG_TAG = "ConnectTask";
        private static final String SERVICE_NAME = "SmartUserManager.svc/Connect";

        public ConnectTask() {
            super(SERVICE_NAME);
        }

        @Override
        protected void onSuccess(JSONObject json) {

            boolean ok = false;
            String password = "";
            if (mPasswordCheckBox.isChecked()) {
                password = mPassword;
            }
            // Only the first stored login context is updated
            for (LoginContext context : loginContexts) {
                // Opened again before the write because onPause closes the data source, and the
                // task can finish while the activity is paused.
                dataSource.open();
                dataSource.update(context.getId(), mAddress, mUsername, password, new Date().getTime());
                ok = true;
                break;
            }
            if (!ok) {
                dataSource.open();
                dataSource.insert(mAddress, mUsername, password, new Date().getTime());
            }

            // When the key is missing or malformed, the Model's rights flags are left unchanged.
            if(json.has("ConnectResult")) {
                try {
                    JSONObject connectResultObject = json.getJSONObject("ConnectResult");

                    JSONArray userRightsArray = connectResultObject.getJSONArray("UserRights");
                    boolean canAcknowledge=false;
                    boolean canMakeCommand=false;
                    // A flag becomes true if any entry has the matching Kind. Example: Kinds
                    // [USER_RIGHT_ACK] give canAcknowledge true and canMakeCommand false.
                    for (int i = 0; i < userRightsArray.length(); i++) {
                        JSONObject userRightsObject = userRightsArray.getJSONObject(i);
                        if(userRightsObject.getInt("Kind")==Config.USER_RIGHT_ACK){
                            canAcknowledge=true;
                        }
                        if(userRightsObject.getInt("Kind")==Config.USER_RIGHT_SETDATAVALUE){
                            canMakeCommand=true;
                        }
                    }
                    Log.i(LOG_TAG, "userCanAck: " + canAcknowledge);
                    Model.getInstance().setUserCanAck(canAcknowledge);

                    Log.i(LOG_TAG, "userCanSetValue: " + canMakeCommand);
                    Model.getInstance().setUserCanSetValue(canMakeCommand);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }



            mGetAppParametersTask = new GetAppParametersTask();
            mGetAppParametersTask.execute();

        }

        @Override
        protected void onPostExecuteHavingError() {
            mConnectTask = null;
            showProgress(false);
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            // Login errors and timeouts show a dialog only while the activity is running;
            // unspecified and JSON errors add nothing here beyond the superclass call.
            switch (errorCode) {
                case Config.ERR_CONNECT_USER_ALREADY_CONNECTED:
                case Config.ERR_CONNECT_BAD_CREDENTIALS:
                case Config.ERR_CONNECT_MAX_USERS_REACHED:
                    if (running) {
                        dialogManager.showLoginErrorDialog(errorCode);
                    }
                    break;
                case Config.ERROR_UNSPECIFIED:
                    //Do nothing
                    break;
                case Config.ERROR_JSON:
                    //Do nothing
                    break;

                case Config.ERR_APPLICATION_NOT_AVAILABLE:
                case Config.ERROR_TIMEOUT:
                    if (running) {
                        dialogManager.showTimeoutErrorDialog();
                    }
                    break;
                default:
                    Log.i(LOG_TAG, "errorCode: " + errorCode);
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field lets the user start another attempt.
            mConnectTask = null;
            showProgress(false);
        }
    }


    /**
     * Asynchronous task fetching the application parameters and applying
     * the application language.
     */
    public class GetAppParametersTask extends PCWinTask {

        private static final String LOG_TAG = "GetAppParametersTask";
        private static final String SERVICE_NAME =  "SmartGeneralParametersManager.svc/GetApplicationParameters";

        public GetAppParametersTask() {
            super(SERVICE_NAME);
        }

        @Override
        protected void onSuccess(JSONObject json) {
            // Cleared first so a DisconnectTask started later does not try to cancel this finished
            // task.
            mGetAppParametersTask = null;


            if(json.has("GetApplicationParametersResult")) {
                try {
                    JSONObject appParametersObject = json.getJSONObject("GetApplicationParametersResult");
                    String appLanguage = appParametersObject.getString("Language");
                    Log.i(LOG_TAG, "appLanguage: " + appLanguage);

                    Configuration config = new Configuration();
                    // Only the language part before the first '-', if any, is kept. For example
                    // "fr-FR" gives the locale "fr", and "nl" stays "nl".
                    String languageSubstring = appLanguage.split("-")[0];

                    Locale newLocale = new Locale(languageSubstring);
                    Locale.setDefault(newLocale);
                    config.locale = newLocale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                    // Kept in the Model apart from the device locale that onResume restores.
                    Model.getInstance().setApplicationLocale(newLocale);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Started even when the language could not be read.
            mHavingAlarmsTask = new HavingAlarmsTask();
            mHavingAlarmsTask.execute();
        }

        @Override
        protected void onPostExecuteHavingError() {
            mConnectTask = null;
            mGetAppParametersTask = null;
            showProgress(false);
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            // Every error starts a disconnect; only a timeout also shows a dialog, and only while
            // running.
            if (errorCode == Config.ERROR_TIMEOUT && running) {
                dialogManager.showTimeoutErrorDialog();
            }
            mDisconnectTask = new DisconnectTask();
            mDisconnectTask.execute();
        }

        @Override
        protected void onCancelled() {
            mConnectTask = null;
            mGetAppParametersTask = null;
            showProgress(false);
        }
    }

    /**
     * Asynchronous task fetching the alarm count and then opening the
     * main activity.
     */
    public class HavingAlarmsTask extends PCWinTask {

        private static final String LOG_TAG = "HavingAlarmsTask";
        private static final String SERVICE_NAME = "SmartAlarmManager.svc/GetAlarmsCount";

        public HavingAlarmsTask() {
            super(SERVICE_NAME);
        }

        @Override
        protected void onSuccess(JSONObject json) {
            // mConnectTask is cleared only here on success, so after returning from the main
            // activity a new login is allowed.
            mConnectTask=null;
            mHavingAlarmsTask = null;
            if(json.has("GetAlarmsCountResult")) {
                try {
                    int nbAlarms = json.getInt("GetAlarmsCountResult");
                    Log.i(LOG_TAG, "count: " + nbAlarms);
                    // Example: a count of 0 gives false and a count of 3 gives true.
                    boolean havingAlarms = (nbAlarms > 0);
                    Model.getInstance().setHavingAlarms(havingAlarms);
                    Model.getInstance().startTimer();
                    // Uses REQUEST_CODE_MAIN so that a logout result refills the form in
                    // onActivityResult.
                    startActivityForResult(intentMain, REQUEST_CODE_MAIN);
                    // The progress view is hidden after the main activity is launched, so the form
                    // is back when the user returns.
                    showProgress(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected void onPostExecuteHavingError() {
            mConnectTask = null;
            mHavingAlarmsTask = null;
            showProgress(false);
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            // Same as in GetAppParametersTask: a timeout shows a dialog while running, and any
            // error starts a disconnect.
            if (errorCode == Config.ERROR_TIMEOUT && running) {
                dialogManager.showTimeoutErrorDialog();
            }
            mDisconnectTask = new DisconnectTask();
            mDisconnectTask.execute();
        }

        @Override
        protected void onCancelled() {
            mConnectTask = null;
            mHavingAlarmsTask = null;
            showProgress(false);
        }
    }

    /**
     * Asynchronous task disconnecting the user and cancelling the
     * pending login tasks.
     */
    public class DisconnectTask extends PCWinTask {

        private static final String LOG_TAG = "DisconnectTask";
        private static final String SERVICE_NAME = "SmartUserManager.svc/Disconnect";

        public DisconnectTask() {
            super(SERVICE_NAME);
        }

        @Override
        protected void onSuccess(JSONObject json) {
            mDisconnectTask = null;
            Log.d(LOG_TAG, "onSuccess");
            // Resets the shared Model, then cancels whichever later chain task is still
            // referenced.
            Model.getInstance().reset();

            if(mGetAppParametersTask != null){
                mGetAppParametersTask.cancel(true);
            }
            if(mHavingAlarmsTask != null){
                mHavingAlarmsTask.cancel(true);
            }
        }

        @Override
        protected void onPostExecuteHavingError() {
            mDisconnectTask = null;
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            switch (errorCode) {
                // A user who is not connected gets the same Model reset as a successful
                // disconnect, but no task is cancelled.
                case Config.ERR_USER_NOT_CONNECTED:
                    Model.getInstance().reset();
                    break;
                default:
                    Log.i(LOG_TAG, "errorCode: " + errorCode);
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            mDisconnectTask = null;
        }
    }


}
