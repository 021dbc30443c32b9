/*
 * Drives a Robolectric test until a condition holds. runUntil idles the main looper, then hands
 * each pending start intent to a service it creates or to the one already bound, and repeats.
 * Started services and their last start ids live in static maps, which are reset whenever
 * RuntimeEnvironment hands out a new Application, so no instance carries over between tests.
 * Intents that Robolectric records for bindService are recognised and skipped. A service that
 * stops itself with its latest start id is destroyed, and every media player data source gets its
 * length from the WAV header.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android system that Robolectric leaves out, for the tests and the start:
 * it runs the services that the app starts (bound ones are real, through
 * robolectric.bindRealServices) and tells the media player each track's length, as a device
 * knows it from the file.
 */
final class AndroidHost {
    /**
     * Holds, by component, the services this class created for start intents. A bound service
     * stays out of this map and is found through Robolectric's bound records instead.
     */
    private static final Map<ComponentName, Service> startedServices = new HashMap<>();
    /**
     * The last start id given to each started component, counting from 1. A call to stopSelf(id)
     * ends the service only when id equals this value.
     */
    private static final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    // per bound service, the connections whose binding intent was skipped
    private static final Map<Object, Set<ServiceConnection>> skippedBinds = new WeakHashMap<>();
    // the application whose services the maps hold; each test has a new one
    private static Application application;

    private AndroidHost() {
    }

    /** Runs the main looper and the started services until done holds, or fails after timeoutMillis. */
    static void runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Installed on each call so that every player prepared meanwhile gets its duration from
        // lengthOf, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(lengthOf(dataSource), 0));
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean delivered = deliverStartedServices();
            // The condition is checked only after a full pass, so work that the looper and the
            // services can finish at once is always done first.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            // The loop sleeps only when no intent came, which gives download and server threads
            // time to run. After a delivered intent it goes round at once, since handling that
            // intent may queue more.
            if (!delivered) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs what is pending now: the main looper and the started services. */
    static void settle() {
        // Since done is already true, the first check returns after one pass and the timeout never
        // fires.
        runUntil(() -> true, 1000);
    }

    /** The app's local broadcasts of these actions (category DEFAULT) from now on, as a receiver gets them. */
    static List<Intent> recordBroadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries category DEFAULT matches only a filter that lists it, so without
        // this line those broadcasts would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> received = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The running instance of a service class, bound or started, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        return (T) running(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass));
    }

    private static boolean deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test gets a new Application. Clearing the maps keeps a service object from an
        // earlier test from taking this test's intents.
        if (app != application) {
            application = app;
            startedServices.clear();
            lastStartIds.clear();
        }
        boolean delivered = false;
        while (true) {
            // idled before each intent, so that a bind made meanwhile has reached its service
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            delivered = true;
            ComponentName component = intent.getComponent();
            // A bind intent still counts as delivered, but it gets no onStartCommand.
            if (isBindIntent(intent)) {
                continue;
            }
            Service service = running(component);
            // A start for a bound service goes to the bound instance. That instance is not added
            // to startedServices, so it is never destroyed here.
            if (service == null) {
                ServiceController<? extends Service> controller = ServiceController.of(newService(component), intent);
                service = controller.create().get();
                startedServices.put(component, service);
            }
            // Ids count per component from 1: the first start gets 1, the next gets 2. The count
            // keeps going for that component, even across new instances, until the maps are reset.
            int startId = lastStartIds.getOrDefault(component, 0) + 1;
            lastStartIds.put(component, startId);
            service.onStartCommand(intent, 0, startId);
        }
        // A service that stopped itself with its last start id, or with no id, is destroyed, as
        // Android does; the next start creates a new one.
        startedServices.entrySet().removeIf(entry -> {
            ShadowService shadow = Shadow.extract(entry.getValue());
            if (!shadow.isStoppedBySelf()) {
                return false;
            }
            int stopId = shadow.getStopSelfId();
            // The shadow's flags are reset by reflection so that each stopSelf call is handled
            // once and a later call is seen afresh.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            // With ids 1 and 2 delivered, stopSelf(1) leaves the service running, while
            // stopSelf(2) or stopSelf() destroys it.
            if (stopId != 0 && stopId != lastStartIds.get(entry.getKey())) {
                return false;
            }
            // Only onDestroy is called here. Removing the entry is what makes the next start
            // create a fresh instance through newService.
            entry.getValue().onDestroy();
            return true;
        });
        return delivered;
    }

    /**
     * True for an intent that Robolectric lists among the started services only because the app
     * bound it: it matches the bound service's binding intent, and one more connection is bound to
     * the service than such intents were skipped.
     */
    private static boolean isBindIntent(Intent intent) {
        Object record = boundRecord(intent.getComponent());
        if (record == null) {
            return false;
        }
        Set<ServiceConnection> connections = ReflectionHelpers.getField(record, "connections");
        Map<Intent.FilterComparison, Object> binders = ReflectionHelpers.getField(record, "binders");
        Set<ServiceConnection> skipped = skippedBinds.computeIfAbsent(record, key -> new HashSet<>());
        // Connections that have since unbound are dropped, so a later bind by the same connection
        // is counted again.
        skipped.retainAll(connections);
        // FilterComparison compares the intent the way filterEquals does, ignoring extras.
        if (!binders.containsKey(new Intent.FilterComparison(intent))) {
            return false;
        }
        // Each bound connection accounts for one skipped intent. With two connections and one
        // already skipped, the next matching intent is skipped too, and a third one is treated as
        // a real start.
        for (ServiceConnection connection : connections) {
            if (skipped.add(connection)) {
                return true;
            }
        }
        return false;
    }

    private static Service running(ComponentName component) {
        Service service = startedServices.get(component);
        if (service == null) {
            Object record = boundRecord(component);
            service = record != null ? ReflectionHelpers.getField(record, "service") : null;
        }
        return service;
    }

    private static Object boundRecord(ComponentName component) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Robolectric's record of real bound services, read by field name from the instrumentation
        // shadow. Its records map holds each component's binding state.
        Object bound = ReflectionHelpers.getField(Shadow.extract(instrumentation), "realBoundServices");
        Map<ComponentName, Object> records = ReflectionHelpers.getField(bound, "records");
        return records.get(component);
    }

    private static Service newService(ComponentName component) {
        try {
            // The service class needs a no-argument constructor; any reflective failure fails the
            // test as an AssertionError.
            return (Service) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The length in milliseconds of a WAV file or URL, as a device reads it from the header. */
    private static int lengthOf(Object dataSource) {
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        try (InputStream in = source.startsWith("http") ? new URL(source).openStream() : new FileInputStream(new File(source))) {
            DataInputStream data = new DataInputStream(in);
            byte[] header = new byte[44];
            data.readFully(header);
            // These are little-endian fields of the 44-byte header: the byte rate sits at offset
            // 28 and the data size at offset 40.
            int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
            // The top byte is widened to long first, so a size of 2^31 bytes or more stays
            // positive.
            long size = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (long) (header[43] & 0xff) << 24;
            // 176400 data bytes at a byte rate of 88200 give 176400 × 1000 / 88200 = 2000 ms. The
            // product is computed in long, and the result is capped to fit an int.
            return (int) Math.min(Integer.MAX_VALUE, size * 1000 / byteRate);
        } catch (Exception e) {
            // A short or unreadable source, or a byte rate of 0 (which makes the division throw),
            // yields 1000 ms.
            return 1000;
        }
    }
}
