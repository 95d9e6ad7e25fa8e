package it.garsatix.radiodeejay.models.content;

import android.text.TextUtils;

import it.garsatix.radiodeejay.Constants;

import java.util.Calendar;

/**
 * Collects the parts of a chat message and creates it. One builder serves a whole chat: the sender
 * data stay between messages, while the text is used by one message only.
 */
public class MessageBuilder {

    private Content content = Constants.EMPTY;
    private Calendar sendDate;
    private String text = "";
    private String email = "";
    private String deviceUuid = "";
    private Long phone = 0L;

    public MessageBuilder setContent(Content content) {
        this.content = content;
        return this;
    }

    public MessageBuilder setSendDate(Calendar sendDate) {
        this.sendDate = sendDate;
        return this;
    }

    public MessageBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public MessageBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public MessageBuilder setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
        return this;
    }

    /**
     * Keeps the digits of the number, e.g. "+39 333 1234567" gives 393331234567; no digits give 0.
     */
    public MessageBuilder setPhoneString(String phone) {
        String digits = (phone == null) ? "" : phone.replaceAll("[^0-9]", "");
        // A digit string larger than Long.MAX_VALUE (19 digits) makes parseLong throw
        // NumberFormatException.
        this.phone = TextUtils.isEmpty(digits) ? 0L : Long.parseLong(digits);
        return this;
    }

    /**
     * Creates the message, dated now if no date was set, and clears the text so that the next
     * message (e.g. a photo) does not repeat it.
     */
    public MessageImpl1 create() {
        MessageImpl1 message = new MessageImpl1(
                content,
                (sendDate != null) ? sendDate : Calendar.getInstance(),
                text,
                email,
                deviceUuid,
                phone);
        // Only the text is reset; content and sendDate carry over to the next message.
        text = "";
        return message;
    }
}
