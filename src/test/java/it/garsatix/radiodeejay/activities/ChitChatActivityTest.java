/*
 * Tests the chat flows end to end under Robolectric: the consent form, sending text, camera and
 * gallery photos, recording voice messages in RecorderActivity, and listing the device's own
 * messages. Sent messages are checked on the chat server reached through the garsatix.server
 * system property, queried by the app's deviceId. The device's camera and gallery apps are faked
 * by registering activities and intent filters with the shadow package manager. Their results are
 * delivered by hand with receiveResult or onActivityResult. Player state and the message list are
 * watched by registering small Otto subscribers on the app's bus.
 */
package it.garsatix.radiodeejay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.db.OrmHelper;
import it.garsatix.radiodeejay.fragments.MessageListFragment;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.content.Content;
import it.garsatix.radiodeejay.models.content.EmptyContent;
import it.garsatix.radiodeejay.models.content.FileContent;
import it.garsatix.radiodeejay.models.content.MessageImpl1;
import it.garsatix.radiodeejay.models.content.MessageListWrapper;
import it.garsatix.radiodeejay.models.player.PlayInfo;
import it.garsatix.radiodeejay.player.MediaPlayerState;
import it.garsatix.radiodeejay.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * I1 send text or a photo, I2 record a voice message, I3 my messages: the chat screen, its consent
 * gate, the recorder and the list, with the messages reaching the chat server stand-in.
 */
