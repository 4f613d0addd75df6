package sollerix.toponavigator.maps.analytics;

import sollerix.toponavigator.maps.data.TrackDatabase;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Local record of the position uploads: one line per upload that succeeded, and each upload error with its
 * stack trace, appended to log/uploads.txt under the app's root folder.
 */
public class UploadLog {
	private final String logFileName = "uploads.txt";
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private final File logFile;

	public UploadLog() {
		logFile = new File(TrackDatabase.getRootDir() + File.separator + "log", logFileName);
	}

	public void recordUpload(String url) {
		append("OK " + url + "\n");
	}

	public void recordError(String message, String stackTrace) {
		append("ERROR " + message + "\n" + stackTrace + "\n");
	}

	private synchronized void append(String entry) {
		try {
			File dir = logFile.getParentFile();
			if (!dir.exists())
				dir.mkdirs();
			FileWriter writer = new FileWriter(logFile, true);
			writer.append(dateFormat.format(new Date()) + " " + entry);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
