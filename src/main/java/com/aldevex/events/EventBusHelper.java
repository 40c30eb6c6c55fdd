/*
 * Wraps the process-wide default EventBus behind static calls. The first use of any method builds
 * the helper, which sets up and installs the default bus before EventBus.getDefault() is read. The
 * helper also counts handlers that come from a subscriber list.
 */
package com.aldevex.events;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusBuilder;
import timber.log.Timber;

public class EventBusHelper {
    private static EventBusHelper instance;
    /**
     * Changed only by registerCounted and unregisterCounted when fromSubscriberList is true.
     */
    private int handlerCount = 0;

    private EventBusHelper() {
        EventBusBuilder bus = EventBus.builder();
        // Turns off the bus log messages for events posted with no subscriber.
        bus.logNoSubscriberMessages(false);
        // With greenrobot EventBus this fails if a default bus already exists, so the helper must
        // be created before any direct EventBus.getDefault() call.
        bus.installDefaultEventBus();
    }

    // Makes sure the bus has been configured once before handing out the default one.
    private static EventBus getBus() {
        if (instance == null) {
            instance = new EventBusHelper();
        }
        return EventBus.getDefault();
    }

    /**
     * Same lazy setup as getBus, but it returns the helper so callers can reach handlerCount.
     */
    private static EventBusHelper getInstance() {
        if (instance == null) {
            instance = new EventBusHelper();
        }
        return instance;
    }

    public static boolean hasHandlers() {
        return getInstance().handlerCount > 0;
    }

    public static boolean hasSubscriberFor(Class<?> eventClass) {
        return getBus().hasSubscriberForEvent(eventClass);
    }

    public static void postEvent(Object event) {
        getBus().post(event);
    }

    public static void postSticky(Object event) {
        getBus().postSticky(event);
    }

    public static void register(Object object) {
        getBus().register(object);
    }

    /**
     * Registers the object at most once, but when fromSubscriberList is true it increments the
     * count on every call. Two counted calls for the same object give a count of 2 with one bus
     * registration.
     */
    public static void registerCounted(Object object, boolean fromSubscriberList) {
        if (!getBus().isRegistered(object)) {
            register(object);
        }
        if (fromSubscriberList) {
            getInstance().handlerCount++;
            Timber.d("Push notification handler count: " + getInstance().handlerCount);
        }
    }

    /**
     * registerSticky delivers any sticky events already posted for the subscriber's event types as
     * soon as it is registered.
     */
    public static void registerIfAbsent(Object object) {
        if (!getBus().isRegistered(object)) {
            getBus().registerSticky(object);
        }
    }

    /**
     * Clears the last sticky event of each of these three classes, so later sticky registrations
     * do not get them.
     */
    public static void removeHandlerStickyEvents() {
        getBus().removeStickyEvent(IdDistanceEvent.class);
        getBus().removeStickyEvent(PendingRequestQueue.class);
        getBus().removeStickyEvent(ErrorEvent.class);
    }

    public static boolean hasStickyEvent(Object event) {
        return getBus().removeStickyEvent(event);
    }

    public static void unregister(Object object) {
        getBus().unregister(object);
    }

    /**
     * Decrements the count even if the object was not registered, so counted registers and
     * unregisters must be paired to keep the count meaningful.
     */
    public static void unregisterCounted(Object object, boolean fromSubscriberList) {
        unregister(object);
        if (fromSubscriberList) {
            getInstance().handlerCount--;
            Timber.d("Push notification handler count: " + getInstance().handlerCount);
        }
    }
}
