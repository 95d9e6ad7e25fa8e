/*
 * Points at a file on disk by its path and pairs it with a content type, from which it derives the
 * file's raw bytes and a MIME string. MessageImpl1.getBody reads both when it builds the upload
 * form. It is Serializable so that a whole instance can sit in a serialized ORMLite column.
 */
package it.garsatix.radiodeejay.models.content;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

public class FileContent implements Content, Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private final Type mType;

    @DatabaseField
    private final String mFilePath;

    public FileContent(Type type, Uri uri) {
        mType = type;
        // Only the path part of the Uri is kept; the scheme and authority are dropped.
        mFilePath = uri.getPath();
    }

    public FileContent(Type type, String filepath) {
        mType = type;
        mFilePath = filepath;
    }

    @NotNull
    @Override
    public byte[] getFileData() {
        // Starts as an empty array, so a missing or unreadable file, or a failed read, yields zero
        // bytes rather than null.
        byte[] fileData  = new byte[0];
        File file = new File(mFilePath);
        if (file.isFile() && file.canRead()) {
            try {
                fileData = FileUtils.readFileToByteArray(file);
            } catch (IOException e) {
            }
        }
        return fileData;
    }

    @NotNull
    @Override
    public String getFilePath() {
        return mFilePath;
    }

    @NotNull
    @Override
    public String getMediaType() {
        // The extension comes from the path text, so a path ending in ".jpg" gives "jpg". The
        // result is the prefix from Content.Type.mime for mType, a slash, then that extension. A
        // path without an extension leaves nothing after the slash.
        String extension = MimeTypeMap.getFileExtensionFromUrl(mFilePath);
        String mediaType = Content.Type.mime(mType) + "/" + extension;
        return mediaType;
    }

    @NotNull
    @Override
    public Type getType() {
        return mType;
    }
}
