/*
 * Opens navigation or a route in an external map app: Gaode, Baidu, Google Maps or Tencent Maps,
 * each identified by package name. Each static create method returns an anonymous subclass that
 * builds that app's URI intent and passes it to launch, which starts it only if some activity
 * resolves it. forPackage turns a package name into one of these subclasses, findInstalled picks
 * the first installed app in a fixed order, and selectMapApp lets the user choose among the
 * installed apps in an action sheet.
 */
package com.melnovan.mynt.map;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.uix.dlg.ActionSheetDialog;

import java.util.List;

public abstract class MapUri {

    /**
     * Receives null when none of the four apps is installed, and when a tag matches no known
     * package.
     */
    public interface OnMapUriSelectListener {

        void onMapUriSelect(MapUri mapUri);

    }

    public static final String GAODE_PACKAGE = "com.autonavi.minimap";
    public static final String BAIDU_PACKAGE = "com.baidu.BaiduMap";
    public static final String GOOGLE_PACKAGE = "com.google.android.apps.maps";
    public static final String TENCENT_PACKAGE = "com.tencent.map";

    /**
     * Scans the full installed-package list for an exact name match; the result is false when the
     * list is null or empty.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(0);
        if (packInfos != null) {
            for (int i = 0; i < packInfos.size(); i++) {
                String packName = packInfos.get(i).packageName;
                if (packName.equals(packageName)) {
                    installed = true;
                    break;
                }
            }
        }
        return installed;
    }


    protected Context context;

    public MapUri(Context context) {
        this.context = context;
    }

    public abstract String getPackageName();

    public abstract void navigateTo(double lat, double lng);

    public abstract void navigateRoute(double lat1, double lng1, double lat2, double lng2);


    /**
     * Matches are exact and case-sensitive, so any other name gives null; a null packageName
     * throws NullPointerException.
     */
    public static MapUri forPackage(Context context, String packageName) {
        if (packageName.equals(GAODE_PACKAGE)) {
            return createGaode(context);
        } else if (packageName.equals(BAIDU_PACKAGE)) {
            return createBaidu(context);
        } else if (packageName.equals(GOOGLE_PACKAGE)) {
            return createGoogle(context);
        } else if (packageName.equals(TENCENT_PACKAGE)) {
            return createTencent(context);
        } else {
            return null;
        }
    }


    /**
     * Returns false and does nothing when none of the four apps is installed. True only means an
     * app was found, since launch may skip an intent that no activity resolves.
     */
    public static boolean navigateRoute(Context context, double lat1, double lng1, double lat2, double lng2) {
        MapUri mapUri = findInstalled(context);
        if (mapUri == null) {
            return false;
        }

        mapUri.navigateRoute(lat1, lng1, lat2, lng2);

        return true;
    }

    public static boolean navigateTo(Context context, double lat, double lng) {
        MapUri mapUri = findInstalled(context);
        if (mapUri == null) {
            return false;
        }

        mapUri.navigateTo(lat, lng);

        return true;
    }

    /**
     * The array order sets priority: with Baidu and Google both installed, Baidu is returned. The
     * package list is read again for each candidate until one matches.
     */
    public static MapUri findInstalled(Context context) {
        String packages[] = new String[]{
            GAODE_PACKAGE, BAIDU_PACKAGE, GOOGLE_PACKAGE, TENCENT_PACKAGE
        };

        for (String pkg : packages) {
            if (isPackageInstalled(context, pkg)) {
                return forPackage(context, pkg);
            }
        }

        return null;
    }


    public static void selectMapApp(Context context, OnMapUriSelectListener listener) {

        context.getResources();

        // Each sheet item's tag is its package name, so a click is turned back into a MapUri
        // through forPackage; with a null listener the items still show but clicks do nothing.
        ActionSheetDialog.OnSheetItemClickListener clickListener = (which, tag) -> {
            if (listener != null) {
                MapUri mapUri = forPackage(context, (String) tag);
                listener.onMapUriSelect(mapUri);
            }
        };

        // Tracks whether any item was added; if none was, the dialog is never shown and the
        // listener gets null right away.
        boolean has = false;

        ActionSheetDialog dialog = new ActionSheetDialog(context).builder();
        if (isPackageInstalled(context, GAODE_PACKAGE)) {
            has = true;
            dialog.addSheetItem(LanguageManager.getString(R.string.NAVIGATION_AMAP), GAODE_PACKAGE, ActionSheetDialog.SheetItemColor.Black, clickListener);
        }
        if (isPackageInstalled(context, BAIDU_PACKAGE)) {
            has = true;
            dialog.addSheetItem(LanguageManager.getString(R.string.NAVIGATION_BAIDU), BAIDU_PACKAGE, ActionSheetDialog.SheetItemColor.Black, clickListener);
        }
        if (isPackageInstalled(context, GOOGLE_PACKAGE)) {
            has = true;
            dialog.addSheetItem(LanguageManager.getString(R.string.NAVIGATION_GOOGLE), GOOGLE_PACKAGE, ActionSheetDialog.SheetItemColor.Black, clickListener);
        }
        if (isPackageInstalled(context, TENCENT_PACKAGE)) {
            has = true;
            dialog.addSheetItem(LanguageManager.getString(R.string.NAVIGATION_TENCENT), TENCENT_PACKAGE, ActionSheetDialog.SheetItemColor.Black, clickListener);
        }
        if (has) {
            dialog.setCancelable(true);
            dialog.show();
        } else {
            if (listener != null) {
                listener.onMapUriSelect(null);
            }
        }
    }


