package com.pritatra.securemessage.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;

/**
 * Network error dialog; when not cancelable it stays open until the network is back and the user
 * retries.
 */
public class NoNetworkDialog extends DialogFragment {
	public static final String PREFIX = "com.pritatra.securemessage.c.u";
	private Listener listener;

	public static NoNetworkDialog newInstance(boolean cancelable) {
		NoNetworkDialog dialog = new NoNetworkDialog();
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/** Same flag newInstance sets: cancelable shows OK, otherwise try again */
	public void setRetryable(boolean retryable) {
		setCancelable(retryable);
	}

	/** Update dialog message according to current network status */
	public void updateMessage() {
		// Before the dialog exists there is nothing to update, so the call is ignored.
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			TextView textView = (TextView) dialog.findViewById(R.id.no_network_msg);
			// Connected yet shown means the request itself failed, so a different message is used.
			if (MyApp.isNetworkConnected()) {
				textView.setText(R.string.network_fail_msg);
			} else {
				textView.setText(R.string.no_network_dialog_msg);
			}
		}
	}

	/**
	 * Handle notifications when the network is not available.
	 */
	public interface Listener {
		/**
		 * Called when the user retries while the network is available.
		 */
		abstract void onRetry();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the listener
		try {
			// The host activity must implement Listener; any other host fails on attach.
			listener = (Listener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity
					+ " must implement NoNetworkDialogListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped on detach so a retry never calls back into a detached activity.
		listener = null;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		View contents =
				LayoutInflater.from(getActivity())
						.inflate(R.layout.dialog_no_network, null);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setView(contents);
		b.setPositiveButton(R.string.try_again, new RetryListener());
		return b.create();
	}

	/** Replace the positive button's click handler so the dialog only closes when allowed */
	@Override
	public void onStart() {
		super.onStart();
		updateMessage();
		AlertDialog dialog = (AlertDialog) getDialog();
		// Cancelable dialogs show OK and only close; others show try again.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(
				isCancelable() ? android.R.string.ok : R.string.try_again);
		// Replacing the button's own listener stops AlertDialog from closing itself on every tap,
		// so a non-cancelable dialog stays open while offline.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isCancelable()) {
							dismiss();
						} else if (MyApp.isNetworkConnected()) {
							// Timestamps are reset before the retry callback so the host starts
							// from a fresh state.
							MyApp.getFriendData().resetTimestamps();
							dismiss();
							if (listener != null) {
								listener.onRetry();
							}
						}
					}
				});
	}

	private class RetryListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// Do nothing. The alert dialog will be dismissed automatically
		}
	}
}
