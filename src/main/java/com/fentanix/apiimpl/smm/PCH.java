package com.fentanix.apiimpl.smm;

import com.fentanix.pch.Accumulator;
import com.fentanix.pch.AveragingMeter;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Listener;
import com.fentanix.pch.Meter;

/**
 * Entry point to the engine's performance counters. The counters form a tree under one root:
 * "Server" holds the server-wide counters by category (and child), "Object Stores" the counters
 * of each object store by group (and child), "RPC" those of each remote call. Counters are
 * created on first lookup. Callers record into counters only while {@link #isRunning} is set,
 * that is between {@link #startPchListener()} and {@link #stopPchListener()}.
 */
public final class PCH {

    /** Whether counters are being kept; callers test it before recording. */
    public static volatile boolean isRunning = false;

    /** Averaging interval, in seconds, of the meters that average over a short time. */
    public static final int shortAveragingMeterDefaultInterval = 60;

    private static final String APP_NAME = "Content Engine";
    private static final String APP_VERSION = "1";

    private static final Container root = new Container(APP_NAME);
    private static Listener listener;

    private PCH() {
    }

    /** Starts keeping and publishing the counters. */
    public static synchronized void startPchListener() {
        if (listener == null)
            listener = new Listener(APP_NAME, APP_VERSION, root);
        isRunning = true;
    }

    /** Stops keeping and publishing the counters. */
    public static synchronized void stopPchListener() {
        isRunning = false;
        if (listener != null) {
            listener.shutdown();
            listener = null;
        }
    }

    // ---- containers --------------------------------------------------------------------------

    private static Container server(String category) {
        return root.lookupContainer("Server").lookupContainer(category);
    }

    private static Container objectStore(String objectStoreName, String group) {
        return root.lookupContainer("Object Stores").lookupContainer(objectStoreName).lookupContainer(group);
    }

    private static Container rpc(String method) {
        return root.lookupContainer("RPC").lookupContainer(method);
    }

    public static Container lookupChildContainerByServer(String category, String child) {
        return server(category).lookupContainer(child);
    }

    public static Container lookupGroupContainerByObjectStore(String objectStoreName, String group) {
        return objectStore(objectStoreName, group);
    }

    public static Container lookupChildContainerByObjectStore(String objectStoreName, String group, String child) {
        return objectStore(objectStoreName, group).lookupContainer(child);
    }

    // ---- events ------------------------------------------------------------------------------

    public static Event lookupEventByContainer(Container container, String event) {
        return container.lookupEvent(event);
    }

    /** An event of a container that counts user operations. */
    public static Event lookupUserEventByContainer(Container container, String event) {
        return container.lookupEvent(event);
    }

    public static Event lookupEventByServer(String category, String event) {
        return server(category).lookupEvent(event);
    }

    public static Event lookupEventByServer(String category, String child, String event) {
        return server(category).lookupContainer(child).lookupEvent(event);
    }

    public static Event lookupEventByServerCategory(String category, String child, String event) {
        return server(category).lookupContainer(child).lookupEvent(event);
    }

    public static Event lookupEventByObjectStore(String objectStoreName, String group, String event) {
        return objectStore(objectStoreName, group).lookupEvent(event);
    }

    public static Event lookupEventByRPCMethod(String method, String event) {
        return rpc(method).lookupEvent(event);
    }

    /** Records one occurrence of the object store's event. */
    public static void updateEventByObjectStore(String objectStoreName, String group, String event) {
        lookupEventByObjectStore(objectStoreName, group, event).recordEvent();
    }

    /** Records one occurrence of the server's event. */
    public static void updateEventByServer(String category, String event) {
        lookupEventByServer(category, event).recordEvent();
    }

    // ---- meters ------------------------------------------------------------------------------

    public static Meter lookupMeterByServer(String category, String meter) {
        return server(category).lookupMeter(meter);
    }

    public static Meter lookupMeterByServer(String category, String child, String meter) {
        return server(category).lookupContainer(child).lookupMeter(meter);
    }

