/*
 * Runs the sign-up screen: it hosts the form fragment in a container and a view-less
 * CreateAccountFragment found by tag, and acts as listener for both. A valid form reaches
 * onSubmit, which builds and starts a CreateAccountTask on the task fragment, and the task's
 * result comes back through onAccountCreated. A success result opens
 * ConfirmDiscoverabilityActivity and closes this screen, while any other code marks the form
 * fields and shows an error. Both fragment fields are set in onCreate, which must run before
 * either callback.
 */
package com.pritatra.securemessage.register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.pritatra.securemessage.BaseActivity;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.fragments.CreateAccountFragment;
import com.pritatra.securemessage.rest.CreateUserResponseCode;
import com.pritatra.securemessage.settings.ConfirmDiscoverabilityActivity;

public class RegisterActivity extends BaseActivity
		implements CreateAccountFragment.CreateAccountListener, RegisterFragment.Listener
{
	private static final String 		TAG2                     = RegisterActivity.class.getCanonicalName();
	private CreateAccountFragment		registerTaskFragment;
	private RegisterFragment			registerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// After recreation the fragment manager has already restored the fragments, so looking
		// them up first keeps a second copy from being added.
		registerFragment = (RegisterFragment) fragmentManager.findFragmentById(R.id.register_container);
		if (registerFragment == null) {
			registerFragment = new RegisterFragment();
			transaction.add(R.id.register_container, registerFragment);
		}

		registerTaskFragment = (CreateAccountFragment) fragmentManager.findFragmentByTag(CreateAccountFragment.TAG);
		if (registerTaskFragment == null) {
			registerTaskFragment = new CreateAccountFragment();
			// Added with a tag and no container, so it has no view and is found again by that same
			// tag.
			transaction.add(registerTaskFragment, CreateAccountFragment.TAG);
		}

		// On recreation both lookups succeed and nothing is added, so commit runs only when a
		// fragment was new.
		if (!transaction.isEmpty()) {
			transaction.commit();
		}
	}

	@Override
	public final void onAccountCreated(CreateUserResponseCode code)
	{
		// Only TOTAL_SUCCESS counts as success here; every other code takes the failure branch.
		if (code == CreateUserResponseCode.TOTAL_SUCCESS) {
			Intent intent = new Intent (this, ConfirmDiscoverabilityActivity.class);
			startActivity(intent);
			finish();
		}
		else {
			// Writes straight into the form fragment's package-private views, so that fragment's
			// view must already exist.
			RegisterFragment fragment = registerFragment;
			if (code == CreateUserResponseCode.DUPLICATE_USERNAME) {
				fragment.desiredUsername.getEditText().setError(fragment.getString(R.string.duplicate_username));
				fragment.desiredUsername.getEditText().requestFocus();
			}
			else if (code == CreateUserResponseCode.INVALID_USERNAME) {
				fragment.desiredUsername.getEditText().setError(fragment.getString(R.string.invalid_username));
				fragment.desiredUsername.getEditText().requestFocus();
			}
			else if (code == CreateUserResponseCode.INVALID_PASSWORD) {
				fragment.password.getEditText().setError(fragment.getString(R.string.invalid_password));
				fragment.retypePassword.getEditText().setError(fragment.getString(R.string.invalid_password));
				fragment.password.getEditText().requestFocus();
			}
			// The banner and vibration follow every failure code, including ones with no
			// field-specific error.
			fragment.errorMsg.setText(R.string.register_failed);
			fragment.errorMsg.setVisibility(View.VISIBLE);

			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(500);
		}

		// UNINIT first goes through the failure branch above, then also shows the no-network state
		// from BaseActivity.
		if (code == CreateUserResponseCode.UNINIT) {
			showNoNetwork(true);
		}
	}

	@Override
	public final void onSubmit(String username, String password, Boolean receiveEmails)
	{
		CreateAccountFragment taskFragment = registerTaskFragment;
		// The inner task needs an enclosing CreateAccountFragment instance, hence the qualified
		// new; the task is kept on that fragment's registerTask field.
		taskFragment.registerTask = taskFragment.new CreateAccountTask(username, password, receiveEmails);
		taskFragment.registerTask.execute();
	}
}
