/*
 * Starts the app's libraries when the process starts and keeps the Application reachable through a
 * static field. onCreate sets that field before anything else, because code run during start-up
 * calls getInstance(): initMParticle reads the base URL through AppContainer, which looks this
 * object up. Then the Lokalise-wrapped context is made, the analytics, crash and chat libraries
 * are started, and the periodic Flexity Reader config refresh is scheduled. WorkManager builds
 * workers with the Hilt factory injected here, and AppLifecycle tracks started activities to tell
 * foreground state and register them on the default event bus.
 */
package via.rider;

import androidx.annotation.NonNull;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.work.Configuration;

import javax.inject.Inject;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.leanplum.Leanplum;
import com.lokalise.sdk.LokaliseContextWrapper;
import com.mparticle.MParticle;
import com.mparticle.MParticleOptions;
import com.mparticle.networking.DomainMapping;
import com.mparticle.networking.NetworkOptions;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import dagger.hilt.EntryPoints;
import dagger.hilt.android.HiltAndroidApp;
import io.sentry.android.core.SentryAndroid;
import io.smooch.core.InitializationStatus;
import io.smooch.core.Settings;
import io.smooch.core.Smooch;
import via.rider.account.data_manager.AccountDataManager;
import via.rider.analytics.AnalyticsManager;
import via.rider.eventbus.event.SmoochChatInitializedEvent;
import via.rider.features.flexity_reader.RefreshFlexityReaderConfigWorker;
import via.rider.features.service_area.module.ServiceAreaComponent;
import via.rider.infra.exception.ExceptionHandlerWrapper;
import via.rider.infra.logging.ViaLogger;
import via.rider.repository.CredentialsRepository;

/**
 * The rider app's Application: reachable from anywhere through {@link #getInstance()}.
 */
@HiltAndroidApp(Application.class)
public class ViaRiderApplication extends Hilt_ViaRiderApplication implements Configuration.Provider {
    private static final ViaLogger logger = ViaLogger.getLogger(ViaRiderApplication.class);
    // Not a valid "AIza…" key: Firebase then fails its calls at once instead of reaching Google.
    private static final String OFFLINE_FIREBASE_API_KEY = "offline-firebase-api-key";

    // Strings are resolved through the Lokalise wrapper (its stand-in serves the app's own strings).
    private static final boolean LOKALISE_ENABLED = true;

    /**
     * Null until onCreate runs, and never cleared afterwards.
     */
    private static ViaRiderApplication instance;

    /**
     * Filled in by the Hilt base class during super.onCreate(); null before that.
     */
    @Inject
    HiltWorkerFactory workerFactory;

    /**
     * One per Application, so every caller of getAppLifecycle shares the same list of started
     * activities.
     */
    private final AppLifecycle appLifecycle = new AppLifecycle();
    /**
     * Null until onCreate has run, so getLocalizedContext and getLokaliseResources rely on
     * onCreate having happened.
     */
    private Context localizedContext;

