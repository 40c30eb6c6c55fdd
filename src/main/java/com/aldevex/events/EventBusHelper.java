package com.aldevex.events;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusBuilder;

public class EventBusHelper {
    private static EventBusHelper instance;
    private int handlerCount = 0;

    private EventBusHelper() {
        EventBusBuilder bus = EventBus.builder();
        bus.c(false);
        bus.b();
    }

    // Makes sure the bus has been configured once before handing out the default one.
    private static EventBus getBus() {
        if (instance == null) {
            instance = new EventBusHelper();
        }
        return EventBus.getDefault();
    }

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
        getBus().l(event);
    }

    public static void postSticky(Object event) {
        getBus().o(event);
    }

    public static void register(Object object) {
        getBus().q(object);
    }

    public static void registerCounted(Object object, boolean fromSubscriberList) {
        if (!getBus().j(object)) {
            register(object);
        }
        if (fromSubscriberList) {
            getInstance().handlerCount++;
            h.a.a.a("Push notification handler count: " + getInstance().handlerCount);
        }
    }

    public static void registerIfAbsent(Object object) {
        if (!getBus().j(object)) {
            getBus().s(object);
        }
    }

    public static void removeHandlerStickyEvents() {
        getBus().t(IdDistanceEvent.class);
        getBus().t(PendingRequestQueue.class);
        getBus().t(ErrorEvent.class);
    }

    public static boolean hasStickyEvent(Object event) {
        return getBus().u(event);
    }

    public static void unregister(Object object) {
        getBus().w(object);
    }

    public static void unregisterCounted(Object object, boolean fromSubscriberList) {
        unregister(object);
        if (fromSubscriberList) {
            getInstance().handlerCount--;
            h.a.a.a("Push notification handler count: " + getInstance().handlerCount);
        }
    }
}
