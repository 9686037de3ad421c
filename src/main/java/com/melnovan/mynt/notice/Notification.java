/*
 * Fixed notification ids for the Bluetooth-off and lost-found notices.
 */
package com.melnovan.mynt.notice;

public interface Notification {

    int ID_BLUETOOTH_OFF = 1000;

    int ID_LOST_FOUND = 1001;
}
