package it.garsatix.radiodeejay.models.content;

import java.util.Collections;
import java.util.List;

/**
 * The chat messages read from the database, as one result and bus event.
 */
public class MessageListWrapper {

    /**
     * No messages: posted when the list could not be read
     */
    public static final MessageListWrapper EMPTY = new MessageListWrapper(null);

    /**
     * The messages, oldest first; never null
     */
    public final List<? extends Message> messages;

    /**
     * A null list (the database query failed) gives an empty one.
     */
    public MessageListWrapper(List<? extends Message> messages) {
        // The given list is kept as passed, not copied, so later changes to it show here.
        this.messages = (messages != null) ? messages : Collections.<Message>emptyList();
    }
}
