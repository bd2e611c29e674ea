/*
 * Builds and shows three error dialogs (login, network, timeout) for one Activity and tracks
 * whether each is on screen. Each show method sets its flag to true, and that dialog's OK button
 * or cancel listener sets it back to false. Getters and setters expose the dialogs and flags so
 * callers can read them or reset the flags by hand.
 */
package com.elrilor.mercure.smart.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elrilor.mercure.smart.Config;
import com.elrilor.mercure.smart.R;

public class DialogManager {

	/**
	 * Serves both as the dialog builder's context and as the source of the layout inflater.
	 */
	private Activity context;

	/**
	 * Cleared only by the OK button, a cancel or the setter. Closing the dialog with dismiss()
	 * leaves it true.
	 */
	private boolean loginErrorDialogDisplayed;
	private AlertDialog loginErrorDialog;

	private boolean networkErrorDialogDisplayed;
	private AlertDialog networkErrorDialog;

	protected boolean timeoutErrorDialogDisplayed;
	private AlertDialog timeoutErrorDialog;

	public DialogManager(Activity context) {
		super();

		this.context = context;
	}

	/**
	 * Always builds a new dialog, with no already-showing check, and the field keeps only the
	 * latest one.
	 */
	public void showLoginErrorDialog(int errorCode) {
		loginErrorDialogDisplayed = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.error_connexion_title);
		// A code not listed here leaves the dialog with just its title and OK button.
		switch (errorCode) {
		case Config.ERR_CONNECT_BAD_CREDENTIALS: // Error login/password
			// Inflating with a null root means the layout's root layout parameters are not
			// applied; the dialog places the view itself.
			builder.setView(context.getLayoutInflater().inflate(R.layout.dialog_login_credentials_error, null));
			break;
		case Config.ERR_CONNECT_MAX_USERS_REACHED: // Error maximum number of connections reached
			builder.setView(context.getLayoutInflater().inflate(R.layout.dialog_login_max_reached_error, null));
			break;
		case Config.ERR_CONNECT_USER_ALREADY_CONNECTED: // Error mobile already connected
			builder.setView(context.getLayoutInflater().inflate(R.layout.dialog_login_already_connected_error, null));
			break;
		}
		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				loginErrorDialogDisplayed = false;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				loginErrorDialogDisplayed = false;
			}
		});
		loginErrorDialog = builder.create();
		loginErrorDialog.show();
	}

	public void showNetworkErrorDialog() {
		// Returns early while the previous network dialog is still visible, so repeated failures
		// show a single dialog. The flag is left as it was.
		if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
			return;
		}
		networkErrorDialogDisplayed = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.error_dialog_no_connexion_title).setMessage(R.string.error_dialog_no_connexion);
		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				networkErrorDialogDisplayed = false;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				networkErrorDialogDisplayed = false;
			}
		});
		networkErrorDialog = builder.create();
		networkErrorDialog.show();
	}

	public void showTimeoutErrorDialog() {
		// Uses the same guard as the network dialog: only one timeout dialog is visible at a time.
		if (timeoutErrorDialog != null && timeoutErrorDialog.isShowing()) {
			return;
		}
		timeoutErrorDialogDisplayed = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.error_dialog_timeout_title).setMessage(R.string.error_dialog_timeout);
		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				timeoutErrorDialogDisplayed = false;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				timeoutErrorDialogDisplayed = false;
			}
		});
		timeoutErrorDialog = builder.create();
		timeoutErrorDialog.show();
	}

	public AlertDialog getLoginErrorDialog() {
		return loginErrorDialog;
	}

	/**
	 * Reports the flag rather than isShowing(), so the two can disagree after dismiss() or a call
	 * to the setter.
	 */
	public boolean isLoginErrorDialogDisplayed() {
		return loginErrorDialogDisplayed;
	}

	/**
	 * Changes only the flag; no dialog is shown or dismissed.
	 */
	public void setLoginErrorDialogDisplayed(boolean displayed) {
		loginErrorDialogDisplayed = displayed;
	}

	/**
	 * Null until showNetworkErrorDialog has run once; the same holds for the other two dialog
	 * getters.
	 */
	public AlertDialog getNetworkErrorDialog() {
		return networkErrorDialog;
	}

	public boolean isNetworkErrorDialogDisplayed() {
		return networkErrorDialogDisplayed;
	}

	public void setNetworkErrorDialogDisplayed(boolean displayed) {
		networkErrorDialogDisplayed = displayed;
	}

	public AlertDialog getTimeoutErrorDialog() {
		return timeoutErrorDialog;
	}

	public boolean isTimeoutErrorDialogDisplayed() {
		return timeoutErrorDialogDisplayed;
	}

	public void setTimeoutErrorDialogDisplayed(boolean displayed) {
		timeoutErrorDialogDisplayed = displayed;
	}
}
