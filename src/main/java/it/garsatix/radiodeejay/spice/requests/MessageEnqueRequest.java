package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.models.content.MessageImpl1;

/**
 * Stores a new chat message in the local database, still to be delivered.
 */
public class MessageEnqueRequest extends SpiceRequest<Boolean> {

    private MessageImpl1 message;

    public MessageEnqueRequest(MessageImpl1 message) {
        super(Boolean.class);
        this.message = message;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        // This only stores the message and sends nothing; the result is OrmHelper's Boolean as
        // returned.
        return GarsatixApplication.getInstance().getOrmHelper().enqueMessage(message);
    }
}
