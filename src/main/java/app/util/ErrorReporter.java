/*
 * Logs messages and sends error reports that combine an exception's stack trace with a user
 * message through Feedback.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.selnevik.egoTimer.Feedback;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorReporter {

	public static void logMessage(String s) {
		Log.e("out", s);
	}

	public static void sendErrorReport(final Context context, Exception e,
			String subj, String userMsg) {
		final StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));

		StringBuffer s = new StringBuffer();
		s.append("ERROR REPORT    \n\n");
		s.append(out.toString());
		s.append("\n\n");
		s.append(userMsg);
		final StringBuffer message = s;

		// The report is sent on a new thread, so the caller returns before sending finishes.
		Thread neuerThread = new Thread(new Runnable() {
			public void run() {
				Feedback.sendFeedback(context, message.toString(), subj);

			}
		});
		neuerThread.start();
	}

}
