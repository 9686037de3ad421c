package com.melnovan.mynt.event;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The app's one event bus. Every event posted reaches each subscriber of its class (or of a
 * superclass) on the posting thread, unless the subscriber picks another scheduler.
 */
public class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    private final Subject<Object, Object> mBus = new SerializedSubject<>(PublishSubject.create());

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        mBus.onNext(event);
    }

    /** Each subscriber's events wait in a buffer of its own until it asks for them. */
    public <T> Observable<T> toObservable(Class<T> eventType) {
        return mBus.ofType(eventType).onBackpressureBuffer();
    }

    public <T> Observable<T> observe(Class<T> eventType) {
        return toObservable(eventType);
    }
}
