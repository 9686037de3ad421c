/*
 * Reads and writes Android system properties by loading the android.os.SystemProperties class
 * through reflection and calling its static get, getInt, getLong, getBoolean and set methods. Each
 * getter returns a fallback when reflection or the call fails. IllegalArgumentException is the
 * only exception rethrown to the caller.
 */
package com.melnovan.common.sysprop;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Method;

public class SystemPropertiesHelper {
    private SystemPropertiesHelper() {
    }

    public static String getProperty(Context context, String key) throws IllegalArgumentException {
        // The initial value is replaced on success; any non-IllegalArgumentException failure
        // returns "".
        String ret = new String();
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;

            Method get = SystemProperties.getMethod("get", paramTypes);

            //Parameters
            Object[] params = new Object[1];
            // A null key makes new String(key) throw NullPointerException. The broad catch below
            // handles it, so the method returns "".
            params[0] = new String(key);

            // Method.invoke ignores the receiver when the method is static, so passing the Class
            // object works like passing null.
            ret = (String) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            // Only an IllegalArgumentException thrown directly by reflection is rethrown. One
            // thrown inside the invoked method arrives wrapped in InvocationTargetException and
            // falls to the next catch.
            throw iAE;
        } catch (Exception e) {
            ret = "";
        }

        return ret;
    }

    public static String getProperty(Context context, String key, String def) throws IllegalArgumentException {
        String ret = def;

        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;

            Method get = SystemProperties.getMethod("get", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = new String(key);
            // A null def makes new String(def) throw NullPointerException before get runs, so the
            // catch returns def, which is null.
            params[1] = new String(def);

            ret = (String) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
            ret = def;
        }

        return ret;
    }

    public static Integer getIntProperty(Context context, String key, int def) throws IllegalArgumentException {
        Integer ret = Integer.valueOf(def);

        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = int.class;
            Method getInt = SystemProperties.getMethod("getInt", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = new String(key);
            // Boxed so that invoke can unbox it into the int parameter. Method.invoke boxes the
            // int result, which makes the Integer cast below valid.
            params[1] = new Integer(def);
            ret = (Integer) getInt.invoke(SystemProperties, params);
        } catch (IllegalArgumentException IAE) {
            throw IAE;
        } catch (Exception e) {
            // def is autoboxed, so callers get the default as an Integer on any failure other than
            // IllegalArgumentException.
            ret = def;
        }

        return ret;
    }

    public static Long getLongProperty(Context context, String key, long def) throws IllegalArgumentException {
        Long ret = Long.valueOf(def);

        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = long.class;
            Method getLong = SystemProperties.getMethod("getLong", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = new String(key);
            params[1] = new Long(def);
            // The long result comes back boxed as a Long; on failure the catch returns def
            // instead.
            ret = (Long) getLong.invoke(SystemProperties, params);
        } catch (IllegalArgumentException IAE) {
            throw IAE;
        } catch (Exception e) {
            ret = def;
        }

        return ret;
    }

    public static Boolean getBooleanProperty(Context context, String key, boolean def) throws IllegalArgumentException {
        Boolean ret = Boolean.valueOf(def);

        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = boolean.class;
            Method getBoolean = SystemProperties.getMethod("getBoolean", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = new String(key);
            params[1] = new Boolean(def);
            // The boolean result comes back boxed as a Boolean; on failure the catch returns def
            // instead.
            ret = (Boolean) getBoolean.invoke(SystemProperties, params);
        } catch (IllegalArgumentException IAE) {
            throw IAE;
        } catch (Exception e) {
            ret = def;
        }

        return ret;
    }

    /**
     * Failures other than IllegalArgumentException are dropped, so the caller cannot tell whether
     * the value was written. If the DexFile cannot be opened, set is still reached.
     */
    public static void setProperty(Context context, String key, String value) throws IllegalArgumentException {
        try {
            try {
                DexFile dexFile = new DexFile(new File("/system/app/Settings.apk"));
                dexFile.close();
            } catch (Exception dexEx) {
            }
            ClassLoader cl = context.getClassLoader();

            Class SystemProperties = Class.forName("android.os.SystemProperties");

            //Parameters Types
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;
            // set takes two strings. A null value makes new String(value) throw
            // NullPointerException, which the outer catch drops, so set is never called.
            Method set = SystemProperties.getMethod("set", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = new String(key);
            params[1] = new String(value);
            // Any failure inside set arrives wrapped in InvocationTargetException and ends in the
            // empty catch below.
            set.invoke(SystemProperties, params);
        } catch (IllegalArgumentException IAE) {
            throw IAE;
        } catch (Exception ex) {
        }
    }
}
