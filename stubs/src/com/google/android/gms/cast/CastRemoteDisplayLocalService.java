package com.google.android.gms.cast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.IBinder;
import android.view.Display;

/**
 * Stand-in for play-services-cast's CastRemoteDisplayLocalService (the real library can't be used
 * here). Its "receiver" is a virtual display of this machine: startService starts the service;
 * once created it hands itself to Callbacks.onServiceCreated (so the caller can pass its values),
 * then creates the display and calls onCreatePresentation(display). stopService calls
 * onDismissPresentation, releases the display and stops the service.
 */
public abstract class CastRemoteDisplayLocalService extends Service {

    /**
     * Unlike the library's callbacks, these report no session start or error.
     */
    public interface Callbacks {
        void onServiceCreated(CastRemoteDisplayLocalService service);
    }

    private static CastRemoteDisplayLocalService instance;
    private static Callbacks callbacks;
    private VirtualDisplay display;

    public static CastRemoteDisplayLocalService getInstance() {
        return instance;
    }

    /**
     * Unlike play-services-cast, this takes no application id, cast device or notification
     * settings.
     */
    public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass, Callbacks callbacks) {
        CastRemoteDisplayLocalService.callbacks = callbacks;
        context.startService(new Intent(context, serviceClass));
    }

    public static void stopService() {
        if (instance != null) {
            instance.release();
            instance.stopSelf();
        }
    }

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (callbacks != null) {
            callbacks.onServiceCreated(this);
            callbacks = null;
        }
        display = ((DisplayManager) getSystemService(DISPLAY_SERVICE)).createVirtualDisplay("Cast", 1280, 720,
                getResources().getDisplayMetrics().densityDpi, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        onCreatePresentation(display.getDisplay());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted by the system: a restart would come without the caller's values.
        return START_NOT_STICKY;
    }

    private void release() {
        if (display != null) {
            onDismissPresentation();
            display.release();
            display = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
