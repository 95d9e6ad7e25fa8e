/*
 * A chat message that ORMLite persists and that is turned into an OkHttp multipart form for
 * upload. Its content is stored whole in a serialized column. STATUS_COLUMN and SEND_DATE_COLUMN
 * name the columns that queries use. Equality and hashCode depend only on content, text and send
 * date, so messages that differ only in email, phone or uuid compare equal. Every stored field
 * except pk is final, and both constructors start status as DELIVERABLE.
 */
package it.garsatix.radiodeejay.models.content;

import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import it.garsatix.radiodeejay.Constants;

import java.io.File;
import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

@DatabaseTable
public class MessageImpl1 implements Message {

    /**
     * These constants are also used in the field annotations below, so a query by status or send
     * date uses exactly the table's column names.
     */
    public final static String STATUS_COLUMN = "status";
    public final static String SEND_DATE_COLUMN = "sendDate";

    /**
     * The database generates this value, so it stays null until ORMLite inserts the row.
     */
    @DatabaseField(generatedId = true)
    @NotNull
    public Integer pk;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @NotNull
    protected final Content content;

    @DatabaseField
    @NotNull
    protected final String text;

    @DatabaseField
    @NotNull
    protected final String email;

    @DatabaseField
    @NotNull
    protected final String deviceUuid;

    @DatabaseField
    @NotNull
    protected final Long phone;

    @DatabaseField(columnName = SEND_DATE_COLUMN, dataType = DataType.SERIALIZABLE)
    @NotNull
    protected final Calendar sendDate;

    @DatabaseField(columnName = STATUS_COLUMN)
    @NotNull
    protected final Status status;

    /**
     * ORMLite needs this no-argument constructor to create rows before filling their fields. It
     * supplies placeholders: Constants.EMPTY content, empty strings, phone 0 and the current time.
     */
    public MessageImpl1() {
        content = Constants.EMPTY;
        text = "";
        email = "";
        deviceUuid = "";
        phone = 0L;
        sendDate = Calendar.getInstance();
        status = Status.DELIVERABLE;
    }

    /**
     * Status is not a parameter, so every message built here starts as DELIVERABLE.
     */
    public MessageImpl1(@NotNull Content content,
                        @NotNull Calendar sendDate,
                        @NotNull String text,
                        @NotNull String email,
                        @NotNull String deviceUuid,
                        @NotNull Long phone) {
        this.content = content;
        this.text = text;
        this.email = email;
        this.deviceUuid = deviceUuid;
        this.phone = phone;
        this.sendDate = sendDate;
        this.status = Status.DELIVERABLE;
    }

    @NotNull
    @Override
    public Content getContent() {
        return content;
    }

    @NotNull
    @Override
    public Calendar getSendDate() {
        return sendDate;
    }

    @NotNull
    public Status getStatus() {
        return status;
    }

    @NotNull
    @Override
    public String getText() {
        return text;
    }

    public String getEmail() {
        return email;
    }

    public Long getPhone() {
        return phone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MessageImpl1 message = (MessageImpl1) o;

        // Only content, text and sendDate decide equality; email, phone, deviceUuid, status and pk
        // are ignored, which matches hashCode.
        if (!content.equals(message.content)) {
            return false;
        }
        if (!text.equals(message.text)) {
            return false;
        }
        // Calendar.equals also compares calendar parameters such as the time zone, not only the
        // instant.
        if (!sendDate.equals(message.sendDate)) {
            return false;
        }

        return true;
    }

    /**
     * The form always starts with the email, phone and uuid parts, then adds a text part, then one
     * file part when real content is attached.
     */
    @NotNull
    public RequestBody getBody() {

        MultipartBuilder multipartBuilder = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"email\""),
                        RequestBody.create(MediaType.parse("text/plain; charset=utf-8"),email)
                )
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"phone\""),
                        RequestBody.create(MediaType.parse("text/plain; charset=utf-8"),phone.toString())
                )
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"uuid\""),
                        RequestBody.create(MediaType.parse("text/plain; charset=utf-8"),deviceUuid)
                );

        // When text is empty, the text part carries the content's media type string instead, so
        // the server always receives a text field.
        if (!TextUtils.isEmpty(text)) {
            multipartBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"text\""),
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), text)
            );
        } else {
            multipartBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"text\""),
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), content.getMediaType())
            );
        }

        // EmptyContent means there is no attachment. Any other content is read on every call, and
        // its filename is the last path segment, so "/a/b/pic.jpg" gives "pic.jpg". For
        // FileContent, an unreadable file still produces a part, with zero bytes.
        if (!(content instanceof EmptyContent)) {
            File file = new File(content.getFilePath());
            multipartBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"filename[]\"; filename=\"" + file.getName() + "\""),
                    RequestBody.create(MediaType.parse(content.getMediaType()), content.getFileData())
            );
        }

        return multipartBuilder.build();
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals checks. Using 227 instead of 31 for the last
        // step still keeps equal messages at equal hashes.
        int result = content.hashCode();
        result = 31 * result + text.hashCode();
        result = 227 * result + sendDate.hashCode();
        return result;
    }

    /**
     * Orders by send date the way the chat list shows them: oldest first, so the newest message is
     * last, where MessageListFragment appends new ones.
     */
    public static class DescendingSendDateComparator implements java.util.Comparator<MessageImpl1> {
        @Override
        public int compare(MessageImpl1 a, MessageImpl1 b) {
            // Calendar.compareTo compares millisecond time values, so time zones do not change the
            // order, and equal instants return 0.
            return a.sendDate.compareTo(b.sendDate);
        }
    }

}
