/*
 * Shows the text of the log file in a scrolling view. When the activity is created,
 * ReadLogFileTask reads the whole file on a background thread into a StringBuilder. On the UI
 * thread it then puts that text into textViewLog. After a short delay it scrolls the view to the
 * bottom so the newest lines are visible.
 */
package it.resis.elios4you.activities.log;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Shows the file "log.0" in the LogBridge directory in a scrolling text view. The activity closes
 * as soon as it leaves the foreground.
 */
public class ActivityLog extends BaseActivity {
	
	private TextView textViewLog;
   	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
 		
 		// Set layout content
 		setContentView(R.layout.activity_view_log);
        textViewLog = (TextView) findViewById(R.id.textViewLog);
        new ReadLogFileTask().execute();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		finish();
	}
	
	public void clickCancel(View v){
		finish();	
	}
	
	
	
	private class ReadLogFileTask extends AsyncTask<Void, Void, Void>{
		

		/**
		 * Each line is appended with a '\n' because readLine strips line terminators. Any
		 * exception is only printed, so a failure never reaches the UI.
		 */
		private void readLogFile(){
			try{		    				
				File logDirectory = new File(LogBridge.getDirectory());
				File logFile = new File(logDirectory, "log.0");
			    // The builder is created before the file is opened. A missing file therefore
			    // leaves an empty builder, and the view ends up showing empty text.
			    text = new StringBuilder();
			    BufferedReader br = new BufferedReader(new FileReader(logFile));
			    String line;
			    while ((line = br.readLine()) != null) {
			        text.append(line);
			        text.append('\n');
			    }	  
			    br.close();		
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		private StringBuilder text;
		
		@Override
		protected Void doInBackground(Void... params) {
			readLogFile(); 
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			textViewLog.setText(text);
			
			

			// The Handler is created here, inside onPostExecute, so it binds to the main thread's
			// looper. The posted scroll therefore runs on the UI thread even though the wait
			// happens on a worker thread.
			final Handler handler = new Handler();

			// Scroll to the end of the log once the text has been laid out
			new Thread(new Runnable() {
			    public void run() {
			        try {
			            // The 100 ms wait gives the TextView time to lay out the new text. Without
			            // it, fullScroll could measure the old, shorter content and stop short of
			            // the end.
			            Thread.sleep(100);
			        } catch (InterruptedException ignored) {}
			     
			        handler.post(new Runnable() {
			          public void run() {
			               ((ScrollView) findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_DOWN);
			          }
			        });
			      }
			}).start();
			
		}
	}

}
