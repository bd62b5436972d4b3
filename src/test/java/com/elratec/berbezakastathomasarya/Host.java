package com.elratec.berbezakastathomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: it starts the services the app asked for, one instance of
 * each class as Android keeps them, runs their workers and delivers local broadcasts.
 */
final class Host
{
    private static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private static int startId;

    private Host() {}

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the statics that outlive a test: services, broadcast receivers, registries. */
    static void reset() throws Exception
    {
        running.clear();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
        registry.setAccessible(true);
        registry.set(null, null);
        Audioplayer_1602638216_1dee30d093_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1595741811_36eb197add_PlaylistManager.setLoadedPlaylist(null);
        // an AsyncTask runs where it is executed; its result still goes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Hands the next intent the app started to its service, without waiting for the service. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Class<T> type)
    {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        if (controller == null)
        {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Hands the next intent to its service and waits until every worker and the main looper idle. */
    static <T extends Service> T run(Class<T> type)
    {
        T service = start(type);
        idle();
        return service;
    }

    static void idle()
    {
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper != Looper.getMainLooper())
            {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on threads of the app's own. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** Collects the local broadcasts of the given actions. */
    static List<Intent> listen(String... actions)
    {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents)
    {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents)
        {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }
}