    public static ViaRiderApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate() so anything run during injection or initialisation that
        // calls getInstance() already gets this object.
        instance = this;
        super.onCreate();
        // Every later lookup through getLocalizedContext or getLokaliseResources uses this single
        // wrapper.
        localizedContext = LokaliseContextWrapper.wrap(this);
        initFirebase();
        initSentry();
        // Needs instance already set: it reads the base URL from AppContainer, which finds this
        // Application through getInstance().
        initMParticle();
        Leanplum.setApplicationContext(this);
        AnalyticsManager.getInstance(this);
        // Returns early when no chat key is stored yet; onInternetConnected calls it again while
        // the chat is not initialised.
        initSmoochChat();
        // Runs after super.onCreate(), so the worker factory that WorkManager's configuration
        // hands out is already injected.
        RefreshFlexityReaderConfigWorker.Companion.schedulePeriodicRefresh();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Lets WorkManager create workers through Hilt's factory, which can inject their
        // dependencies.
        return new Configuration.Builder().setWorkerFactory(workerFactory).build();
    }

    public Context getContext() {
        return this;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public Resources getAppResources() {
        return getResources();
    }

    /**
     * The context strings are resolved through: the Lokalise wrapper around the app.
     */
    public Context getLocalizedContext() {
        return localizedContext;
    }

    public Resources getLokaliseResources() {
        // Resources from the Lokalise wrapper, unlike getAppResources(), which gives the
        // Application's own.
        return localizedContext.getResources();
    }

    public boolean isLokaliseEnabled() {
        // A compile-time constant, so this always returns true.
        return LOKALISE_ENABLED;
    }

    public EventBus getEventBus() {
        // The process-wide default bus; AppLifecycle registers activities on the same one.
        return EventBus.getDefault();
    }

    public AppLifecycle getAppLifecycle() {
        return appLifecycle;
    }

    public ExceptionHandlerWrapper getExceptionLogger() {
        return ExceptionHandlerWrapper.getInstance();
    }

    public AnalyticsManager getAnalyticsTracker() {
        return AnalyticsManager.getInstance(this);
    }

    public AccountDataManager getAccountCache() {
        // Gives the AccountManager tied to the current set of repositories.
        return AccountDataManager.getInstance();
    }

    public ServiceAreaComponent getServiceAreaComponent() {
        // Looked up from the Hilt singleton graph at each call rather than stored.
        return EntryPoints.get(this, ServiceAreaComponent.class);
    }

    /**
     * Starts the support chat with the rider's chat key; nothing happens while there is none.
     */
    public void initSmoochChat() {
        // Read fresh at each call, so a key stored after start-up is picked up on the next call.
        String key = new CredentialsRepository(this).getSunshineChatAccountKey();
        // Covers both a null and an empty key.
        if (TextUtils.isEmpty(key)) {
            logger.debug("Chat: no account key, Smooch not initialized");
            return;
        }
        // The callback runs once initialisation ends; the event is posted only on success, so
        // subscribers never hear of a failed start.
        Smooch.init(this, new Settings(key), response -> {
            logger.info("Chat: Smooch init " + response.getData());
            if (response.getData() == InitializationStatus.SUCCESS) {
                getEventBus().post(new SmoochChatInitializedEvent());
            }
        });
    }

    /**
     * Back online: what failed for want of a connection is started again.
     */
    public void onInternetConnected() {
        // Skips an already initialised chat so it is not started twice; without a key
        // initSmoochChat still returns early.
        if (Smooch.getInitializationStatus() != InitializationStatus.SUCCESS) {
            initSmoochChat();
        }
    }

    private void initFirebase() {
        // Initialising a second default Firebase app throws, so an existing one is kept as it is.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            return;
        }
        // The project id is the package name with dots turned into hyphens, e.g. a.b.c becomes
        // a-b-c.
        FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1")
                .setProjectId(getPackageName().replace('.', '-'))
                .setApiKey(OFFLINE_FIREBASE_API_KEY)
                .setGcmSenderId("1")
                .build());
        // Stops Firebase Messaging from generating a token on its own.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }

    private void initSentry() {
        // An empty DSN keeps Sentry disabled: captured exceptions go nowhere.
        SentryAndroid.init(this, options -> options.setDsn(""));
    }

    private void initMParticle() {
        // Started once per process; a later call goes straight to the opt-out below.
        if (MParticle.getInstance() == null) {
            // Every mParticle endpoint is mapped to the app's own backend host.
            String host = Uri.parse(AppContainer.getInstance().getBaseUrl()).getAuthority();
            // The authority is host plus any port, without scheme or path, and serves config,
            // events, identity and audience traffic alike.
            MParticle.start(MParticleOptions.builder(this)
                    .credentials("offline-key", "offline-secret")
                    .environment(MParticle.Environment.Production)
                    .networkOptions(NetworkOptions.builder()
                            .addDomainMapping(DomainMapping.configMapping(host).build())
                            .addDomainMapping(DomainMapping.eventsMapping(host).build())
                            .addDomainMapping(DomainMapping.identityMapping(host).build())
                            .addDomainMapping(DomainMapping.audienceMapping(host).build())
                            .build())
                    .build());
        }
        // Read again because start may leave no instance; the null check then skips the opt-out.
        MParticle mParticle = MParticle.getInstance();
        if (mParticle != null) {
            // Opted out on every call, also when mParticle was already running, so it records
            // nothing.
            mParticle.setOptOut(true);
        }
    }

    /**
     * The app's started activities: the app is in the foreground while one is registered, and a
     * registered activity receives the event bus's events.
     */
    public static class AppLifecycle {
        /**
         * Kept in registration order; the last entry counts as the current activity.
         */
        private final List<Activity> startedActivities = new ArrayList<>();

        public void register(Activity activity) {
            // A repeated register is ignored, which also spares EventBus a second registration of
            // the same subscriber, which it rejects with an exception.
            if (!startedActivities.contains(activity)) {
                startedActivities.add(activity);
                EventBus.getDefault().register(activity);
            }
        }

        public void unregister(Activity activity) {
            // Unregisters from the bus only if the activity was listed, so an unmatched unregister
            // does nothing.
            if (startedActivities.remove(activity)) {
                EventBus.getDefault().unregister(activity);
            }
        }

        public boolean isInForeground() {
            return !startedActivities.isEmpty();
        }

        public Activity getCurrentActivity() {
            // The most recently registered activity still listed, or null when none is.
            return startedActivities.isEmpty() ? null : startedActivities.get(startedActivities.size() - 1);
        }
    }
}
