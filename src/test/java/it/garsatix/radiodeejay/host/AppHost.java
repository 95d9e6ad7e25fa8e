package it.garsatix.radiodeejay.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.garsatix.radiodeejay.db.OrmHelper;
import it.garsatix.radiodeejay.utils.RemoteConfigManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * Plays the part of the device for the app under Robolectric, for the start command and the tests:
 * the server stand-in (once per JVM, every base URL pointed at it), the services the app binds or
 * starts (Robolectric creates none), media info for every data source, and a wait on the main looper.
 */
public class AppHost extends ExternalResource {

    /**
     * One server for the whole JVM, shared by the runner and every test, and never stopped here.
     */
    private static StubServer server;

    /**
     * Service controllers by class name, one set per test, since each test gets its own rule.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * The server stand-in's base URL
     */
    public static synchronized String serverUrl() throws Exception {
        // Synchronized because the runner's constructor and the tests both call it, and the server
        // may start only once.
        if (server == null) {
            server = StubServer.start(0);
        }
        return server.baseUrl();
    }

    @Override
    protected void before() throws Throwable {
        resetParse();
        Application app = RuntimeEnvironment.getApplication();
        // Unbinding then does not call the app's onServiceDisconnected; a device calls it only
        // when the service dies.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // no Play services here: binding to their advertising id service fails, as on such a device
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Every data source lasts 60000 ms and prepares in 10 ms; the player tests use that
        // duration to tell that an item has been prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // normal permissions, which a device grants at install
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // each test is a new start of the app: the database helper, kept for good with the
        // Application it was first given, is made anew with this test's one
        Field ormHelper = OrmHelper.class.getDeclaredField("instance");
        ormHelper.setAccessible(true);
        // Clearing the static instance makes the next lookup build a helper with this test's
        // Application.
        ormHelper.set(null, null);
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        // With no services declared, the list is null and the loop runs zero times.
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            Intent intent = new Intent(app, Class.forName(info.name));
            // Each declared service is created once and its binder registered, so a bindService
            // call from the app reaches that same instance; a null binder leaves the intent
            // unbound.
            IBinder binder = service(info.name).get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
        }
    }

    private ServiceController<? extends Service> service(String name) throws Exception {
        // One controller per class, so a start and a bind reach the same service object.
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
            // Only onCreate runs here; onStartCommand runs from runStartedServices.
            controller = Robolectric.buildService(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).create();
            services.put(name, controller);
        }
        return controller;
    }

    /**
     * Runs onStartCommand for each service that the app started since the last call
     */
    public void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each started intent is taken off the queue once, so a second call runs only the newer
        // ones.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // An intent without a component names no class to start, so it is skipped.
            if (component != null) {
                service(component.getClassName()).withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /**
     * Runs the main looper and the started services until the condition holds; the looper's clock
     * moves on with the wall clock, so delayed work runs too
     */
    public void waitUntil(String what, Duration timeout, BooleanSupplier condition) throws Exception {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            // Moves the looper's clock 100 ms, running whatever falls due, so posted delays elapse
            // without a real wait.
            main.idleFor(Duration.ofMillis(100));
            runStartedServices();
            // Checked before the deadline, so a condition that holds on the last round still
            // passes.
            if (condition.getAsBoolean()) {
                return;
            }
            long left = (deadline - System.nanoTime()) / 1_000_000;
            if (left <= 0) {
                throw new AssertionError("timed out after " + timeout + " waiting for " + what);
            }
            // Waits in real time, at most 100 ms, for messages posted from other threads, such as
            // network answers.
            main.poll(Math.min(left, 100));
        }
    }

    /**
     * The texts of the visible TextViews, in the order of the view tree
     */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are left out, and the others are trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    @Override
    protected void after() {
        // the app's start-up fetch of the remote config (which starts Parse) answers within this
        // test, not in the next one
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        long deadline = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        // Bounded at 5 s, so a config that never answers does not hold the test forever.
        while (RemoteConfigManager.checkIfLastSavedIsToRemove(app) && System.nanoTime() < deadline) {
            main.idle();
            main.poll(50);
        }
        try {
            for (ServiceController<? extends Service> controller : services.values()) {
                controller.destroy();
            }
        } finally {
            services.clear();
            resetParse();
        }
    }

    /**
     * The app starts Parse once per run of the app: the next test's run starts it again (its queue
     * of saves is left out: it cannot close without the network watcher of a device). Also done
     * before a test, for a start that a test's late answer made after its end.
     */
    private static void resetParse() {
        try {
            Class<?> parse = Class.forName("com.parse.Parse");
            Field queue = parse.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method destroy = parse.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            // A renamed Parse member fails every test here rather than leaving Parse started.
            throw new IllegalStateException(e);
        }
    }
}
