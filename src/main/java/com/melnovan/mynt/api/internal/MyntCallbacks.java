/*
 * Routes numbered notifications to registered listener objects; each notification arrives as an
 * Android Intent, a Message or a Bundle. CallbackRegistry keeps one list per kind for state,
 * found, pair and event listeners, plus single fields for key, GPS and debug listeners.
 * dispatchIntent and dispatchMessage each pull out a code and a Bundle and pass them to
 * dispatchBundle. dispatchBundle picks a group from the hundreds digit, reads payload values from
 * fixed keys and calls the matching notify method. Each notify method walks its list newest-first
 * through dispatchReverse. Nothing is queued, so listeners must be registered before a
 * notification arrives.
 */
package com.melnovan.mynt.api.internal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.melnovan.mynt.api.callback.DebugCallback;
import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.GpsCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

import java.util.ArrayList;

/**
 * Combines six of the callback interfaces, all but GpsCallback, so one object can implement them
 * together and be passed to each matching set or add method.
 */
public interface MyntCallbacks extends
        DebugCallback,
        EventCallback,
        FoundCallback,
        KeyCallback,
        PairCallback,
        StateCallback {

    /**
     * As a member of an interface this class is implicitly public and static, so it can be created
     * without any MyntCallbacks instance.
     */
    class CallbackRegistry implements MyntIntent {

        /**
         * Unlike the list-backed kinds, key, GPS and debug events each reach only the one listener
         * held in their field, and assigning a new one replaces it.
         */
        public KeyCallback keyCallback;
        private StateCallback stateCallback;
        private FoundCallback foundCallback;
        private PairCallback pairCallback;
        private EventCallback eventCallback;
        private GpsCallback gpsCallback;
        private DebugCallback debugCallback;
        /**
         * The lists start null and are created on the first add; dispatchBundle tests only for
         * null, so a list that was created and later emptied still enters its switch but calls
         * nobody.
         */
        private ArrayList<StateCallback> stateCallbacks;
        private ArrayList<FoundCallback> foundCallbacks;
        private ArrayList<PairCallback> pairCallbacks;
        private ArrayList<EventCallback> eventCallbacks;

        /**
         * Swaps the listener this setter placed in the list and leaves ones registered through
         * addStateCallback untouched; for example add(A) then set(B) gives [A, B], set(C) gives
         * [A, C] and set(null) gives [A].
         */
        public void setStateCallback(StateCallback stateCallback) {
            if (this.stateCallback != null) {
                removeStateCallback(this.stateCallback);
            }
            if (stateCallback != null) {
                addStateCallback(stateCallback);
            }
            this.stateCallback = stateCallback;
        }


        /**
         * Same replace-in-list rule as setStateCallback, applied to the found list.
         */
        public void setFoundCallback(FoundCallback foundCallback) {
            if (this.foundCallback != null) {
                removeFoundCallback(this.foundCallback);
            }
            if (foundCallback != null) {
                addFoundCallback(foundCallback);
            }
            this.foundCallback = foundCallback;
        }

        /**
         * Same replace-in-list rule, applied to the pair list.
         */
        public void setPairCallback(PairCallback pairCallback) {
            if (this.pairCallback != null) {
                removePairCallback(this.pairCallback);
            }
            if (pairCallback != null) {
                addPairCallback(pairCallback);
            }
            this.pairCallback = pairCallback;
        }

        /**
         * Same replace-in-list rule, applied to the event list.
         */
        public void setEventCallback(EventCallback eventCallback) {
            if (this.eventCallback != null) {
                removeEventCallback(this.eventCallback);
            }
            if (eventCallback != null) {
                addEventCallback(eventCallback);
            }
            this.eventCallback = eventCallback;
        }

        /**
         * Plain assignment with no list involved; null clears the field, which makes
         * dispatchBundle skip every 5xx code.
         */
        public void setKeyCallback(KeyCallback keyCallback) {
            this.keyCallback = keyCallback;
        }


        /**
         * Null here makes dispatchBundle skip code 601.
         */
        public void setGpsCallback(GpsCallback gpsCallback) {
            this.gpsCallback = gpsCallback;
        }

        public void setDebugCallback(DebugCallback debugCallback) {
            this.debugCallback = debugCallback;
        }

        /**
         * Null is ignored and duplicates are kept, so a listener added twice is notified twice per
         * event.
         */
        public void addStateCallback(StateCallback stateCallback) {
            if (stateCallback != null) {
                if (stateCallbacks == null) {
                    stateCallbacks = new ArrayList<>();
                }
                stateCallbacks.add(stateCallback);
            }
        }

        public void addFoundCallback(FoundCallback foundCallback) {
            if (foundCallback != null) {
                if (foundCallbacks == null) {
                    foundCallbacks = new ArrayList<>();
                }
                foundCallbacks.add(foundCallback);
            }
        }

        public void addPairCallback(PairCallback pairCallback) {
            if (pairCallback != null) {
                if (pairCallbacks == null) {
                    pairCallbacks = new ArrayList<>();
                }
                pairCallbacks.add(pairCallback);
            }
        }

        public void addEventCallback(EventCallback eventCallback) {
            if (eventCallback != null) {
                if (eventCallbacks == null) {
                    eventCallbacks = new ArrayList<>();
                }
                eventCallbacks.add(eventCallback);
            }
        }

        /**
         * ArrayList.remove drops only the first equal element, so a listener added twice stays
         * registered once; removing a listener that was never added changes nothing.
         */
        public void removeStateCallback(StateCallback stateCallback) {
            if (stateCallback != null && stateCallbacks != null) {
                stateCallbacks.remove(stateCallback);
            }
        }

        public void removeFoundCallback(FoundCallback foundCallback) {
            if (foundCallback != null && foundCallbacks != null) {
                foundCallbacks.remove(foundCallback);
            }
        }

        public void removePairCallback(PairCallback pairCallback) {
            if (pairCallback != null && pairCallbacks != null) {
                pairCallbacks.remove(pairCallback);
            }
        }

        public void removeEventCallback(EventCallback eventCallback) {
            if (eventCallback != null && eventCallbacks != null) {
                eventCallbacks.remove(eventCallback);
            }
        }

        /**
         * -1 is the default dispatchIntent passes to getIntExtra, so it marks an intent without a
         * "CODE" extra.
         */
        private void checkCode(int code) {
            if (code == -1) {
                throw new IllegalStateException("code must be specified");
            }
        }

        /**
         * Walks from the last index down, so the most recently added listener runs first. A
         * listener that removes itself or a later one during the call does not disturb the rest of
         * the pass, and one added during the pass is only reached on the next dispatch.
         */
        private <Callback> void dispatchReverse(ArrayList<Callback> callbacks, CallbackAction<Callback> action) {
            if (callbacks != null) {
                for (int i = callbacks.size() - 1; i >= 0; i--) {
                    Callback callback = callbacks.get(i);
                    action.accept(callback);
                }
            }
        }

        /**
         * Forwards the raw int unchanged; with no device involved there is no null check to drop
         * the event.
         */
        public void notifyStateChanged(final int state) {
            dispatchReverse(stateCallbacks, new CallbackAction<StateCallback>() {
                @Override
                public void accept(StateCallback callback) {
                    callback.bluetoothStateChanged(state);
                }
            });
        }

        /**
         * Also carries no device; error comes from "OBJ1" and is 0 when that key is absent,
         * because Bundle.getInt defaults to 0.
         */
        public void notifyFoundFailed(final int error) {
            dispatchReverse(foundCallbacks, new CallbackAction<FoundCallback>() {
                @Override
                public void accept(FoundCallback callback) {
                    callback.foundFailed(error);
                }
            });
        }

        /**
         * An event with a null device is dropped before any listener sees it; end is passed
         * through as read from the bundle.
         */
        public void notifyFoundDevice(final Device device, final boolean end) {
            if (device != null) {
                dispatchReverse(foundCallbacks, new CallbackAction<FoundCallback>() {
                    @Override
                    public void accept(FoundCallback callback) {
                        callback.foundDevice(device, end);
                    }
                });
            }
        }

        public void notifyFoundDeviceRemoved(final Device device) {
            if (device != null) {
                dispatchReverse(foundCallbacks, new CallbackAction<FoundCallback>() {
                    @Override
                    public void accept(FoundCallback callback) {
                        callback.foundDeviceRemoved(device);
                    }
                });
            }
        }

        public void notifyPairConnectStart(final Device device) {
            if (device != null) {
                dispatchReverse(pairCallbacks, new CallbackAction<PairCallback>() {
                    @Override
                    public void accept(PairCallback callback) {
                        callback.pairConnectStart(device);
                    }
                });
            }
        }

        /**
         * code and count come from "OBJ1" and "OBJ2" in dispatchBundle; a bundle lacking "OBJ2"
         * yields a count of 0.
         */
        public void notifyPairConnectOver(final Device device, final int code, final int count) {
            if (device != null) {
                dispatchReverse(pairCallbacks, new CallbackAction<PairCallback>() {
                    @Override
                    public void accept(PairCallback callback) {
                        callback.pairConnectOver(device, code, count);
                    }
                });
            }
        }

        /**
         * success is read with getBoolean, so a missing "OBJ1" reports false.
         */
        public void notifyPairServicesDiscovered(final Device device, final boolean success) {
            if (device != null) {
                dispatchReverse(pairCallbacks, new CallbackAction<PairCallback>() {
                    @Override
                    public void accept(PairCallback callback) {
                        callback.pairServicesDiscovered(device, success);
                    }
                });
            }
        }

        public void notifyPairServicesDiscoverTimeout(final Device device) {
            if (device != null) {
                dispatchReverse(pairCallbacks, new CallbackAction<PairCallback>() {
                    @Override
                    public void accept(PairCallback callback) {
                        callback.pairServicesDiscoverTimeout(device);
                    }
                });
            }
        }

        public void notifyPairBindOver(final Device device) {
            if (device != null) {
                dispatchReverse(pairCallbacks, new CallbackAction<PairCallback>() {
                    @Override
                    public void accept(PairCallback callback) {
                        callback.pairBindOver(device);
                    }
                });
            }
        }

        public void notifyPairDisconnect(final Device device, final boolean success) {
            if (device != null) {
                dispatchReverse(pairCallbacks, new CallbackAction<PairCallback>() {
                    @Override
                    public void accept(PairCallback callback) {
                        callback.pairDisconnect(device, success);
                    }
                });
            }
        }

        /**
         * status and newState are forwarded as given; only device is checked.
         */
        public void notifyPairDisconnectError(final Device device, final int status, final int newState) {
            if (device != null) {
                dispatchReverse(pairCallbacks, new CallbackAction<PairCallback>() {
                    @Override
                    public void accept(PairCallback callback) {
                        callback.pairDisconnectError(device, status, newState);
                    }
                });
            }
        }

        /**
         * Shares eventCallbacks and eventFired with notifyActionEvent; listeners tell the two
         * apart by the argument's type, here ClickEvent.
         */
        public void notifyClickEvent(final Device device, final ClickEvent clickEvent) {
            if (device != null) {
                dispatchReverse(eventCallbacks, new CallbackAction<EventCallback>() {
                    @Override
                    public void accept(EventCallback callback) {
                        callback.eventFired(device, clickEvent);
                    }
                });
            }
        }

        public void notifyActionEvent(final Device device, final ActionEvent actionEvent) {
            if (device != null) {
                dispatchReverse(eventCallbacks, new CallbackAction<EventCallback>() {
                    @Override
                    public void accept(EventCallback callback) {
                        callback.eventFired(device, actionEvent);
                    }
                });
            }
        }

        public void notifyEventInfoChanged(final Device device, final Device.Info info) {
            if (device != null) {
                dispatchReverse(eventCallbacks, new CallbackAction<EventCallback>() {
                    @Override
                    public void accept(EventCallback callback) {
                        callback.eventInfoChanged(device, info);
                    }
                });
            }
        }

        public void notifyEventActionChanged(final Device device, final Device.Action action) {
            if (device != null) {
                dispatchReverse(eventCallbacks, new CallbackAction<EventCallback>() {
                    @Override
                    public void accept(EventCallback callback) {
                        callback.eventActionChanged(device, action);
                    }
                });
            }
        }

        public void notifyEventRssiChanged(final Device device, final int rssi) {
            if (device != null) {
                dispatchReverse(eventCallbacks, new CallbackAction<EventCallback>() {
                    @Override
                    public void accept(EventCallback callback) {
                        callback.eventRssiChanged(device, rssi);
                    }
                });
            }
        }

        public void notifyEventBatteryChanged(final Device device, final int battery) {
            if (device != null) {
                dispatchReverse(eventCallbacks, new CallbackAction<EventCallback>() {
                    @Override
                    public void accept(EventCallback callback) {
                        callback.eventBatteryChanged(device, battery);
                    }
                });
            }
        }

        /**
         * No copy of historyBattery is made here, so every listener receives the same int[]
         * reference, and a missing key gives null.
         */
        public void notifyEventHistoryBattery(final Device device, final int[] historyBattery, final boolean isEnd) {
            if (device != null) {
                dispatchReverse(eventCallbacks, new CallbackAction<EventCallback>() {
                    @Override
                    public void accept(EventCallback callback) {
                        callback.eventHistoryBattery(device, historyBattery, isEnd);
                    }
                });
            }
        }

        public void notifyEventAlarmChanged(final Device device, final boolean isAlarm) {
            if (device != null) {
                dispatchReverse(eventCallbacks, new CallbackAction<EventCallback>() {
                    @Override
                    public void accept(EventCallback callback) {
                        callback.eventAlarmChanged(device, isAlarm);
                    }
                });
            }
        }

        /**
         * Calls gpsCallback without a null check; dispatchBundle tests it first, but a direct
         * caller must set it beforehand.
         */
        public void requestGpsLocation(Device device) {
            gpsCallback.gpsLocationRequest(device);
        }

        /**
         * Goes straight to the single debug listener with no null check, so setDebugCallback must
         * be called first.
         */
        public void notifyDebugLog(int what, String msg) {
            debugCallback.debugLog(what, msg);
        }

        // Codes are grouped by hundreds: 1xx state, 2xx found, 3xx pair, 4xx event, 5xx key, 6xx gps.
        public void dispatchBundle(int code, Bundle data) {
            // The device is read for every code, even for the state and found-failure cases that
            // ignore it; getParcelable returns null when "DEVICE" is absent, and the device-based
            // notifiers then drop the event.
            Device device = (Device) data.getParcelable("DEVICE");
            // Example: code 405 fails the <200, <300 and <400 tests, lands in the event group and
            // reaches notifyEventRssiChanged. A code such as 250 lands in a group but matches no
            // case and is ignored. Codes below 200, negatives included, go to the state group, and
            // any code of 600 or more goes to the GPS group.
            if (code < 200) {
                // Each group checks only that its list exists, so a code that arrives before any
                // add in that group does nothing.
                if (stateCallbacks != null) {
                    switch (code) {
                        case 101:
                            int state = data.getInt("OBJ1");
                            notifyStateChanged(state);
                            break;
                    }
                }
            } else if (code < 300) {
                if (foundCallbacks != null) {
                    switch (code) {
                        case 201:
                            int error = data.getInt("OBJ1");
                            notifyFoundFailed(error);
                            break;
                        case 202:
                            notifyFoundDevice(device, data.getBoolean("OBJ1"));
                            break;
                        case 203:
                            notifyFoundDeviceRemoved(device);
                            break;
                    }
                }
            } else if (code < 400) {
                if (pairCallbacks != null) {
                    switch (code) {
                        case 301:
                            notifyPairConnectStart(device);
                            break;
                        case 302:
                            int result = data.getInt("OBJ1");
                            int count = data.getInt("OBJ2");
                            notifyPairConnectOver(device, result, count);
                            break;
                        case 303:
                            notifyPairServicesDiscovered(device, data.getBoolean("OBJ1"));
                            break;
                        case 304:
                            notifyPairServicesDiscoverTimeout(device);
                            break;
                        case 305:
                            notifyPairBindOver(device);
                            break;
                        case 306:
                            notifyPairDisconnect(device, data.getBoolean("OBJ1"));
                            break;
                        case 307:
                            int status = data.getInt("OBJ1");
                            int newState = data.getInt("OBJ2");
                            notifyPairDisconnectError(device, status, newState);
                            break;
                    }
                }
            } else if (code < 500) {
                if (eventCallbacks != null) {
                    switch (code) {
                        case 401:
                            // The payload is the constant's name as a string, turned back into a
                            // ClickEvent by valueOf.
                            String click = data.getString("OBJ1");
                            notifyClickEvent(device, ClickEvent.valueOf(click));
                            break;
                        case 402:
                            String action = data.getString("OBJ1");
                            notifyActionEvent(device, ActionEvent.valueOf(action));
                            break;
                        case 403:
                            // The typed getParcelable call reads an Info object; an absent key
                            // gives null, which is passed on unchecked.
                            notifyEventInfoChanged(device, data.<Device.Info>getParcelable("OBJ1"));
                            break;
                        case 404:
                            notifyEventActionChanged(device, data.<Device.Action>getParcelable("OBJ1"));
                            break;
                        case 405:
                            notifyEventRssiChanged(device, data.getInt("OBJ1"));
                            break;
                        case 406:
                            notifyEventBatteryChanged(device, data.getInt("OBJ1"));
                            break;
                        case 407:
                            notifyEventAlarmChanged(device, data.getBoolean("OBJ1"));
                            break;
                        case 408:
                            int[] history = data.getIntArray("OBJ1");
                            boolean isEnd = data.getBoolean("OBJ2");
                            notifyEventHistoryBattery(device, history, isEnd);
                            break;
                    }
                }
            } else if (code < 600) {
                // Unlike the other groups, this one also requires a device, because both key
                // methods receive it directly without a notifier's null check.
                if (keyCallback != null && device != null) {
                    switch (code) {
                        case 501:
                            // The string that keyStored returns goes to onMessage, which does
                            // nothing here unless a subclass overrides it.
                            onMessage(keyCallback.keyStored(device));
                            break;
                        case 502:
                            keyCallback.keyPaired(device, data.getString("OBJ1"));
                            break;
                    }
                }
            } else {
                // gpsCallback is checked here so that requestGpsLocation can call it directly;
                // device may still be null.
                if (gpsCallback != null) {
                    switch (code) {
                        case 601:
                            requestGpsLocation(device);
                            break;
                    }
                }
            }
        }

        /**
         * Message.what serves as the code, and getData returns an empty Bundle when none is
         * attached, so a bare message still dispatches, with a null device; no -1 check is made
         * here.
         */
        public void dispatchMessage(Message msg) {
            dispatchBundle(msg.what, msg.getData());
        }

        /**
         * checkCode rejects an intent without "CODE" before its extras are read, so by the time
         * dispatchBundle runs the extras hold at least that key.
         */
        public void dispatchIntent(Intent intent) {
            int code = intent.getIntExtra("CODE", -1);
            checkCode(code);
            dispatchBundle(code, intent.getExtras());
        }

        // Hook for subclasses; receives the value returned by KeyCallback.keyStored.
        protected void onMessage(String msg) {

        }

        /**
         * Non-static inner helper: each anonymous subclass captures the final arguments of its
         * notify method, and dispatchReverse calls accept once per listener.
         */
        private abstract class CallbackAction<Callback> {
            public abstract void accept(Callback callback);
        }

    }

}
