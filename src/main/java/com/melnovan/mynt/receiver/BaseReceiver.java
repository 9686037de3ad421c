/*
 * Gives broadcast receivers shared access to the Actions constants by implementing that interface.
 */
package com.melnovan.mynt.receiver;

import android.content.BroadcastReceiver;

import com.melnovan.mynt.Actions;

public abstract class BaseReceiver extends BroadcastReceiver implements Actions {

}
