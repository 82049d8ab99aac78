/*
 * Writes the account key chain to a backup file on a worker thread and hands the file back to the
 * hosting activity. The fragment is retained across activity recreation. onAttach rebinds the
 * activity as the listener and, only when showProgress is set, builds a progress dialog that
 * onActivityCreated shows again while backingUp is true. BackupKeysTask captures the keys when it
 * is constructed and writes a file named after the username and latest key version. It then
 * reports the file, the keys and the share flag through onBackupComplete, with a null file on any
 * failure.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.objects.AccountKeyChain;
import com.pritatra.securemessage.util.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class BackupKeysFragment extends Fragment
{
    public static final String TAG = BackupKeysFragment.class.getName();

    public boolean backingUp;
    /**
     * Must be set before the fragment attaches, because onAttach reads it to decide whether a
     * dialog exists at all; while false every show and hide call does nothing.
     */
    public boolean showProgress;

    private BackupListener listener;
    private ProgressDialog progressDialog;
    public BackupKeysTask backupTask;

    public interface BackupListener
    {
        void onBackupComplete(File fileResult, AccountKeyChain keys, boolean shared);
    }

    private void showProgressDialog()
    {
        if(progressDialog != null)
        {
            progressDialog.setMessage(getString(R.string.backing_up_keys));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void hideProgressDialog()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = (BackupListener)activity;

        if(showProgress)
        {
            progressDialog = new ProgressDialog(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // make sure we get called again even after orientation changes
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        if(showProgress)
        {
            hideProgressDialog();
        }

        progressDialog = null;
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(backingUp && showProgress)
        {
            showProgressDialog();
        }
    }

    public final class BackupKeysTask extends AsyncTask<Void, Void, File>
    {
        private final String directory;
        private final String password;
        private final AccountKeyChain keyChain;
        private final boolean shareResult;

        public BackupKeysTask(String directory, String password, boolean shareFile)
        {
            this.directory = directory;
            this.password = password;
            shareResult = shareFile;
            // The key chain is read on the constructing thread, so the backup and the listener see
            // the keys as they were when the task was created.
            keyChain = MyApp.getAccountKeys();
        }

        private File backupKeys()
        {
            File backupFile = null;

            try
            {
                // A null or empty key chain writes nothing and reports a null file.
                if(keyChain != null && !keyChain.keys.isEmpty())
                {
                    File outputDir = new File(directory);
                    // mkdirs returns false when the directory already exists, so success is judged
                    // by isDirectory afterwards instead of by its return value.
                    outputDir.mkdirs();

                    if(!outputDir.isDirectory())
                    {
                        Logger.fatal("Error writing to output directory: " + outputDir);
                    }
                    else
                    {
                        // For example user alice with latest version 3 gives alice-v3.srk; an
                        // existing file of that name is overwritten.
                        backupFile = new File(outputDir, keyChain.username
                                + "-v" + keyChain.getLatestVersion() + ".srk");
                        FileOutputStream fout = new FileOutputStream(backupFile);

                        // A false return nulls the result, though the file may already have been
                        // created on disk by the stream above.
                        if(!keyChain.writeBackup(fout, this.password))
                        {
                            backupFile = null;
                            Logger.fatal("Error writing file");
                        }
                    }
                }
                else
                {
                    Logger.fatal("No keys to backup");
                }
            }
            catch(Exception ex)
            {
                // Any exception, such as an unwritable directory, is also reported to the listener
                // as a null file.
                backupFile = null;
                Logger.trace("Error generating new account keys");
            }

            return backupFile;
        }

        @Override
        protected File doInBackground(Void... params)
        {
            return backupKeys();
        }

        @Override
        protected void onPostExecute(File result)
        {
            // While the fragment is detached the listener is null and the result is dropped;
            // nothing re-delivers it on the next attach.
            if(listener != null)
            {
                try
                {
                    listener.onBackupComplete(result, keyChain, shareResult);
                }
                catch(Exception ex)
                {
                    Logger.trace("Listener threw exception");
                }
            }

            backingUp = false;
            hideProgressDialog();
        }

        @Override
        protected void onPreExecute()
        {
            backingUp = true;
            showProgressDialog();
        }
    }
}
