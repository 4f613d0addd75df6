package sollerix.toponavigator.maps.projection;

import org.apache.commons.logging.Log;

public class LogFactory {
    public static String TAG = "sollerix.toponavigator";

    public static Log getLog(Class<?> clz) {
        return getLog(clz.getName());
    }

    public static Log getLog(String name) {
            return new AndroidLog(name);
    }

    private static class AndroidLog implements Log {
        private final String name;
        private final String shortName;

        public AndroidLog(String name1) {
            this.name = name1;
            int pos = name.lastIndexOf('.');
            shortName = name.substring(pos + 1);
        }

        public boolean isDebugEnabled() {
            return true;
        }

        public boolean isErrorEnabled() {
            return android.util.Log.isLoggable(TAG, android.util.Log.ERROR);
        }

        public boolean isFatalEnabled() {
            return android.util.Log.isLoggable(TAG, android.util.Log.ERROR);
        }

        public boolean isInfoEnabled() {
            return android.util.Log.isLoggable(TAG, android.util.Log.INFO);
        }

        public boolean isTraceEnabled() {
            return android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
        }

        public boolean isWarnEnabled() {
            return android.util.Log.isLoggable(TAG, android.util.Log.WARN);
        }

        public void trace(Object message) {
            if (isTraceEnabled()) {
            }
        }

        @Override
        public void trace(Object arg0, Throwable arg1) {
            if (isTraceEnabled()) {
            }
        }

        public void debug(Object message) {
            if (isDebugEnabled()) {
            }
        }

        @Override
        public void debug(Object arg0, Throwable arg1) {
            if (isDebugEnabled()) {
            }
        }

        public void info(Object message) {
            if (isInfoEnabled())
                android.util.Log.i(TAG, shortName + " " + message);
        }

        @Override
        public void info(Object arg0, Throwable arg1) {
            if (isInfoEnabled())
                android.util.Log.i(TAG, shortName + " " + arg0, arg1);
        }

        public void warn(Object message) {
            if (isWarnEnabled())
                android.util.Log.w(TAG, shortName + " " + message);
        }

        @Override
        public void warn(Object arg0, Throwable arg1) {
            if (isWarnEnabled())
                android.util.Log.w(TAG, shortName + " " + arg0, arg1);
        }

        public void error(Object message) {
            if (isErrorEnabled())
                android.util.Log.e(TAG, shortName + " " + message);
        }

        @Override
        public void error(Object arg0, Throwable arg1) {
            if (isErrorEnabled())
                android.util.Log.e(TAG, shortName + " " + arg0, arg1);
        }

        public void fatal(Object message) {
            if (isFatalEnabled())
                android.util.Log.e(TAG, shortName + " " + message);
        }

        @Override
        public void fatal(Object arg0, Throwable arg1) {
            if (isFatalEnabled())
                android.util.Log.e(TAG, shortName + " " + arg0, arg1);
        }
    }
}