    /**
     * Reads the live package list on each call, so the answer follows installs and uninstalls.
     */
    public boolean isInstalled() {
        return isPackageInstalled(context, getPackageName());
    }


    /**
     * Does nothing when no activity resolves the intent, so callers get no sign of failure.
     */
    protected void launch(Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        if (intent.resolveActivity(packageManager) != null) {
            context.startActivity(intent);
        }
    }


    public static MapUri createGaode(Context context) {
        return new MapUri(context) {
            @Override
            public String getPackageName() {
                return GAODE_PACKAGE;
            }

            @Override
            public void navigateTo(double lat, double lng) {
                // Gaode intents are limited to the Gaode package, and the localized app name is
                // sent as the source application.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.DEFAULT");
                String uri = "androidamap://navi?sourceApplication="
                    + LanguageManager.getString(R.string.APP_NAME)
                    + "&lat=" + lat
                    + "&lon=" + lng
                    + "&dev=0&style=2";
                intent.setData(Uri.parse(uri));
                intent.setPackage(GAODE_PACKAGE);
                launch(intent);
            }

            @Override
            public void navigateRoute(double lat1, double lng1, double lat2, double lng2) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.DEFAULT");
                // Concatenating a double uses Double.toString, which always writes '.' as the
                // decimal point. Example: navigateRoute(1.5, 2.5, 3.5, 4.5) gives
                // slat=1.5&slon=2.5&dlat=3.5&dlon=4.5.
                String uri = "androidamap://route?sourceApplication="
                    + LanguageManager.getString(R.string.APP_NAME)
                    + "&slat=" + lat1
                    + "&slon=" + lng1
                    + "&dlat=" + lat2
                    + "&dlon=" + lng2
                    + "&dev=0&m=0&t=2";
                intent.setData(Uri.parse(uri));
                intent.setPackage(GAODE_PACKAGE);
                launch(intent);
            }
        };
    }

    public static MapUri createBaidu(Context context) {
        return new MapUri(context) {
            @Override
            public String getPackageName() {
                return BAIDU_PACKAGE;
            }

            @Override
            public void navigateTo(double lat, double lng) {
                // Baidu intents set neither an action nor a package, so resolution rests on the
                // baidumap URI alone.
                Intent intent = new Intent();
                String uri = "baidumap://map/navi?location=" + lat + "," + lng;
                intent.setData(Uri.parse(uri));
                launch(intent);
            }

            @Override
            public void navigateRoute(double lat1, double lng1, double lat2, double lng2) {
                Intent intent = new Intent();
                // Both points are written as "lat,lng", e.g. origin=1.5,2.5&destination=3.5,4.5,
                // with the mode fixed to driving.
                String uri = "baidumap://map/direction?origin=" + lat1 + "," + lng1 + "&destination=" + lat2 + "," + lng2 + "&mode=driving";
                intent.setData(Uri.parse(uri));
                launch(intent);
            }
        };
    }

    public static MapUri createGoogle(Context context) {
        return new MapUri(context) {
            @Override
            public String getPackageName() {
                return GOOGLE_PACKAGE;
            }

            @Override
            public void navigateTo(double lat, double lng) {
                // The Google intent is limited to the Google Maps package and carries only the
                // destination as "lat,lng".
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage(GOOGLE_PACKAGE);
                launch(mapIntent);
            }

            @Override
            public void navigateRoute(double lat1, double lng1, double lat2, double lng2) {
                // The start point is ignored; only the destination is passed to navigateTo.
                navigateTo(lat2, lng2);
            }
        };
    }

    public static MapUri createTencent(Context context) {
        return new MapUri(context) {
            @Override
            public String getPackageName() {
                return TENCENT_PACKAGE;
            }

            @Override
            public void navigateTo(double lat, double lng) {
                // Intent.getIntent parses the string as a URI intent and can throw
                // URISyntaxException; any exception is printed and no navigation starts.
                try {
                    String uri = "qqmap://map/routeplan?type=drive"
                        + "&tocoord=" + lat + "," + lng
                        + "&coord_type=1&policy=0&referer=" + LanguageManager.getString(R.string.APP_NAME);

                    Intent intent = Intent.getIntent(uri);
                    launch(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void navigateRoute(double lat1, double lng1, double lat2, double lng2) {
                try {
                    // Same as navigateTo, with a fromcoord start point added before tocoord.
                    String uri = "qqmap://map/routeplan?type=drive"
                        + "&fromcoord=" + lat1 + "," + lng1
                        + "&tocoord=" + lat2 + "," + lng2
                        + "&coord_type=1&policy=0&referer=" + LanguageManager.getString(R.string.APP_NAME);

                    Intent intent = Intent.getIntent(uri);
                    launch(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

}
