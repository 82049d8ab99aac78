/*
 * Activity that records microphone audio to an AAC 3GP file on external storage and hands its path
 * back to the caller. The Record button is wired only once both the storage and audio permissions
 * are granted, either at creation or in the permission callback. Record starts the MediaRecorder
 * and a one-second timer on a Handler; Stop halts both, releases the recorder and finishes with
 * RESULT_OK and the path under EXTRA_FILENAME.
 */
package com.pritatra.securemessage.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritatra.securemessage.MyApp;
import com.pritatra.securemessage.R;

import java.io.IOException;
import java.util.Random;

public class RecordAudioActivity extends Activity {
    /**
     * Key under which the result Intent carries the absolute output path.
     */
    public static String EXTRA_FILENAME = "com.pritatra.securemessage.recordaudioactivity.filename";

    MediaRecorder recorder;
    /**
     * Set on each Record tap; stays null until recording is attempted.
     */
    String outputPath = null;

    Button   stopButton;
    Button   recordButton;
    Random   random;
    String   alphabet = "ABCDEFGHIJKLMNOP";

    private TextView timerView;
    private long     recordStartTime = 0;

    /**
     * Created with the activity, so it posts to the main thread and timerTask can update timerView
     * directly.
     */
    private Handler timerHandler = new Handler();
    /**
     * segmentMillis is the length of the current run, previousMillis the sum of earlier runs, and
     * elapsedMillis their total shown on screen.
     */
    long segmentMillis = 0L;
    long previousMillis = 0L;
    long elapsedMillis = 0L;

    private Runnable timerTask = new Runnable() {
        public void run() {
            // E.g. 125000 ms gives 125 secs, shown as 2:05; %02d pads the seconds to two digits.
            segmentMillis = SystemClock.uptimeMillis() - recordStartTime;
            elapsedMillis = previousMillis + segmentMillis;
            int secs = (int) (elapsedMillis / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timerView.setText("" + mins + ":" + String.format("%02d", secs));
            // Reposts itself every second until the Stop handler removes it.
            timerHandler.postDelayed(this, 1000);
        }
    };

    private void setupRecordListener() {
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A generated .3gp name under the external storage root, which relies on the
                // storage write permission checked in onCreate.
                outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                        FileUtils.generateFileName(".3gp");

                recorder = new MediaRecorder();
                // MediaRecorder needs the source, then the output format, then the encoder and
                // file, all before prepare and start.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(outputPath);

                // The buttons are toggled only once start succeeds, so Stop stays disabled when
                // prepare or start throws.
                try {
                    recorder.prepare();
                    recorder.start();
                    MyApp.showStatus(RecordAudioActivity.this, R.string.recording_now);
                    recordStartTime = SystemClock.uptimeMillis();
                    timerHandler.postDelayed(timerTask, 0);

                    recordButton.setEnabled(false);
                    stopButton.setEnabled(true);
                } catch (IllegalStateException ice) {
                    ice.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_audio);

        recordButton = (Button) findViewById(R.id.btnRecord);
        stopButton = (Button) findViewById(R.id.btnStop);
        timerView = (TextView) findViewById(R.id.timerValue);
        stopButton.setEnabled(false);
        random = new Random();

        // Checked for this process's pid and uid; both must be granted before Record does
        // anything.
        int writePermission = checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid());
        int audioPermission = checkPermission(
                Manifest.permission.RECORD_AUDIO, android.os.Process.myPid(), android.os.Process.myUid());

        if ((writePermission == PackageManager.PERMISSION_GRANTED) &&
                (audioPermission == PackageManager.PERMISSION_GRANTED)) {
            setupRecordListener();

        } else {
            // 111 is the request code matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO}, 111);
        }

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApp.showStatus(RecordAudioActivity.this, R.string.record_saving);
                // The segment is added and the timer removed before the recorder stops, so the
                // displayed time freezes at the recorded length.
                previousMillis += segmentMillis;
                timerHandler.removeCallbacks(timerTask);
                recorder.stop();
                recorder.release();

                stopButton.setEnabled(false);
                recordButton.setEnabled(true);

                Intent outIntent = new Intent();
                outIntent.putExtra(EXTRA_FILENAME, outputPath);
                setResult(Activity.RESULT_OK, outIntent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving while recording releases the recorder, which also frees the microphone.
        if (recorder != null)
            recorder.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results follow the order requested in onCreate: index 0 is storage write and index 1 is
        // audio. If either is denied, Record is disabled.
        if ((requestCode == 111) && (grantResults.length > 0)) {
            boolean writeAllowed = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean audioAllowed = grantResults[1] == PackageManager.PERMISSION_GRANTED;

            if (writeAllowed && audioAllowed) {
                setupRecordListener();

            } else {
                recordButton.setEnabled(false);
            }
        }
    }
}
