package it.garsatix.radiodeejay.models.content;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

/**
 * A chat message written by the user.
 */
public interface Message {

    /**
     * Where a message is on its way to the server; stored by name in the "status" column.
     */
    enum Status {
        /**
         * Saved locally, still to be sent
         */
        DELIVERABLE,
        /**
         * Accepted by the server
         */
        DELIVERED
    }

    @NotNull
    Content getContent();

    /**
     * MessageBuilder uses the current time when no date was set.
     */
    @NotNull
    Calendar getSendDate();

    /**
     * Never null; a message that carries only a file has an empty text.
     */
    @NotNull
    String getText();
}
