/*
 * Reads resources out of a separate APK file at runtime. loadResources builds a Resources object
 * over the APK's assets by reflection, while the class and id helpers load the APK's generated R
 * inner class for one resource type through a DexClassLoader and read a named static int field
 * from it. Failures are printed and reported as null or a resource id of 0.
 */
package com.melnovan.mynt.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.melnovan.mynt.R;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PluginResourceUtils {

    /**
     * Parses the archive with the package manager without installing it; null when the file cannot
     * be parsed.
     */
    public static String getApkPackageName(Context context, String apkPath)
    {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                    apkPath,
                    PackageManager.GET_ACTIVITIES);
        if(info == null) return null;
        return info.applicationInfo.packageName;
    }

    public static Resources loadResources(Context context, String apkPath) {
        Resources resources = null;
        try{
            // addAssetPath is not public API, so the asset manager is created and pointed at the
            // APK through reflection; any failure leaves the result null.
            AssetManager am = AssetManager.class.newInstance();
            Method addAssetPath = am.getClass().getMethod("addAssetPath", String.class);
            addAssetPath.invoke(am, apkPath);
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // The host's display metrics and configuration are reused so the APK's resources
            // resolve for the current density and locale.
            resources = new Resources(am, dm, conf);
        }catch(Exception exception){
            exception.printStackTrace();
        }
        return resources;
    }

    public static Class<?> getStringResourceClass(Context context, String apkPath)
    {
        return loadResourceClass(context, apkPath, "string");
    }

    public static Class<?> getDrawableResourceClass(Context context, String apkPath)
    {
        return loadResourceClass(context, apkPath, "drawable");
    }

    /**
     * Needs the APK's package name to form "<package>.R$<type>"; an unparsable APK or a missing
     * class gives null.
     */
    private static Class<?> loadResourceClass(Context context, String apkPath, String typeName) {
        Class<?> classStringResource = null;

        String pakcageName = getApkPackageName(context, apkPath);
        if (!TextUtils.isEmpty(pakcageName)) {
            // Optimized dex output goes to the app-private "dex" directory, and the system class
            // loader is the parent, so the APK's classes are not resolved through the
            // application's own loader. A new loader is built on every call.
            File dexOutputDir = context.getDir("dex", Context.MODE_PRIVATE);
            DexClassLoader dcl = new DexClassLoader(
                    apkPath,
                    dexOutputDir.getPath(),
                    null,
                    ClassLoader.getSystemClassLoader());
            try {
                classStringResource = dcl.loadClass(pakcageName + ".R$"+typeName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return classStringResource;
    }

    /**
     * getResourceId and getResourceIdFromClass below both only delegate to readResourceId.
     */
    public static int getResourceId(Class<?> resourceClass,
                                    String resourceName) {
        return readResourceId(resourceClass, resourceName);
    }

    public static int getResourceIdFromClass(Class<?> resourceClass,
            String resourceName) {
        return readResourceId(resourceClass, resourceName);
    }

    /**
     * Reads a static int field by name; R fields are static, so the object passed to getInt is
     * ignored. A missing field gives 0.
     */
    public static int readResourceId(Class<?> resourceClass, String resourceName){
        int resourceId = 0;

        try {
            Field stringField = resourceClass.getDeclaredField(resourceName);
            resourceId = stringField.getInt(R.id.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return resourceId;
    }

    public static int getStringResourceId(Context context, String apkPath, String appStubClass, String resourceName) {
        return loadResourceId(context, apkPath, appStubClass, resourceName, "string");
    }

    public static int getDrawableResourceId(Context context, String apkPath, String appStubClass, String resourceName) {
        return loadResourceId(context, apkPath, appStubClass, resourceName, "drawable");
    }

    /**
     * Unlike loadResourceClass, the R class name is formed from the caller's appStubClass rather
     * than the package parsed from the APK, and any exception gives 0.
     */
    private static int loadResourceId(Context context, String apkPath, String appStubClass, String resourceName, String typeName){
        int resourceId = 0;

        try {
            File dexOutputDir = context.getDir("dex", Context.MODE_PRIVATE);
            DexClassLoader dcl = new DexClassLoader(
                    apkPath,
                    dexOutputDir.getPath(),
                    null,
                    ClassLoader.getSystemClassLoader());

            Class<?> classResource = dcl.loadClass(appStubClass + ".R$"+typeName);
            Field stringField = classResource.getDeclaredField(resourceName);
            resourceId = stringField.getInt(R.id.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resourceId;
    }

}
