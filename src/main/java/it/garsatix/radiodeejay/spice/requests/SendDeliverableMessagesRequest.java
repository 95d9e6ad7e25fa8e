package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.db.OrmHelper;
import it.garsatix.radiodeejay.models.content.Message.Status;
import it.garsatix.radiodeejay.models.content.MessageImpl1;

import java.util.List;

/**
 * Sends to the chat server every message still waiting in the local database, one post each, and
 * marks as delivered those the server accepts. The result is Boolean.TRUE when at least one was
 * delivered. Holds no state, so the same instance can be executed again and again.
 */
public class SendDeliverableMessagesRequest extends SpiceRequest<Boolean> {

    private String url;

    /**
     * @param url the chat upload URL, as named in full
     */
    public SendDeliverableMessagesRequest(String url) {
        super(Boolean.class);
        this.url = url;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        OrmHelper ormHelper = GarsatixApplication.getInstance().getOrmHelper();
        List<MessageImpl1> messages = ormHelper.getDeliverableMessages();
        // Null means nothing to send. An empty list also ends with FALSE, since the loop never
        // runs.
        if (messages == null) {
            return Boolean.FALSE;
        }
        OkHttpClient client = new OkHttpClient();
        Boolean delivered = Boolean.FALSE;
        for (MessageImpl1 message : messages) {
            Request request = new Request.Builder()
                    .url(ServerUrl.reach(url))
                    .post(message.getBody())
                    .build();
            // execute() blocks. An IOException on one message stops the loop and propagates, and
            // messages already accepted stay marked DELIVERED.
            com.squareup.okhttp.Response response = client.newCall(request).execute();
            // Only the status code is used, so the body is closed at once, before the next post.
            response.body().close();
            if (response.isSuccessful()) {
                // Messages the server refuses are left with their status unchanged.
                ormHelper.updateMessageStatus(message, Status.DELIVERED);
                delivered = Boolean.TRUE;
            }
        }
        return delivered;
    }
}
