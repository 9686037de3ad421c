/*
 * Static helpers that check network state and permissions, measure the distance between
 * coordinates, estimate distance from signal strength, and turn a colon-separated hex address into
 * a ten-symbol code. parseCode is the only method with internal steps; it relies on bytesToLong
 * and ALPHABET.
 */
package com.melnovan.mynt.api.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

/**
 * Mynt Utils
 */
public class Utils {

    /**
     * check network connected
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        // A null active network counts as not connected, so the method returns false instead of
        // throwing.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Check whether the permission is open
     */
    public static boolean hasPermission(Context context, String permission) {
        if (permission == null) throw new IllegalArgumentException("permission is null");
        // Checks the permission for this running process by its own pid and uid.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Compute distance meters in two locations
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        // distanceBetween writes the distance in meters into results[0]; the float is widened to
        // double.
        return results[0];
    }

    /**
     * Compute rssi to distance
     */
    public static double rssiToDistance(int rssi) {
        // abs makes the sign irrelevant: rssi -45 gives 10^0 = 1, and -85 gives 10^(40/40) = 10.
        return Math.pow(10, (Math.abs(rssi) - 45.0f) / 40.0f);
    }

    private final static int MAX_LEN = 10;
    /**
     * Thirty-two symbols, so any 5-bit value from 0 to 31 picks one.
     */
    private static byte[] ALPHABET = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
            'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'V', 'X'
    };

    /**
     * Encodes a colon-separated hex address into a 10-character base-32 code.
     */
    public static String parseCode(String pass) {
        long[] ldv = new long[MAX_LEN];
        // At least six groups are needed or the dv[0..5] reads below throw; the groups are stored
        // in reverse order, so the last one becomes dv[0].
        String[] splitChar = pass.split(":");
        int[] dv = new int[splitChar.length];
        for (int i = splitChar.length - 1; i >= 0; i--) {
            dv[splitChar.length - i - 1] = Integer.parseInt(splitChar[i], 16);
        }
        for (int i = 0; i < dv.length; i++) {
            dv[i] = dv[i] ^ 0xAA;
        }
        // The first four bytes form a 32-bit value, and six base-32 digits take its low 30 bits,
        // lowest first; dv[0] = 33 alone puts 1 in ldv[0].
        long val = bytesToLong(dv[0], dv[1], dv[2], dv[3]);
        ldv[0] = val % 32;
        val /= 32;
        ldv[1] = val % 32;
        val /= 32;
        ldv[2] = val % 32;
        val /= 32;
        ldv[3] = val % 32;
        val /= 32;
        ldv[4] = val % 32;
        val /= 32;
        ldv[5] = val % 32;
        val /= 32;

        // Picks up the two top bits of dv[3] left over above, then dv[4] and dv[5], giving 18 bits
        // for the last four digits.
        val = (((dv[3]) & 0xc0) >> 6) + ((dv[4] & 0xFF) << 2) + ((dv[5] & 0xFF) << 10);
        ldv[6] = val % 32;
        val /= 32;
        ldv[7] = val % 32;
        val /= 32;
        ldv[8] = val % 32;
        val /= 32;
        ldv[9] = val % 32;
        val /= 32;
        byte[] bst = new byte[MAX_LEN];

        for (int i = 0; i < MAX_LEN; i++) {
            ldv[i] = ALPHABET[(int) ldv[i]];
            bst[i] = (byte) ldv[i];
        }
        // Stays null only if building the string throws.
        String inname = null;
        try {
            inname = new String(bst, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inname;
    }

    /**
     * Combines the low bytes of four values into one little-endian unsigned value.
     */
    private static long bytesToLong(long b0, long b1, long b2, long b3) {
        return (b0 & 0xffL) + ((b1 & 0xffL) << 8) + ((b2 & 0xffL) << 16) + ((b3 & 0xffL) << 24);
    }

}
