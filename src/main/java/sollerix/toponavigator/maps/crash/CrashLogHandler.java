/*
 * Records an uncaught exception on disk, then passes it on to the handler that was installed when
 * this object was built. uncaughtException turns the stack trace into a string. When a directory
 * was given, writeLog replaces errors.txt with a single entry and dumpHeap may write a heap dump;
 * both build their file paths through resolvePath. Because defaultHandler is captured in the
 * constructor, an instance must be created before it is installed as the default handler.
 */
package sollerix.toponavigator.maps.crash;

import android.content.Context;
import android.os.Debug;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

public class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    private String path;
    private boolean dumpEnabled;
    private final String errorFileName = "errors.txt";
    private final String dumpFileName = "dump.hprof";
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashLogHandler(Context context, String path, boolean dumpEnabled) {
        this.context = context;
        this.path = path;
        this.dumpEnabled = dumpEnabled;
        // Captured once here and always called at the end of uncaughtException, so the crash still
        // reaches the previous handler after logging.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private void deleteFile(File file) {
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
            }
        }
    }

    private void writeLog(String message, String stackTrace) {
        String writePath = resolvePath(path, errorFileName);
        File oldFile = new File(writePath);

        // The old log is removed first, so despite the append-mode writer the file only ever holds
        // the latest crash.
        deleteFile(oldFile);

        FileWriter writer;
        try {
            writer = new FileWriter(oldFile.getAbsolutePath(), true);
            // getDate gives only the date, with no time, or an empty string if formatting fails.
            writer.append(getDate(context) + "\n");
            writer.append(message + "\n");
            writer.append(stackTrace + "\n");
            writer.append("-----------------------------------------\n");
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dumpHeap(Throwable ex) {
        String writePath = resolvePath(path, dumpFileName);
        File oldFile = new File(writePath);
        // The previous dump is deleted on every crash, even when dumps are disabled or the error
        // is not an out-of-memory one.
        deleteFile(oldFile);
        if (dumpEnabled) {
            // Exact class comparison, so only a plain OutOfMemoryError triggers the dump, not a
            // subclass of it.
            if (ex.getClass().equals(OutOfMemoryError.class)) {
                try {
                    Debug.dumpHprofData(oldFile.getAbsolutePath());
                } catch (IOException e) {
                }
            }
        }
    }


    private String resolvePath(String path, String fileName) {
        File dir = new File(path);
        // Creates the whole directory chain. A failure here is not checked, and the later write
        // then fails inside writeLog's catch.
        if (!dir.exists())
            dir.mkdirs();

        return new File(dir.getAbsolutePath() + File.separator + fileName).getAbsolutePath();
    }

    public String getDate(Context context) {
        String date = "";
        try {
            date = DateFormat.getDateFormat(context).format(new Date());
        } catch (Exception e) {
        }
        return date;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        String stackTrace = writer.toString();
        printWriter.close();
        // With a null path nothing is written, but the crash is still forwarded below.
        if (path != null) {
            String message = ex.getMessage();
            writeLog(message, stackTrace);
            dumpHeap(ex);
        }
        defaultHandler.uncaughtException(thread, ex);
    }
}
