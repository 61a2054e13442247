package via.rider;

import androidx.annotation.NonNull;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.work.Configuration;

import javax.inject.Inject;

import android.app.Application;

import dagger.hilt.android.HiltAndroidApp;

/**
 * The rider app's Application: reachable from anywhere through {@link #getInstance()}.
 */
@HiltAndroidApp(Application.class)
public class ViaRiderApplication extends Hilt_ViaRiderApplication implements Configuration.Provider {
    private static ViaRiderApplication instance;

    @Inject
    HiltWorkerFactory workerFactory;

    public static ViaRiderApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setWorkerFactory(workerFactory).build();
    }
}
