/*
 * Weak reference whose hash and equality follow its current referent. It equals another WeakValue
 * or a raw object that holds an equal referent, and it equals null once cleared.
 */
package com.melnovan.common.multimap;

import java.lang.ref.WeakReference;

public class WeakValue<T> extends WeakReference<T> {

  public WeakValue(T obj) {
    super(obj);
  }

  @Override
  public int hashCode() {
    T obj = get();
    return obj == null ? 0 : obj.hashCode();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return get() == null;
    }

    Object o1 = get();
    Object o2 = that instanceof WeakValue ? ((WeakValue<?>) that).get() : that;

    return o1 == null ? o2 == null : o1.equals(o2);
  }
}
