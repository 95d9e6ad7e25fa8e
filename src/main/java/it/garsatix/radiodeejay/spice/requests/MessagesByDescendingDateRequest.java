package it.garsatix.radiodeejay.spice.requests;

import com.octo.android.robospice.request.SpiceRequest;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.models.content.MessageListWrapper;

/**
 * Reads every chat message from the local database, in the order OrmHelper sorts them. Holds no
 * state, so the same instance can be executed again and again.
 */
public class MessagesByDescendingDateRequest extends SpiceRequest<MessageListWrapper> {

    public MessagesByDescendingDateRequest() {
        super(MessageListWrapper.class);
    }

    @Override
    public MessageListWrapper loadDataFromNetwork() throws Exception {
        // A new wrapper is made on each run, so separate executions never share a result object.
        return new MessageListWrapper(GarsatixApplication.getInstance().getOrmHelper().getMessagesByDescendingSendDate());
    }
}
