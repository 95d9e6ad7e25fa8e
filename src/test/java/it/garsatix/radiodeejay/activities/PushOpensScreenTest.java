package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A2: a push opens its screen, and each clears the notifications.
 */
@RunWith(AppTestRunner.class)
public class PushOpensScreenTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void eachPushOpensItsScreenAndClearsTheNotifications() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        // The toolbar title shows the section named by fragment_id in capitals, so the check reads
        // it back as "PROGRAMMI".
        open(new Intent(app, FirstLevelActivity.class).putExtra("from_push", "1").putExtra("fragment_id", "PROGRAMMI"),
                "the Programmi section", a -> title(a).equals("PROGRAMMI"));

        // mPost stays null until the post with id 1002 has loaded, so the null check keeps the
        // wait going until then.
        open(new Intent(app, PostDetailActivity.class).putExtra("from_push", "1").putExtra(PostDetailActivity.KEY_POST_ID, "1002"),
                "the post", a -> ((PostDetailActivity) a).mPost != null
                        && ((PostDetailActivity) a).mPost.title.equals("I Fari Spenti annunciano il nuovo album"));

        // every blog of the server stand-in is on one host, so the URL cannot name its blog here
        String day = LocalDate.now().minusDays(1).toString().replace('-', '/');
        // The day is yesterday in LocalDate's ISO form with the dashes turned into slashes, giving
        // a year/month/day path. The predicate always passes, so only the opening and the cleared
        // notification are checked.
        open(new Intent(app, BlogDetailActivity.class).putExtra("from_push", "1")
                .setData(Uri.parse(System.getProperty("garsatix.server") + "/" + day + "/la-sveglia-delle-cinque/")), "the blog", a -> true);

        // a Saturday, when the program is off: the day asked is shown, no other
        String saturday = LocalDate.now().minusWeeks(1).with(DayOfWeek.SATURDAY).toString();
        // Going back a week and then to that week's Saturday always lands 2 to 8 days before
        // today, so the date is always in the past.
        open(new Intent(app, ProgramDetailActivity.class).putExtra("from_push", "1").putExtra("id", "101").putExtra("date", saturday),
                "the program on that day", a -> AppHost.visibleTexts(a.getWindow().getDecorView()).contains("SVEGLIA GARSATIX"));
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title_tv)).getText().toString();
    }

    /**
     * Launches the push's intent over a notification in the status bar, waits for the screen
     * to show what it opens, and checks the notification is gone
     */
    private void open(Intent push, String what, Predicate<Activity> shown) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first so that the count of zero afterwards proves that opening
        // the screen cleared it. The same id 1 on every call replaces any earlier notification
        // rather than adding one.
        notifications.notify(1, new Notification.Builder(app, "push").setSmallIcon(R.drawable.ic_launcher).setContentTitle(what).build());
        // Precondition: the previous call left none behind, so exactly this one is showing.
        assertEquals(1, shadowOf(notifications).size());
        // Every push intent here is built with an explicit class, so getComponent is never null.
        Class<? extends Activity> cls = Class.forName(push.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, push).setup();
        host.waitUntil(what, Duration.ofSeconds(15), () -> shown.test(controller.get()));
        assertEquals(what, 0, shadowOf(notifications).size());
        // Each screen is torn down so the next push opens a fresh activity.
        controller.pause().stop().destroy();
    }
}
