/*
 * Contract for queueing items to announce and binding the announcement to an activity's lifetime.
 */
package com.melnovan.mynt.notifier;

import android.app.Activity;

public interface Notifier<T> {

  void add(T t);

  void remove(T t);

  void attach(Activity activity);

  void detach();

  void clear();

}
