/*
 * Records a microphone clip to a 3GP file, lets the user play it back and returns its URI to the
 * calling activity. Button clicks drive a small state machine in onClick. Start creates and starts
 * a MediaRecorder, stop finalizes it and prepares a MediaPlayer on the same file, and play starts
 * playback; onCompletion then re-enables recording and playing. Finish stops any active recording
 * and hands the file back through returnResult. The recorder, player and outputFile fields carry
 * state between these steps, and the enabled state of the buttons marks which step is current.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.util.DeviceUtils;

import com.selnevik.egoTimerPlus.R;

import java.io.File;
import java.util.Calendar;

public class AudioRecorderActivity extends Activity  implements View.OnClickListener, MediaPlayer.OnCompletionListener {
	
    TextView			statusText;
    Button	stopButton,
    		startButton,
    		playButton,
    		finishButton;
    MediaPlayer			player;
    MediaRecorder		recorder;
    /**
     * Set when recording starts; a non-null value means returnResult can give the caller a URI.
     */
    File				outputFile;
    
    /**
     * Base name without extension. It comes from the FILE_NAME extra, or it is generated on the
     * first start and then reused, so later recordings write to the same file name.
     */
    String fileName = null;
	
    /**
     * Hands the recorded file to the caller and closes the activity. If recording was never
     * started, the caller gets RESULT_CANCELED.
     */
    private void returnResult() {
        if (outputFile != null) {
            Uri outputUri;
            
            // When DeviceUtils asks for it, a content URI from the FileProvider whose authority is
            // the package name plus ".provider" is used instead of a file URI. That authority has
            // to match a provider declared for the app.
            if (DeviceUtils.shouldUseFileProvider()) {
            	outputUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", outputFile);
            } else {
            	outputUri = Uri.fromFile(outputFile);
            }


            Intent result = new Intent().setData(outputUri);
            setResult(RESULT_OK, result);
        } else {
        	Log.d("d", "RESULT CANCELLED");
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Picks internal app storage, or a Recordings folder under the app's external files directory
     * when DeviceUtils selects external storage. It creates the folders and appends ".3gp", so the
     * name Audio_5 gives Audio_5.3gp. It returns null when the name is null or any exception is
     * caught.
     */
    private File createOutputFile(String name) {
    	File outputDir = null;
        try {
			
        	outputDir = getFilesDir();

			if (DeviceUtils.useExternalStorage()) {
				String extDir = getExternalFilesDir(null) + "/isoTimer/Recordings/";
	            outputDir = new File(extDir);				
			}
            
            if (outputDir != null) {
                outputDir.mkdirs();

                if (name != null) {
                    return new File(outputDir, name + ".3gp");
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    }

    /**
     * Leaves fileName unchanged when the extra is absent. Because it is called from both onCreate
     * and onResume, an extra in the launching intent takes priority over a generated name.
     */
    private void readFileNameExtra() {
    	Intent i = getIntent();
    	if (i.hasExtra("FILE_NAME")) {
    		fileName = i.getStringExtra("FILE_NAME");
    	}
    }
    
	@Override
	public void onClick(View selection) {
        if (selection == finishButton) {
            // An enabled stop button means a recording is running, so it is stopped and released
            // before returning. MediaRecorder.stop throws when too little audio was captured; that
            // exception is only logged, so finishing still works.
            if (stopButton.isEnabled()) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                recorder.release();
            }
            returnResult();
        } else
		
        if (selection == stopButton) {
            // Stopping finalizes the file, after which the player can read it.
            recorder.stop();
            recorder.release();

            // Any earlier player is released before a new one is prepared on the newly written
            // file.
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            try {
                player.setDataSource(outputFile.getAbsolutePath());
                player.prepare();
            }
            catch (Exception e) {
                throw new RuntimeException("Exception in MediaPlayer.prepare", e);
            }
            statusText.setText(getString(R.string.ReadyToPlay));
            playButton.setEnabled(true);
            playButton.setVisibility(View.VISIBLE);
            stopButton.setEnabled(false);
            startButton.setEnabled(true);
            stopButton.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.VISIBLE);
            
        } else if (selection == startButton) {
            
            // A new MediaRecorder is built for each start because a released one cannot be reused.
            // The audio source, output format and encoder must be set in this order, and before
            // the output file and prepare.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            
            // The name is generated only once, from the localized Audio string and the current
            // time in milliseconds, for example Audio_1700000000000.
            if (fileName == null) {
	            Calendar c = Calendar.getInstance();
	            fileName = getString(R.string.Audio) + "_" + c.getTimeInMillis();
            } 
            
            outputFile = createOutputFile(fileName);
            try {
            	recorder.setOutputFile(outputFile.getAbsolutePath());
            }
            catch (Exception e) {
            	e.printStackTrace();
                throw new RuntimeException("Exception on MediaRecorder.prepare", e);
            }

            // Failures here are logged, the recorder is released and the buttons stay as they
            // were.
            try {
				recorder.prepare();
	            recorder.start();
	            statusText.setText(getString(R.string.Recording));
			} catch (Exception e) {
				e.printStackTrace();
				recorder.release();
				return;
			}
            // The buttons move to the recording state only after start succeeded; from here only
            // stop and finish can be used.
            playButton.setEnabled(false);
            playButton.setVisibility(View.INVISIBLE);
            stopButton.setEnabled(true);
            stopButton.setVisibility(View.VISIBLE);
            startButton.setEnabled(false);
            startButton.setVisibility(View.INVISIBLE);
        }

        else if (selection == playButton) {
            // Playback uses the player prepared when recording stopped. Play, stop and start stay
            // disabled until onCompletion restores them.
            player.start();
            statusText.setText(getString(R.string.Playing));
            playButton.setEnabled(false);
            stopButton.setEnabled(false);
            stopButton.setVisibility(View.INVISIBLE);
            startButton.setEnabled(false);
            startButton.setVisibility(View.INVISIBLE);
        }
    }

    

    /**
     * Restores the stopped state, so the user can either play again or record again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    	playButton.setEnabled(true);
    	playButton.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        stopButton.setEnabled(false);
        startButton.setEnabled(true);
        statusText.setText("Ready");
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audiorecorder);
		
        statusText = (TextView) this.findViewById(R.id.StatusTextView);
        statusText.setText("Ready");

        
        stopButton 	= (Button) this.findViewById(R.id.StopRecording);
        startButton = (Button) this.findViewById(R.id.StartRecording);
        playButton 	= (Button) this.findViewById(R.id.PlayRecording);
        finishButton = (Button) this.findViewById(R.id.FinishButton);

        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        
        // In the initial state only start and finish can be used.
        stopButton.setEnabled(false);
        playButton.setEnabled(false);
        playButton.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        
        readFileNameExtra();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		readFileNameExtra();
	}

	/**
	 * Only the player is released here; the recorder is released in onClick.
	 */
	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}
}
