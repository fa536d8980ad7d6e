package com.mobile.bizo.content;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class ContentJobs {
    /** Opens the pending job's window and runs the service it starts, as a device would, until the job ends. */
    public static void run(Class<? extends Service> serviceClass) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        awaitStop(Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get());
    }

    /** Runs the main looper until the service has stopped itself. */
    public static void awaitStop(Service service) throws Exception {
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("job finished", shadowOf(service).isStoppedBySelf());
    }
}
