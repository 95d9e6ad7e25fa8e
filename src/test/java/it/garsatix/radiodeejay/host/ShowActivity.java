package it.garsatix.radiodeejay.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command: runs the app in Robolectric with the server stand-in, launches an activity
 * (FirstLevelActivity, or the one named first on the command line, with extras key=value, key:int=N,
 * key:bool=true or key:list=a,b,c (a list of strings) after it, and data:uri=URL for the intent's
 * data), lets the screen settle and prints the texts it shows.
 *
 * <pre>
 * mvn -q test-compile exec:java -Dexec.mainClass=it.garsatix.radiodeejay.host.ShowActivity \
 *     -Dexec.classpathScope=test -Dexec.args="it.garsatix.radiodeejay.activities.FirstLevelActivity fragment_id=PROGRAMMI"
 * </pre>
 */
public final class ShowActivity {
    /**
     * Carries the command-line arguments to the test, which JUnit starts with no parameters.
     */
    static final String ARGS_PROPERTY = "show.args";

    public static void main(String[] args) {
        // A newline separates the arguments, so none of them may contain one.
        System.setProperty(ARGS_PROPERTY, String.join("\n", args));
        // Runs only the show method of Show.
        Result result = new JUnitCore().run(Request.method(Show.class, "show"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The launch intent that the arguments describe
     */
    static Intent intent(String[] args) throws Exception {
        // With no arguments the property is "", which splits into one empty string, so
        // FirstLevelActivity is used.
        Class<?> activity = Class.forName(args.length > 0 && !args[0].isEmpty() ? args[0] : "it.garsatix.radiodeejay.activities.FirstLevelActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if (pair[0].endsWith(":int")) {
                // Drops the four characters of ":int"; selected_page:int=2 becomes the int extra
                // selected_page.
                intent.putExtra(pair[0].substring(0, pair[0].length() - 4), Integer.parseInt(pair[1]));
            } else if (pair[0].endsWith(":bool")) {
                intent.putExtra(pair[0].substring(0, pair[0].length() - 5), Boolean.parseBoolean(pair[1]));
            } else if (pair[0].endsWith(":list")) {
                intent.putExtra(pair[0].substring(0, pair[0].length() - 5), new ArrayList<>(Arrays.asList(pair[1].split(","))));
            } else if (pair[0].endsWith(":uri")) {
                // The key before ":uri" is not used; the value becomes the intent's data.
                intent.setData(Uri.parse(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        return intent;
    }

    /** Not a Surefire test (the name matches no include pattern); run only through main(). */
    @RunWith(AppTestRunner.class)
    public static class Show {
        @Rule
        public final AppHost host = new AppHost();

        @Test
        public void show() throws Exception {
            // Without the property, the default "" yields one empty argument.
            String[] args = System.getProperty(ARGS_PROPERTY, "").split("\n");
            Intent intent = intent(args);
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            // let the requests answer and the delayed work run (a section's interstitial ad stays 5 s)
            long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
            // The condition depends only on the time, so the wait lasts 10 s; the 11 s limit
            // leaves a second so it ends without a timeout.
            host.waitUntil("the screen to settle", Duration.ofSeconds(11), () -> System.nanoTime() > end);
            System.out.println("[" + cls.getSimpleName() + "]");
            for (String text : AppHost.visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println(text);
            }
            controller.pause().stop().destroy();
        }
    }
}
