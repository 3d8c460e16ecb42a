/*
 * Wraps android.util.Log so that every call is gated by the DEBUG constant; because DEBUG is
 * false, each method does nothing. Overloads without a tag log under TAG, and those taking a Class
 * use clazz.toString() as the tag.
 */
package com.lorsavex.ems.utils;

public class LogApp {



        /**
         * Tag used by the overloads that take neither a tag nor a class.
         */
        private static final String TAG = "EMS";
        /**
         * The single switch for all logging; while it is false, no message reaches logcat.
         */
        private static final boolean DEBUG = false;

        public static void v(String tag, String message) {
            if (DEBUG) {
                android.util.Log.v(tag, message);
            }
        }



        public static void d(String tag, String message) {
            if (DEBUG) {
                android.util.Log.d(tag, message);
            }
        }

        public static void d(String message) {
            if (DEBUG) {
                android.util.Log.d(TAG, message);
            }

        }


    /**
     * clazz.toString() gives "class " followed by the fully qualified name, not the simple name.
     */
    public static void d(String message, Class clazz) {
        if (DEBUG) {
            android.util.Log.d(clazz.toString(), message);
        }
    }

    public static void i(String tag, String message) {
            if (DEBUG) {
                android.util.Log.i(tag, message);
            }

        }
        public static void i(String message) {
            if (DEBUG) {
                android.util.Log.i(TAG, message);
            }

        }


        public static void w(String tag, String message) {
            if (DEBUG) {
                android.util.Log.w(tag, message);
            }

        }

        public static void e(String tag, String message) {
            if (DEBUG) {
                android.util.Log.e(tag, message);
            }

        }

    public static void e(String tag, String message, Throwable tr) {
            if (DEBUG) {
                android.util.Log.e(tag, message, tr);
            }

        }

    /**
     * Passes the throwable so its stack trace is logged along with the message.
     */
    public static void i(String tag, String message, Throwable tr) {
        if (DEBUG) {
            android.util.Log.i(tag, message, tr);
        }

    }

    public static void e(String message) {
        if (DEBUG) {
            android.util.Log.e(TAG, message);
        }

    }

    public static void e(String message, Class clazz) {
        if (DEBUG) {
            android.util.Log.e(clazz.toString(), message);
        }

    }
}
