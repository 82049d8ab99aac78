/*
 * Lets the user write an encrypted backup of the account key chain, either only saving it or
 * saving it and then offering to share it. The work runs in a headless BackupKeysFragment that is
 * found by tag or created once, and the result comes back through onBackupComplete. Both save
 * buttons call backup, which checks the password and the fragment's backingUp flag before starting
 * a BackupKeysTask aimed at the public downloads directory. The info and skip buttons only open
 * dialogs.
 */
package com.pritatra.securemessage.keymgmt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.pritatra.securemessage.BaseActivity;
import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.dialog.BackupKeysInfoDialog;
import com.pritatra.securemessage.dialog.SkipBackupKeysDialog;
import com.pritatra.securemessage.fragments.BackupKeysFragment;
import com.pritatra.securemessage.objects.AccountKeyChain;

import java.io.File;

/**
 * Writes the account's key chain, encrypted with a backup password, to a .srk file in the public
 * downloads folder, and optionally shares it.
 */
public class BackupKeysActivity extends BaseActivity implements BackupKeysFragment.BackupListener {
    private EditText passwordInput;
    private BackupKeysFragment backupTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.backup_keys);
        setContentView(R.layout.activity_backup_keys);
        passwordInput = (EditText) findViewById(R.id.backup_password);

        FragmentManager fm = getSupportFragmentManager();
        // When the activity is recreated, the fragment is reused by tag, so only one fragment ever
        // sits under that tag instead of a new one being added each time.
        backupTask = (BackupKeysFragment) fm.findFragmentByTag(BackupKeysFragment.TAG);
        if (backupTask == null) {
            backupTask = new BackupKeysFragment();
            // This flag is set only on a freshly created fragment; a fragment found by tag keeps
            // whatever value it already had.
            backupTask.showProgress = true;
            fm.beginTransaction().add(backupTask, BackupKeysFragment.TAG).commit();
        }

        findViewById(R.id.backup_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backup(false);
            }
        });
        findViewById(R.id.backup_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backup(true);
            }
        });
        findViewById(R.id.backup_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BackupKeysInfoDialog().show(getSupportFragmentManager(), BackupKeysInfoDialog.PREFIX);
            }
        });
        findViewById(R.id.backup_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SkipBackupKeysDialog().show(getSupportFragmentManager(), SkipBackupKeysDialog.PREFIX);
            }
        });
    }

    private void backup(boolean share) {
        String password = passwordInput.getText().toString();
        // An empty password gets an inline error, and no task is started.
        if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.invalid_password));
        } else if (!backupTask.backingUp) {
            String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            // BackupKeysTask is an inner class of the fragment, which is why the qualified new is
            // used; the share flag travels with the directory and the password.
            backupTask.backupTask = backupTask.new BackupKeysTask(directory, password, share);
            backupTask.backupTask.execute();
        }
    }

    @Override
    public void onBackupComplete(File fileResult, AccountKeyChain keys, boolean shared) {
        // A null file means the backup failed. The activity stays open so the user can try again.
        if (fileResult == null) {
            MyApp.showToastResource(R.string.backup_failed);
            return;
        }
        MyApp.showToastText(getString(R.string.backup_saved, fileResult.getAbsolutePath()));
        // Sharing sends the saved file as a generic binary stream through a chooser, addressed by
        // a file URI.
        if (shared) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/octet-stream");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileResult));
            startActivity(Intent.createChooser(send, getString(R.string.backup_share)));
        }
        // The activity closes after every successful save, whether or not the file was shared.
        finish();
    }
}
