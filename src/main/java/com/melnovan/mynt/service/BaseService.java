/*
 * Gives services shared access to the Actions constants by implementing that interface.
 */
package com.melnovan.mynt.service;

import android.app.Service;

import com.melnovan.mynt.Actions;

public abstract class BaseService extends Service implements Actions {
}
