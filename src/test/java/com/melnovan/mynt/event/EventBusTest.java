/*
 * Subscribes plain lists to the EventBus singleton for three event classes, posts one event of
 * each kind and checks that each list got only its own. The subscriptions are held in a
 * CompositeSubscription and cleared after the test, since the bus outlives it.
 */
package com.melnovan.mynt.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class EventBusTest {

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @After
    public void tearDown() {
        subscriptions.clear();
    }

    private <T> List<T> collect(Class<T> type) {
        List<T> received = new ArrayList<>();
        // No scheduler is set on the subscription, and the assertions straight after each post
        // expect delivery on the posting thread.
        Subscription s = EventBus.getInstance().toObservable(type).subscribe(received::add);
        subscriptions.add(s);
        return received;
    }

    @Test
    public void eventReachesSubscribersOfItsClassOnly() {
        List<DeviceStateEvent> deviceEvents = collect(DeviceStateEvent.class);
        List<MyntEvent> dbEvents = collect(MyntEvent.class);
        List<DeviceEvent3> pushEvents = collect(DeviceEvent3.class);

        // What DeviceManager posts as a device state event is what the screens and LostNotifier read.
        EventBus.getInstance().post(new DeviceStateEvent("SN01", 1013, true));

        // One DeviceStateEvent post reaches only the DeviceStateEvent list; its serial fills sn
        // and deviceAddress, 1013 fills code, type and eventType, and the trailing true becomes
        // args.
        assertEquals(1, deviceEvents.size());
        DeviceStateEvent event = deviceEvents.get(0);
        assertEquals("SN01", event.sn);
        assertEquals("SN01", event.deviceAddress);
        assertEquals(1013, event.code);
        assertEquals(1013, event.type);
        assertEquals(1013, event.eventType);
        assertArrayEquals(new Object[]{true}, event.args);
        assertTrue(dbEvents.isEmpty());
        assertTrue(pushEvents.isEmpty());

        // A push reaches the DeviceEvent3 subscribers; a database event carries its serial first.
        EventBus.getInstance().post(new PushEvent(105, "SN01"));
        EventBus.getInstance().post(new MyntEvent("SN01", 1102));

        assertEquals(1, pushEvents.size());
        assertEquals(105, pushEvents.get(0).eventType);
        assertEquals(1, dbEvents.size());
        assertEquals(1102, dbEvents.get(0).code);
        // The MyntEvent's args hold its serial, and the DeviceStateEvent count stays at 1 after
        // the other two posts.
        assertArrayEquals(new Object[]{"SN01"}, dbEvents.get(0).args);
        assertEquals(1, deviceEvents.size());
    }
}
