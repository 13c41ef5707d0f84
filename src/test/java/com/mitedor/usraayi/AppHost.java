package com.mitedor.usraayi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services in Robolectric as Android would: a bound service is created once and
 * its binder handed to bindService; a started intent goes to that live instance, or to a new
 * IntentService's onHandleIntent.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one live instance per bound class, and per started class that is not an IntentService,
     * so later intents reach the same object.
     */
    private final Map<Class<?>, Service> live = new HashMap<>();

    // The service that bindService with this action reaches
    <T extends Service> T bind(Class<T> serviceClass, String action)
    {
        final T service = Robolectric.buildService(serviceClass).create().get();
        // Recorded so that runStarted gives this class's started intents to this instance rather
        // than building a second one.
        live.put(serviceClass, service);
        final Intent intent = new Intent(action, null, app, serviceClass);
        // Registers this service's binder as the one bindService returns for this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                service.onBind(intent));
        return service;
    }

    // Runs the started intents, and those they start in turn, until none is left
    @SuppressWarnings("unchecked")
    void runStarted() throws Exception
    {
        // Idles first so that intents started by pending main-looper work are queued before the
        // loop reads them.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            final Class<? extends Service> serviceClass =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = live.get(serviceClass);
            if (service == null)
            {
                service = Robolectric.buildService(serviceClass, intent).create().get();
                // An IntentService is built afresh for each intent and never kept, so its state
                // does not carry over between intents.
                if (!(service instanceof IntentService))
                    live.put(serviceClass, service);
            }
            if (service instanceof IntentService)
            {
                // onHandleIntent is protected, so it is reached by reflection; getDeclaredMethod
                // finds it only if this class declares it itself.
                final Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            else
                service.onStartCommand(intent, 0, 1);
            // Idles after each intent so the broadcasts and intents it posted run before the next
            // intent is taken.
            idle();
        }
    }

    // Ends the bound services, so their receivers leave the shared LocalBroadcastManager
    void close()
    {
        for (final Service service : live.values())
            service.onDestroy();
        live.clear();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Idles the main looper until the condition holds, for work done on other threads
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // The condition gets ten seconds to hold before the test fails.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // The short sleep gives other threads time to progress between idles.
            Thread.sleep(10);
            idle();
        }
    }
}