@RunWith(AppTestRunner.class)
public class ChitChatActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Each test is a new start of the app, with a database of its own
     */
    @Before
    public void newDatabase() throws Exception {
        // OrmHelper keeps its single instance in a private static field named instance, and
        // setting it to null by reflection drops the one left by an earlier test.
        Field instance = OrmHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The messages of this device that the chat server stand-in keeps, newest first
     */
    static JsonArray serverMessages() throws Exception {
        // The uuid parameter filters the server's messages to this device; the array is read from
        // the messages key.
        try (InputStream in = new URL(System.getProperty("garsatix.server") + "/chat.example/api/message/index.php?uuid="
                + GarsatixApplication.getInstance().deviceId).openStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("messages");
        }
    }

    private JsonObject waitForServerMessage(int count) throws Exception {
        // Waits until at least count messages exist and then requires exactly count, so an extra
        // or repeated send fails; element 0 is the one just sent.
        host.waitUntil(count + " messages on the chat server", Duration.ofSeconds(15), () -> {
            try {
                return serverMessages().size() >= count;
            } catch (Exception e) {
                // Checked exceptions from the request cannot leave the lambda, so they are
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        assertEquals(count, serverMessages().size());
        return serverMessages().get(0).getAsJsonObject();
    }

    /**
     * Lets the clock and the looper run on, e.g. for the 2 s sending rounds
     */
    private void runFor(Duration time) throws Exception {
        // Polls until the deadline has passed; the wait's own limit is ten seconds longer, so it
        // cannot run out first.
        long end = System.nanoTime() + time.toNanos();
        host.waitUntil("the time to pass", time.plusSeconds(10), () -> System.nanoTime() > end);
    }

    /**
     * An app answering the action, as a device's camera or gallery
     */
    private static void installActivityFor(String action, String scheme) {
        // Each action gets its own fake activity, named after the action, and
        // addActivityIfNotPresent keeps a repeated call from adding it twice.
        ComponentName app = new ComponentName("other.app", "other.app." + action);
        IntentFilter filter = new IntentFilter(action);
        // An implicit intent started with startActivity resolves only to filters that carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The gallery pick carries content: data, so its filter needs that scheme, while the
        // camera intent has no data and gets none.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private static String title(Activity activity) {
        // The title is taken as the first visible text of the window, which the tests compare with
        // DATI PERSONALI and CHAT.
        return AppHost.visibleTexts(activity.getWindow().getDecorView()).get(0);
    }

    @Test
    public void interactOnOnAirAsksConsentThenSendsTextAndPhotos() throws Exception {
        ActivityController<FirstLevelActivity> home = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        // The interact button only exists once the on-air part of the home screen has loaded.
        host.waitUntil("the interact button", Duration.ofSeconds(20), () -> home.get().findViewById(R.id.interagisci) != null);
        home.get().findViewById(R.id.interagisci).performClick();
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ChitChatActivity.class.getName(), started.getComponent().getClassName());
        // Home is only stopped, as when another activity covers it.
        home.pause().stop();

        ActivityController<ChitChatActivity> controller = Robolectric.buildActivity(ChitChatActivity.class, started).setup();
        ChitChatActivity chat = controller.get();
        // With no saved contact details, the chat opens on the consent form; the other tests save
        // them first and land straight on CHAT.
        assertEquals("DATI PERSONALI", title(chat));
        ((EditText) chat.findViewById(R.id.permission_edittext_phone)).setText("333 1234567");
        ((EditText) chat.findViewById(R.id.permission_edittext_email)).setText("mario@rossi.it");
        ((SwitchCompat) chat.findViewById(R.id.permission_privacy)).setChecked(true);
        // Submitting with a phone, an email and the privacy switch on replaces the form with the
        // chat.
        chat.findViewById(R.id.permission_submit).performClick();
        host.waitUntil("the chat", Duration.ofSeconds(5), () -> chat.findViewById(R.id.sendcontent_edittext_message) != null);
        assertEquals("CHAT", title(chat));

        // an empty text is not sent, by the send button nor by the keyboard
        EditText text = (EditText) chat.findViewById(R.id.sendcontent_edittext_message);
        // Both tries are made with empty text; waitForServerMessage(1) later requires exactly one
        // message, which shows that neither was sent.
        chat.findViewById(R.id.send_message).performClick();
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        text.setText("Ciao dalla diretta");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The phone typed as 333 1234567 reaches the server as 393331234567: the space is gone and
        // 39 is put in front.
        JsonObject sent = waitForServerMessage(1);
        assertEquals("Ciao dalla diretta", sent.get("text").getAsString());
        assertEquals("393331234567", sent.get("phone").getAsString());
        assertEquals("mario@rossi.it", sent.get("email").getAsString());
        // The field is cleared once the text is sent.
        assertEquals("", text.getText().toString());

        // a photo from the camera, written to the file the chat gave it
        installActivityFor(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The chat starts the camera with an EXTRA_OUTPUT file; the test writes five bytes there
        // in the camera's place and then returns RESULT_OK with no data.
        chat.findViewById(R.id.send_camera_photo).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // The server gets the file under the output file's own name, with size 5, the count of
        // bytes written.
        sent = waitForServerMessage(2);
        assertEquals("image/jpg", sent.getAsJsonObject("file").get("type").getAsString());
        assertEquals(new File(output.getPath()).getName(), sent.getAsJsonObject("file").get("name").getAsString());
        assertEquals(5, sent.getAsJsonObject("file").get("size").getAsInt());

        // a picture from the gallery, saved again as a JPEG of the chat
        installActivityFor(Intent.ACTION_PICK, "content");
        // The picked image comes as a content URI whose stream the shadow resolver serves; since
        // it is written out again, only a positive size is checked.
        chat.findViewById(R.id.send_photo).performClick();
        Intent gallery = shadowOf(chat).getNextStartedActivity();
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(chat.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{9, 9, 9}));
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        sent = waitForServerMessage(3);
        assertEquals("image/jpg", sent.getAsJsonObject("file").get("type").getAsString());
        assertTrue(sent.getAsJsonObject("file").get("size").getAsInt() > 0);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        // All three messages reach the list, with the oldest, the text, at position 0.
        host.waitUntil("the messages in the list", Duration.ofSeconds(5), () -> list.getCount() == 3);
        assertEquals("Ciao dalla diretta", ((MessageImpl1) list.getItemAtPosition(0)).getText());
        controller.pause().stop().destroy();
    }

    @Test
    public void aPhotoTakenWhileTheChatIsRecreatedIsStillSent() throws Exception {
        // Saved chat details skip the consent form, so the camera button is there at once.
        Utilities.setChatPreference(RuntimeEnvironment.getApplication(), "+393331234567", "mario@rossi.it");
        ActivityController<ChitChatActivity> controller = Robolectric.buildActivity(ChitChatActivity.class).setup();
        installActivityFor(MediaStore.ACTION_IMAGE_CAPTURE, null);
        controller.get().findViewById(R.id.send_camera_photo).performClick();
        // getNextStartedActivityForResult also gives the request code, which is needed to deliver
        // the result to the recreated activity.
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});

        // e.g. rotated while the camera is open: the photo reaches the new chat
        controller.recreate();
        controller.get().onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(new File(output.getPath()).getName(), waitForServerMessage(1).getAsJsonObject("file").get("name").getAsString());
        controller.pause().stop().destroy();
    }

    /**
     * Follows the player state posted on the bus
     */
    public static class PlayerState {
        /**
         * Volatile, so that a state set on one thread is seen by the waiting test on another.
         */
        volatile MediaPlayerState state;

        @Subscribe
        public void onPlayInfo(PlayInfo info) {
            state = info.mediaPlayerState;
        }
    }

    @Test
    public void theMiniPlayerDuringLiveOpensTheChatAndTheRecorderSendsOrDropsTheVoiceMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Utilities.setChatPreference(app, "+393331234567", "mario@rossi.it");
        PlayerState player = new PlayerState();
        // Registered before the home screen starts, so no state posted from then on is missed; it
        // is unregistered at the end of the test.
        GarsatixBusProvider.getBus().register(player);
        ActivityController<FirstLevelActivity> home = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        host.waitUntil("the play button", Duration.ofSeconds(20), () -> home.get().findViewById(R.id.play_btn) != null);
        home.get().findViewById(R.id.play_btn).performClick();
        host.waitUntil("the live", Duration.ofSeconds(20), () -> player.state == MediaPlayerState.PLAY);
        // newIntent with fragment_id PROGRAMMI moves home to another section while the live stream
        // plays, and the mini player shows there.
        home.pause().newIntent(new Intent(app, FirstLevelActivity.class).putExtra("fragment_id", "PROGRAMMI")).resume();
        host.waitUntil("the mini player", Duration.ofSeconds(10), () -> home.get().findViewById(R.id.minip_function_btn) != null);
        // While the live stream plays, the mini player's function button opens the chat.
        home.get().findViewById(R.id.minip_function_btn).performClick();
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ChitChatActivity.class.getName(), started.getComponent().getClassName());
        home.pause().stop();

        ActivityController<ChitChatActivity> controller = Robolectric.buildActivity(ChitChatActivity.class, started).setup();
        ChitChatActivity chat = controller.get();
        assertEquals("CHAT", title(chat));
        chat.findViewById(R.id.send_audio).performClick();
        Intent record = shadowOf(chat).getNextStartedActivity();
        assertEquals(RecorderActivity.ACTION_RECORD, record.getAction());
        // Starting the recorder pauses the live stream, seen as PAUSE on the bus.
        host.waitUntil("the live to pause", Duration.ofSeconds(10), () -> player.state == MediaPlayerState.PAUSE);

        // The recorder is built from a copy of the intent, which carries the audio file's URI in
        // EXTRA_AUDIO_FILE_URI.
        ActivityController<RecorderActivity> recorderController = Robolectric.buildActivity(RecorderActivity.class, new Intent(record)).setup();
        RecorderActivity recorder = recorderController.get();
        View button = recorder.findViewById(R.id.recorder_btn);
        // Send stays disabled until something is recorded. The first tap starts recording, the
        // second stops it after a second, and the third plays it back, which shows the
        // chronometer.
        assertFalse(recorder.findViewById(R.id.recorder_send_button).isEnabled());
        button.performClick();
        runFor(Duration.ofSeconds(1));
        button.performClick();
        assertTrue(recorder.findViewById(R.id.recorder_send_button).isEnabled());
        assertTrue(AppHost.visibleTexts(recorder.getWindow().getDecorView()).contains("Tocca per ascoltare la registrazione"));
        button.performClick();
        assertTrue(recorder.findViewById(R.id.recorder_chronometer).getVisibility() == View.VISIBLE);
        recorder.findViewById(R.id.recorder_send_button).performClick();
        assertTrue(recorder.isFinishing());
        recorderController.pause().stop().destroy();
        // The recorder's result code is handed to the chat by hand; the chat then sends the file
        // at the URI in the intent, as audio/mp4.
        shadowOf(chat).receiveResult(record, shadowOf(recorder).getResultCode(), null);
        JsonObject sent = waitForServerMessage(1);
        Uri audio = record.getParcelableExtra(RecorderActivity.EXTRA_AUDIO_FILE_URI);
        assertEquals("audio/mp4", sent.getAsJsonObject("file").get("type").getAsString());
        assertEquals(new File(audio.getPath()).getName(), sent.getAsJsonObject("file").get("name").getAsString());

        // cancel drops the recording
        chat.findViewById(R.id.send_audio).performClick();
        record = shadowOf(chat).getNextStartedActivity();
        recorderController = Robolectric.buildActivity(RecorderActivity.class, new Intent(record)).setup();
        recorder = recorderController.get();
        recorder.findViewById(R.id.recorder_btn).performClick();
        recorder.findViewById(R.id.recorder_btn).performClick();
        recorder.findViewById(R.id.recorder_cancel_button).performClick();
        recorderController.pause().stop().destroy();
        shadowOf(chat).receiveResult(record, shadowOf(recorder).getResultCode(), null);
        // Three seconds span more than one sending round, so a cancelled recording that was still
        // queued would have gone out by then.
        runFor(Duration.ofSeconds(3));
        // Cancel deletes the file, and the server and the local store each keep just the first
        // message.
        assertFalse(new File(((Uri) record.getParcelableExtra(RecorderActivity.EXTRA_AUDIO_FILE_URI)).getPath()).exists());
        assertEquals(1, serverMessages().size());
        assertEquals(1, GarsatixApplication.getOrmHelper().getMessages().size());
        controller.pause().stop().destroy();
        GarsatixBusProvider.getBus().unregister(player);
    }

    @Test
    public void aRecorderLeftBeforeRecordingStillRecordsOnReturn() throws Exception {
        // A temp file serves as the output, and the recorder is paused and resumed before any
        // recording starts.
        Uri audio = Uri.fromFile(File.createTempFile("REC_", ".mp4"));
        ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class,
                new Intent(RecorderActivity.ACTION_RECORD).putExtra(RecorderActivity.EXTRA_AUDIO_FILE_URI, audio)).setup();
        controller.pause().resume();
        View button = controller.get().findViewById(R.id.recorder_btn);
        button.performClick();
        button.performClick();
        assertTrue(controller.get().findViewById(R.id.recorder_send_button).isEnabled());
        controller.pause().stop().destroy();
    }

    /**
     * Keeps the message list posted on the bus
     */
    public static class MessageList {
        MessageListWrapper list;

        @Subscribe
        public void onList(MessageListWrapper list) {
            this.list = list;
        }
    }

    /**
     * Dates go back from now by minutesAgo, so the three messages below are 1, 30 and 60 minutes
     * old.
     */
    private static MessageImpl1 message(Content content, String text, int minutesAgo) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MINUTE, -minutesAgo);
        return new MessageImpl1(content, date, text, "mario@rossi.it", "uuid", 393331234567L);
    }

    @Test
    public void myMessagesAreListedOldestFirstOnceAndATapOpensTheAttachment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Utilities.setChatPreference(app, "+393331234567", "mario@rossi.it");
        // The attachment is a real file in the cache dir, so the view intent below can point at
        // it.
        File photo = new File(app.getCacheDir(), "foto.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // stored newest first
        GarsatixApplication.getOrmHelper().enqueMessage(message(new EmptyContent(), "Il più recente", 1));
        GarsatixApplication.getOrmHelper().enqueMessage(message(new FileContent(Content.Type.PICTURE, photo.getPath()), "", 30));
        GarsatixApplication.getOrmHelper().enqueMessage(message(new EmptyContent(), "Il primo", 60));

        // The list sorts by date, oldest first, whatever order they were stored in.
        ActivityController<ChitChatActivity> controller = Robolectric.buildActivity(ChitChatActivity.class).setup();
        host.waitUntil("the list", Duration.ofSeconds(10), () -> controller.get().findViewById(android.R.id.list) != null
                && ((ListView) controller.get().findViewById(android.R.id.list)).getCount() == 3);
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        assertEquals("Il primo", ((MessageImpl1) list.getItemAtPosition(0)).getText());
        assertEquals(Content.Type.PICTURE, ((MessageImpl1) list.getItemAtPosition(1)).getContent().getType());
        assertEquals("Il più recente", ((MessageImpl1) list.getItemAtPosition(2)).getText());
        // a part of the screen that registers later is given the list already loaded
        MessageList later = new MessageList();
        // Otto calls a producer's method when a subscriber registers, so registering alone hands
        // over the list already loaded.
        GarsatixBusProvider.getBus().register(later);
        GarsatixBusProvider.getBus().unregister(later);
        assertEquals(3, later.list.messages.size());

        // Row 0 is a text message and cannot be tapped; the picture at row 1 opens its file with
        // ACTION_VIEW as image/jpeg.
        assertFalse(list.getAdapter().isEnabled(0));
        list.performItemClick(null, 1, 1);
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(photo), view.getData());
        assertEquals("image/jpeg", view.getType());

        // a rotation keeps one list, with each message once
        controller.recreate();
        host.waitUntil("the list again", Duration.ofSeconds(10), () -> controller.get().findViewById(android.R.id.list) != null
                && ((ListView) controller.get().findViewById(android.R.id.list)).getCount() == 3);
        // After recreate the fragment manager must hold only one MessageListFragment, and the
        // first message's text must appear once on screen.
        int lists = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            lists += f instanceof MessageListFragment ? 1 : 0;
        }
        assertEquals(1, lists);
        assertEquals(1, Collections.frequency(AppHost.visibleTexts(controller.get().getWindow().getDecorView()), "Il primo"));
        controller.pause().stop().destroy();
    }
}
