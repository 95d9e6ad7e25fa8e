package it.garsatix.radiodeejay.models.content;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * What a chat message carries besides its text: a file (FileContent) or nothing (EmptyContent).
 * Implementations are stored as a serialized column of MessageImpl1, whose field type ORMLite
 * accepts only when it is Serializable.
 */
public interface Content extends Serializable {

    /**
     * Kind of content; the message list uses the ordinal as view type.
     */
    enum Type {
        /**
         * No file: a text-only message
         */
        UNKNOWN,
        /**
         * Ordinals are view types: new kinds go at the end so existing kinds keep their values.
         */
        PICTURE,
        AUDIO;

        /**
         * The first part of the media type of a file of this kind, e.g. "image" for PICTURE.
         */
        public static String mime(Type type) {
            // UNKNOWN gives "application", and so does any kind without its own case.
            switch (type) {
                case PICTURE:
                    return "image";
                case AUDIO:
                    return "audio";
                default:
                    return "application";
            }
        }
    }

    /**
     * The bytes of the file; an empty array when there is none.
     */
    @NotNull
    byte[] getFileData();

    /**
     * The path of the file; an empty string when there is none.
     */
    @NotNull
    String getFilePath();

    /**
     * The media type sent with the file, e.g. "image/jpg".
     */
    @NotNull
    String getMediaType();

    /**
     * EmptyContent gives UNKNOWN.
     */
    @NotNull
    Type getType();
}
