package it.garsatix.radiodeejay.bus.events;

import it.garsatix.radiodeejay.Constants;
import it.garsatix.radiodeejay.models.content.Content;

import org.jetbrains.annotations.NotNull;

public class OptionSendContentEvent {

    public enum Type {
        FOTOCAMERA_BUTTON_PRESSED,
        MESSAGE_ENTER_PRESSED,
        ACCEPT_BUTTON_PRESSED,
        RECORD_AUDIO_BUTTON_PRESSED,
        FOTO_BUTTON_PRESSED,
        SHOW_IMAGE_PREVIEW
    }

    /**
     * All three fields are final and annotated non-null; both constructors fill content with
     * Constants.EMPTY, and the first one text with the empty string.
     */
    @NotNull public final Type type;
    @NotNull public final Content content;
    @NotNull public final String text;

    /**
     * Content is always Constants.EMPTY and text the empty string, so subscribers never get null
     * here.
     */
    public OptionSendContentEvent(@NotNull Type type) {
        this.type = type;
        this.content = Constants.EMPTY;
        this.text = "";
    }

    /**
     * Content is still Constants.EMPTY; only the text varies between events.
     */
    public OptionSendContentEvent(@NotNull Type type, @NotNull String text) {
        this.type = type;
        this.content = Constants.EMPTY;
        this.text = text;
    }

}
