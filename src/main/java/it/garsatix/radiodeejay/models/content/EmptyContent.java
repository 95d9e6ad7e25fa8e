package it.garsatix.radiodeejay.models.content;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The content of a text-only message: no file. All instances are equal, so a message read back
 * from the database equals the one that was saved.
 */
public class EmptyContent implements Content, Serializable {

    /**
     * Rows store this class serialized, so changing the UID makes saved messages unreadable.
     */
    private static final long serialVersionUID = 1L;

    @NotNull
    @Override
    public byte[] getFileData() {
        // A new array on every call, so a caller may change it without affecting anyone else.
        return new byte[0];
    }

    @NotNull
    @Override
    public String getFilePath() {
        return "";
    }

    /**
     * A text-only message is plain text.
     */
    @NotNull
    @Override
    public String getMediaType() {
        return "text/plain";
    }

    @NotNull
    @Override
    public Type getType() {
        return Type.UNKNOWN;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EmptyContent;
    }

    @Override
    public int hashCode() {
        // Constant, which matches equals treating every instance as the same.
        return EmptyContent.class.getName().hashCode();
    }
}