    public static Meter lookupMeterByServerCategory(String category, String child, String meter) {
        return server(category).lookupContainer(child).lookupMeter(meter);
    }

    public static Meter lookupMeterByObjectStore(String objectStoreName, String group, String meter) {
        return objectStore(objectStoreName, group).lookupMeter(meter);
    }

    public static Meter lookupMeterByObjectStore(String objectStoreName, String group, String child, String meter) {
        return objectStore(objectStoreName, group).lookupContainer(child).lookupMeter(meter);
    }

    public static Meter lookupMeterByRPCMethod(String method, String meter) {
        return rpc(method).lookupMeter(meter);
    }

    /**
     * @param intervalSeconds the averaging interval; 0 or less for the default
     */
    public static AveragingMeter lookupAveragingMeterByContainer(Container container, String meter,
            AveragingMeter.MeterType type, long intervalSeconds) {
        return container.lookupAveragingMeter(meter, type, (int) intervalSeconds);
    }

    public static AveragingMeter lookupAveragingMeterByServer(String category, String meter,
            AveragingMeter.MeterType type, long intervalSeconds) {
        return lookupAveragingMeterByContainer(server(category), meter, type, intervalSeconds);
    }

    public static AveragingMeter lookupAveragingMeterByServer(String category, String child, String meter,
            AveragingMeter.MeterType type, long intervalSeconds) {
        return lookupAveragingMeterByContainer(lookupChildContainerByServer(category, child), meter, type,
            intervalSeconds);
    }

    public static AveragingMeter lookupAveragingMeterByObjectStore(String objectStoreName, String group, String child,
            String meter, AveragingMeter.MeterType type, long intervalSeconds) {
        return lookupAveragingMeterByContainer(lookupChildContainerByObjectStore(objectStoreName, group, child), meter,
            type, intervalSeconds);
    }

    // ---- durations and accumulators ----------------------------------------------------------

    public static Duration lookupDurationByEvent(Event event, String duration) {
        return event.lookupDuration(duration);
    }

    public static Duration lookupDurationByServer(String category, String event, String duration) {
        return lookupEventByServer(category, event).lookupDuration(duration);
    }

    public static Duration lookupDurationByServerCategory(String category, String child, String event, String duration) {
        return lookupEventByServerCategory(category, child, event).lookupDuration(duration);
    }

    /**
     * A duration of an event kept at the category (group) level, with one sub-event per child.
     */
    public static Duration lookupDurationByServerCategoryWithGroupEvent(String category, String child, String event,
            String duration) {
        return server(category).lookupEvent(event).lookupEvent(child).lookupDuration(duration);
    }

    public static Duration lookupDurationByObjectStore(String objectStoreName, String group, String event,
            String duration) {
        return lookupEventByObjectStore(objectStoreName, group, event).lookupDuration(duration);
    }

    public static Duration lookupDurationByRPCMethod(String method, String event, String duration) {
        return lookupEventByRPCMethod(method, event).lookupDuration(duration);
    }

    public static Accumulator lookupAccumulatorByObjectStore(String objectStoreName, String group, String event,
            String accumulator) {
        return lookupEventByObjectStore(objectStoreName, group, event).lookupAccumulator(accumulator);
    }

    /**
     * The duration of a batch together with the number of items the batch handled.
     */
    public static class CombinedBatchCounter {

        private final Duration duration;
        private final Accumulator items;

        CombinedBatchCounter(Event event) {
            this.duration = event.lookupDuration("Duration");
            this.items = event.lookupAccumulator("Items");
        }
    }

    /** Starts timing a batch of the server's event. */
    public static CombinedBatchCounter startCombinedBatchDurationByServer(String category, String event) {
        CombinedBatchCounter c = new CombinedBatchCounter(lookupEventByServer(category, event));
        c.duration.start();
        return c;
    }

    /** Ends timing the batch and records the number of items it handled. */
    public static void stopCombinedBatchDuration(CombinedBatchCounter counter, int itemCount) {
        if (counter == null)
            return;
        counter.duration.stop();
        counter.items.recordValue(itemCount);
    }
}
