/*
 * A retained fragment whose task tells the server that this user's discoverability is initialized.
 * A non-cancelable progress dialog is shown while the request runs. The dialog is created for each
 * attached activity in onAttach and dismissed and dropped in onDetach. onActivityCreated shows it
 * again while running is still true, so the progress display survives activity recreation. The
 * result goes to the host through DiscoverabilityListener.
 */
package com.pritatra.securemessage.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.rest.RestResponse;
import com.pritatra.securemessage.rest.RestResponseCode;
import com.pritatra.securemessage.util.Logger;

public class UpdateDiscoverabilityFragment extends Fragment
{
   public static final String TAG = "com.pritatra.securemessage.a.v";

   /**
    * True from onPreExecute until the end of onPostExecute. After recreation it tells
    * onActivityCreated whether to show the dialog again.
    */
   public boolean running;
   /**
    * Public holder for a task; nothing in this class assigns or reads it.
    */
   public NotifyDiscoverabilityTask discoverabilityTask;

   private DiscoverabilityListener listener;
   /**
    * Bound to the currently attached activity and null between onDetach and the next onAttach,
    * which makes showProgress and hideProgress do nothing.
    */
   private ProgressDialog progressDialog;


   private void showProgress()
   {
      if (progressDialog != null)
      {
         progressDialog.setMessage(getString(R.string.updating_settings));
         progressDialog.setCancelable(false);
         progressDialog.show();
      }
   }

   private void hideProgress()
   {
      if (progressDialog != null)
         progressDialog.dismiss();
   }


   public interface DiscoverabilityListener
   {
      public void onDiscoverabilityUpdated(boolean success);
   }

   
   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      // The cast throws ClassCastException if the activity does not implement
      // DiscoverabilityListener.
      listener = (DiscoverabilityListener) activity;
      // A new dialog is built for each activity, because a dialog tied to a destroyed activity
      // cannot be reused.
      progressDialog = new ProgressDialog(activity);
   }


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setRetainInstance(true);
   }


   @Override
   public void onDetach()
   {
      super.onDetach();
      // The dialog is dismissed before the reference is dropped, so it is not left showing on the
      // outgoing activity.
      hideProgress();
      progressDialog = null;
      listener = null;
   }


   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      
      // If running, display progress again
      if (running)
         showProgress();
   }


   // Asynchronously notifies the server this user has discoverability initialized
   public final class NotifyDiscoverabilityTask extends AsyncTask<Void, String, RestResponse>
   {
      /**
       * Any exception is logged and leaves the response null, which counts as failure.
       */
      private RestResponse notifyDiscoverability()
      {
         RestResponse response = null;

         try
         {
            String token = MyApp.getUserKey();
            response = RestClient.getInstance().notifyDiscoverabilityInitialized(token);
         }
         catch (Exception e)
         {
            Logger.trace("Error notifying discoverability initialized");
         }

         return response;
      }
 
      @Override
      protected RestResponse doInBackground(Void... params)
      {
         return notifyDiscoverability();
      }

      @Override
      protected void onPreExecute()
      {
         running = true;
         showProgress();
      }

      @Override
      protected void onPostExecute(RestResponse response)
      {
         try
         {
            if (listener != null)
            {
               // Success needs a non-null response with code SUCCESS. With no listener attached,
               // the result is dropped.
               boolean success = ((response != null) && (response.getCode() == RestResponseCode.SUCCESS));
               listener.onDiscoverabilityUpdated(success);
            }
         }
         catch (Exception e)
         {
            Logger.trace("Listener threw an exception");
         }

         // The flag is cleared before the dialog is hidden, so a later recreation does not show
         // the dialog again.
         running = false;
         hideProgress();
      }
   }
} // end class UpdateDiscoverabilityFragment
