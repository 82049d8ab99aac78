/*
 * Lets the user either generate a new key set or restore keys from a chosen backup file; both use
 * the password typed into the same field. Generation and restore each run through a headless
 * fragment found by tag or created once. Each is guarded by its busy flag and reports back through
 * the listener methods implemented here. Restore first goes through the system file picker; its
 * result arrives in onActivityResult, which opens the chosen content as a stream and hands it to
 * the restore task. Failures appear as toasts, except a rejected password, which marks the input
 * field.
 */
package com.pritatra.securemessage.keymgmt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.pritatra.securemessage.BaseActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.dialog.GenKeysSuccessDialog;
import com.pritatra.securemessage.dialog.NewKeysInfoDialog;
import com.pritatra.securemessage.dialog.RestoreKeysInfoDialog;
import com.pritatra.securemessage.fragments.KeyGenerationFragment;
import com.pritatra.securemessage.fragments.RestoreKeysFragment;
import com.pritatra.securemessage.objects.AccountKeyChain;
import com.pritatra.securemessage.objects.AccountKeys;
import com.pritatra.securemessage.util.Logger;

import java.io.InputStream;

/**
 * Generates a new key set for the account, or restores the keys from a backup file; both are
 * checked against the account password.
 */
public class KeyManagementActivity extends BaseActivity
        implements KeyGenerationFragment.KeyGenerationListener, RestoreKeysFragment.RestoreListener {
    /**
     * Request code that onActivityResult matches to recognise the result of the key file picker.
     */
    private static final int REQUEST_KEY_FILE = 40;

    private EditText passwordInput;
    private KeyGenerationFragment keyTask;
    private RestoreKeysFragment restoreTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.keys_header);
        setContentView(R.layout.activity_key_management);
        passwordInput = (EditText) findViewById(R.id.keys_password);

        FragmentManager fm = getSupportFragmentManager();
        keyTask = (KeyGenerationFragment) fm.findFragmentByTag(KeyGenerationFragment.TAG);
        restoreTask = (RestoreKeysFragment) fm.findFragmentByTag(RestoreKeysFragment.TAG);
        // Both fragments are added together in one transaction, so only keyTask is tested, and its
        // presence is taken to mean restoreTask exists too.
        if (keyTask == null) {
            keyTask = new KeyGenerationFragment();
            restoreTask = new RestoreKeysFragment();
            // visible is set only on a newly created restore fragment.
            restoreTask.visible = true;
            fm.beginTransaction().add(keyTask, KeyGenerationFragment.TAG)
                    .add(restoreTask, RestoreKeysFragment.TAG).commit();
        }

        findViewById(R.id.keys_generate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A device without keys starts a new chain; otherwise the chain is extended.
                AccountKeyChain chain = MyApp.getAccountKeys();
                // Example: no stored chain, or a chain with zero keys, gives newChain true; a
                // chain holding versions 1 and 2 gives false.
                boolean newChain = chain == null || chain.keys.isEmpty();
                // A click while a generation task is busy is ignored, not queued.
                if (!keyTask.busy) {
                    keyTask.keyTask = keyTask.new KeyGenerationTask(MyApp.getUsername(),
                            passwordInput.getText().toString(), newChain);
                    keyTask.keyTask.execute();
                }
            }
        });
        findViewById(R.id.keys_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type is offered, and CATEGORY_OPENABLE asks for content that can be
                // opened as a stream.
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_KEY_FILE);
            }
        });
        findViewById(R.id.keys_generate_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NewKeysInfoDialog().show(getSupportFragmentManager(), NewKeysInfoDialog.PREFIX);
            }
        });
        findViewById(R.id.keys_restore_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RestoreKeysInfoDialog().show(getSupportFragmentManager(), RestoreKeysInfoDialog.PREFIX);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All conditions must hold: the matching request code, an OK result, a non-null URI and no
        // restore already running. Otherwise the result is dropped without any message.
        if (requestCode == REQUEST_KEY_FILE && resultCode == RESULT_OK && data != null && data.getData() != null
                && !restoreTask.busy) {
            try {
                InputStream keyFile = getContentResolver().openInputStream(data.getData());
                restoreTask.restoreTask = restoreTask.new RestoreKeysTask(keyFile, passwordInput.getText().toString());
                restoreTask.restoreTask.execute();
            } catch (Exception e) {
                Logger.trace("Error opening key file");
                onRestoreError(RestoreKeysFragment.RestoreError.LOAD_FAILED, null);
            }
        }
    }

    @Override
    public void onKeysGenerated(AccountKeys keys) {
        refreshState();
        // The success dialog is given the version number of the newly generated keys.
        GenKeysSuccessDialog.newInstance(keys.version).show(getSupportFragmentManager(), GenKeysSuccessDialog.PREFIX);
    }

    @Override
    public void onKeysMissing() {
        MyApp.showToastResource(R.string.gen_keys_error);
    }

    @Override
    public void onPasswordRejected() {
        // The error is put on the password field and focus moves there, so the user can type the
        // password again at once.
        passwordInput.setError(getString(R.string.keys_password_rejected));
        passwordInput.requestFocus();
    }

    @Override
    public void onRestoreComplete(AccountKeyChain restoredChain) {
        // The toast names the highest version in the restored chain, and then the activity closes.
        MyApp.showToastText(getString(R.string.keys_restored, restoredChain.getLatestVersion()));
        finish();
    }

    @Override
    public void onRestoreError(int errCode, AccountKeyChain restoredChain) {
        int message;
        // Each listed error code maps to its own message. Any other code, LOAD_FAILED included,
        // falls to the default load-failed text.
        switch (errCode) {
            case RestoreKeysFragment.RestoreError.INVALID_KEYS: message = R.string.keys_restore_invalid; break;
            case RestoreKeysFragment.RestoreError.REVOKED: message = R.string.keys_restore_revoked; break;
            case RestoreKeysFragment.RestoreError.ALREADY_IMPORTED: message = R.string.keys_restore_already_imported; break;
            case RestoreKeysFragment.RestoreError.SERVER_ERROR: message = R.string.keys_restore_server_error; break;
            default: message = R.string.keys_restore_load_failed; break;
        }
        MyApp.showToastResource(message);
    }
}
