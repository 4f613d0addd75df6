/*
 * Supplies Apache Commons Logging Log objects that write to android.util.Log under one shared TAG,
 * with each message prefixed by the short class name. Both getLog overloads create a new
 * AndroidLog on every call. Each level is gated by Log.isLoggable for TAG; fatal maps to the error
 * level and is written with Log.e.
 */
package sollerix.toponavigator.maps.projection;

import org.apache.commons.logging.Log;

public class LogFactory {
    /**
     * Public and not final; every logger reads it on each call, so changing it affects all loggers
     * at once.
     */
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

        public AndroidLog(String name) {
            this.name = name;
            // Keeps the text after the last dot, so sollerix.toponavigator.Foo gives Foo; a name
            // with no dot is kept whole because lastIndexOf returns -1.
            int pos = name.lastIndexOf('.');
            shortName = name.substring(pos + 1);
        }

        public boolean isDebugEnabled() {
            return true;
        }

        public boolean isErrorEnabled() {
            // isLoggable checks the level configured for TAG; by Android's default, INFO and above
            // are loggable unless that setting is changed.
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
        public void trace(Object message, Throwable t) {
            if (isTraceEnabled()) {
            }
        }

        public void debug(Object message) {
            if (isDebugEnabled()) {
            }
        }

        @Override
        public void debug(Object message, Throwable t) {
            if (isDebugEnabled()) {
            }
        }

        public void info(Object message) {
            // The message is joined by string concatenation, so a null message prints as null.
            if (isInfoEnabled())
                android.util.Log.i(TAG, shortName + " " + message);
        }

        @Override
        public void info(Object message, Throwable t) {
            if (isInfoEnabled())
                android.util.Log.i(TAG, shortName + " " + message, t);
        }

        public void warn(Object message) {
            if (isWarnEnabled())
                android.util.Log.w(TAG, shortName + " " + message);
        }

        @Override
        public void warn(Object message, Throwable t) {
            if (isWarnEnabled())
                android.util.Log.w(TAG, shortName + " " + message, t);
        }

        public void error(Object message) {
            if (isErrorEnabled())
                android.util.Log.e(TAG, shortName + " " + message);
        }

        @Override
        public void error(Object message, Throwable t) {
            if (isErrorEnabled())
                android.util.Log.e(TAG, shortName + " " + message, t);
        }

        public void fatal(Object message) {
            // Fatal has no separate Android level, so it goes out through Log.e like error.
            if (isFatalEnabled())
                android.util.Log.e(TAG, shortName + " " + message);
        }

        @Override
        public void fatal(Object message, Throwable t) {
            if (isFatalEnabled())
                android.util.Log.e(TAG, shortName + " " + message, t);
        }
    }
}
