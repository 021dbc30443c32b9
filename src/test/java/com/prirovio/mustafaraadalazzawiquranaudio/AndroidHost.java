package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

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
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android system that Robolectric leaves out, for the tests and the start:
 * it runs the services that the app starts (bound ones are real, through
 * robolectric.bindRealServices) and tells the media player each track's length, as a device
 * knows it from the file.
 */
final class AndroidHost {
    private static final Map<ComponentName, Service> startedServices = new HashMap<>();
    private static final Map<ComponentName, Integer> lastStartIds = new HashMap<>();

    private AndroidHost() {
    }

    /** Runs the main looper and the started services until done holds, or fails after timeoutMillis. */
    static void runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(lengthOf(dataSource), 0));
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean delivered = deliverStartedServices();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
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
        runUntil(() -> true, 1000);
    }

    /** The running instance of a service class, bound or started, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        return (T) running(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass));
    }

    private static boolean deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            delivered = true;
            ComponentName component = intent.getComponent();
            Service service = running(component);
            if (service == null) {
                ServiceController<? extends Service> controller = ServiceController.of(newService(component), intent);
                service = controller.create().get();
                startedServices.put(component, service);
            }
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
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            if (stopId != 0 && stopId != lastStartIds.get(entry.getKey())) {
                return false;
            }
            entry.getValue().onDestroy();
            return true;
        });
        return delivered;
    }

    private static Service running(ComponentName component) {
        Service service = startedServices.get(component);
        if (service == null) {
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            Object bound = ReflectionHelpers.getField(Shadow.extract(instrumentation), "realBoundServices");
            Map<ComponentName, Object> records = ReflectionHelpers.getField(bound, "records");
            Object record = records.get(component);
            service = record != null ? ReflectionHelpers.getField(record, "service") : null;
        }
        return service;
    }

    private static Service newService(ComponentName component) {
        try {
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
            int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
            long size = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (long) (header[43] & 0xff) << 24;
            return (int) Math.min(Integer.MAX_VALUE, size * 1000 / byteRate);
        } catch (Exception e) {
            return 1000;
        }
    }
}
