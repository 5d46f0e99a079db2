/*
 * Helpers shared by the test classes. Robolectric only queues the services the app starts, so
 * runNext and run create them and drain their loopers. idle and await push main-looper work, such
 * as local broadcasts. record registers a receiver that keeps the matching intents.
 */
package com.ixdevo.naira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives Robolectric as Android would: runs the services the app starts and delivers broadcasts.
 */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the next service the app asked for, lets an IntentService finish it, then delivers. */
    static <T extends Service> ServiceController<T> runNext(Class<T> service) {
        // Takes the oldest queued start request and fails if it targets another class, so tests
        // pin the order in which services run.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return run(service, intent);
    }

    static <T extends Service> ServiceController<T> run(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        if (controller.get() instanceof IntentService) {
            // An IntentService works on its own looper, kept in the field mServiceLooper; idling
            // it runs onHandleIntent here, before the main looper delivers what it sent.
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        }
        idle();
        return controller;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each round so
        // that results posted from worker threads arrive.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Collects the local broadcasts with these actions, in order. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
