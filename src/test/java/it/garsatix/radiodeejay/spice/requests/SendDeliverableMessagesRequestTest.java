/*
 * Queues three chat messages in the local database through OrmHelper and runs
 * SendDeliverableMessagesRequest three ways. It first targets an unreachable port, then a URL the
 * server rejects, and finally the working chat path. After each step it reads back the local
 * statuses and the messages the garsatix.server host has recorded for this run's uuid. The uuid
 * keeps one run's messages apart from any others on that server. OrmHelper's static instance is
 * cleared before the test.
 */
package it.garsatix.radiodeejay.spice.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.garsatix.radiodeejay.Constants;
import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.db.OrmHelper;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.content.Content;
import it.garsatix.radiodeejay.models.content.FileContent;
import it.garsatix.radiodeejay.models.content.Message;
import it.garsatix.radiodeejay.models.content.MessageBuilder;
import it.garsatix.radiodeejay.models.content.MessageImpl1;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The chat's message queue: messages are kept in date order, sent while they are DELIVERABLE, kept
 * for the next round when the server cannot be reached or refuses them, and marked DELIVERED once.
 */
@RunWith(AppTestRunner.class)
public class SendDeliverableMessagesRequestTest {

    /**
     * Chat endpoint the request posts to; the messages it receives are read back from the
     * garsatix.server base, with this URL's host as the first path segment.
     */
    private static final String CHAT_URL = "https://chat.example/api/message/index.php";

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Per-run device uuid, set on every message and used to query what the server stored.
     */
    private final String uuid = UUID.randomUUID().toString();

    @Before
    public void newDatabase() throws Exception {
        // Sets the private static field to null by reflection, so an instance left by an earlier
        // test is not reused.
        Field instance = OrmHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private JsonArray serverMessages() throws Exception {
        // Fetches the messages array from the server's JSON reply for this uuid.
        try (InputStream in = new URL(System.getProperty("garsatix.server") + "/chat.example/api/message/index.php?uuid=" + uuid).openStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("messages");
        }
    }

    /**
     * Dates the message minutesAgo minutes in the past and asserts that the ORM accepted it; the
     * calls below enqueue out of date order, so any ordering comes from the dates.
     */
    private MessageImpl1 enqueue(MessageBuilder builder, String text, Content content, int minutesAgo) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MINUTE, -minutesAgo);
        MessageImpl1 message = builder.setText(text).setContent(content).setSendDate(date).create();
        assertTrue(GarsatixApplication.getOrmHelper().enqueMessage(message));
        return message;
    }

    /**
     * Checks the number of stored messages and that each one has the given status.
     */
    private static void assertStatus(Message.Status status, int count) {
        List<MessageImpl1> messages = GarsatixApplication.getOrmHelper().getMessages();
        assertEquals(count, messages.size());
        for (MessageImpl1 message : messages) {
            assertEquals(status, message.getStatus());
        }
    }

    @Test
    public void messagesWaitInDateOrderUntilTheServerTakesThemOnce() throws Exception {
        OrmHelper orm = GarsatixApplication.getOrmHelper();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4, 5, 6});
        // One builder serves all three messages, so they share the email, phone and uuid.
        MessageBuilder builder = new MessageBuilder().setEmail("mario@rossi.it").setPhoneString("+39 333 123.4567").setDeviceUuid(uuid);
        enqueue(builder, "Secondo", Constants.EMPTY, 10);
        enqueue(builder, "", new FileContent(Content.Type.PICTURE, photo.getPath()), 5);
        enqueue(builder, "Primo", Constants.EMPTY, 20);

        // Expected order is by send date, oldest first: Primo (20 minutes ago), Secondo (10), then
        // the picture (5).
        List<MessageImpl1> byDate = orm.getMessagesByDescendingSendDate();
        assertEquals("Primo", byDate.get(0).getText());
        assertEquals("Secondo", byDate.get(1).getText());
        assertEquals(Content.Type.PICTURE, byDate.get(2).getContent().getType());
        assertEquals(3, orm.getDeliverableMessages().size());
        // the picture goes as a file field of the form
        Buffer body = new Buffer();
        // Writes the picture message's multipart body into a buffer so the file part's header can
        // be checked.
        byDate.get(2).getBody().writeTo(body);
        assertTrue(body.readUtf8().contains("Content-Disposition: form-data; name=\"filename[]\"; filename=\"foto.jpg\""));

        SendDeliverableMessagesRequest request = new SendDeliverableMessagesRequest(CHAT_URL);
        // no server: all stay to be sent
        int closedPort;
        // Binding port 0 yields a free port, which is closed at once, so nothing is listening on
        // it when the request connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points the app at that port for one round; the finally block restores the test server
        // even though the request throws.
        Environment.setServer("http://127.0.0.1:" + closedPort);
        try {
            // An unreachable server must surface as an IOException and leave every message
            // DELIVERABLE.
            request.loadDataFromNetwork();
            fail("sent with no server");
        } catch (IOException expected) {
            // the next round tries again
        } finally {
            Environment.setServer(System.getProperty("garsatix.server"));
        }
        assertStatus(Message.Status.DELIVERABLE, 3);
        // a server that refuses them: all stay to be sent
        assertEquals(Boolean.FALSE, new SendDeliverableMessagesRequest("https://chat.example/api/missing.php").loadDataFromNetwork());
        assertStatus(Message.Status.DELIVERABLE, 3);
        assertEquals(0, serverMessages().size());

        // TRUE once sent, and all three stored messages become DELIVERED.
        assertEquals(Boolean.TRUE, request.loadDataFromNetwork());
        assertStatus(Message.Status.DELIVERED, 3);
        // sent in the order they were queued (the server lists the last one first)
        JsonArray sent = serverMessages();
        assertEquals(3, sent.size());
        assertEquals("Primo", sent.get(0).getAsJsonObject().get("text").getAsString());
        JsonObject picture = sent.get(1).getAsJsonObject();
        // The picture, whose text was empty, arrives with the text image/jpg, and the phone is cut
        // to its digits: +39 333 123.4567 becomes 393331234567.
        assertEquals("image/jpg", picture.get("text").getAsString());
        assertEquals("393331234567", picture.get("phone").getAsString());
        assertEquals("foto.jpg", picture.getAsJsonObject("file").get("name").getAsString());
        // Six bytes, the size of the file written at the start.
        assertEquals(6, picture.getAsJsonObject("file").get("size").getAsInt());
        assertEquals("Secondo", sent.get(2).getAsJsonObject().get("text").getAsString());

        // nothing is sent twice
        assertEquals(Boolean.FALSE, request.loadDataFromNetwork());
        assertEquals(3, serverMessages().size());
    }
}
