/*
 * Downloads the URL given as an intent's data into a private temporary file whose name depends on
 * the intent's source flag. While reading, it broadcasts the percentage received through the local
 * broadcast manager. Once the streams close, a fully received file is renamed to a local name
 * derived from the URL, and a short one is deleted. An ended status is broadcast last, on every
 * path. As an IntentService, it handles intents one after another on a worker thread, which lets
 * sourceFlag be a plain instance field.
 */
package it.garsatix.radiodeejay.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.utils.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class BackgroundDownloaderService extends IntentService {

    public static final String   TMP_FILE_NAME                  = "tmpfilename.tmp";
    private static final int     UPDATE_PROGRESS                = 1;
    NotificationManager mNotificationManager;
    Notification        mProgressNotification;
    /**
     * Set at the start of each handled intent and read by getTmpFileName and setUpdateProgress, so
     * both refer to the download currently running.
     */
    public int          sourceFlag;

    /**
     * Lies outside the 0 to 100 percent range that progress broadcasts carry, so receivers can
     * tell the final message apart from progress.
     */
    public static final int    EXTENDED_DATA_STATUS_ENDED    = 101;
    public static final String EXTENDED_DATA_STATUS          = "${applicationId}.STATUS";
    public static final String EXTENDED_DATA_STATUS_SOURCE   = "${applicationId}.SOURCE";
    public static final String BROADCAST_ACTION              = "${applicationId}.BROADCAST";

    public BackgroundDownloaderService() {
        super("BackgroundDownloadService");
    }

    /**
     * Builds an ongoing notification, which the user cannot swipe away, with a custom layout and a
     * progress bar at 0 of 100, posts it, and returns it.
     */
    private Notification createLoadingNotification() {
        Notification notification = new Notification(R.drawable.ic_launcher, "simulating a download", System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.dowload_notification);
        notification.contentIntent = null;
        notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.abc_ic_menu_copy_mtrl_am_alpha);
        notification.contentView.setTextViewText(R.id.status_text, "simulation in progress");
        notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
        ((NotificationManager)getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE)).notify(42, notification);
        return notification;
    }

    private String getTmpFileName(){
        // Prefixes the source flag, so flag 1 gives "1tmpfilename.tmp" and downloads from
        // different sources write different temporary files.
        return sourceFlag + TMP_FILE_NAME;
    }

    private void setUpdateProgress(int status) {
        // Receivers filter on BROADCAST_ACTION and use the source extra to tell which download a
        // status belongs to.
        Intent localIntent = new Intent(BROADCAST_ACTION )
                .putExtra(EXTENDED_DATA_STATUS, status)
                .putExtra(EXTENDED_DATA_STATUS_SOURCE, sourceFlag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Falls back to 0 when the intent carries no source extra.
        sourceFlag = intent.getIntExtra(EXTENDED_DATA_STATUS_SOURCE, 0);
        String url = intent.getDataString();
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        InputStream input = null;
        OutputStream output = null;

        try {
            URL urlObject = new URL(url);
            URLConnection connection = urlObject.openConnection();
            connection.connect();
            // getting file length
            int lenghtOfFile = connection.getContentLength();
            input = new BufferedInputStream(connection.getInputStream());
            String remoteFileName = Utilities.getLocalFileNameEncoded(urlObject.toString());
            output = openFileOutput(getTmpFileName(), MODE_PRIVATE);
            // Reads at most 1024 bytes at a time, and count gives how many of them are valid.
            byte data[] = new byte[1024];
            long progress = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                progress += count;
                // publishing the progress....
                Bundle resultData = new Bundle();
                // The long product avoids int overflow before dividing. For example, 512 bytes of
                // 2048 gives (512*100)/2048 = 25.
                setUpdateProgress((int)((progress*100)/lenghtOfFile));
                // writing data to file
                output.write(data, 0, count);
            }
            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();

            // keep the download only if it is complete
            File downloadedFile = new File(GarsatixApplication.getInstance().getLocalFilePath(getTmpFileName()));
            if (downloadedFile.exists()) {
                // Fewer bytes read than the reported length means the stream ended early.
                if (progress >= lenghtOfFile) {
                    File localFile = new File(GarsatixApplication.getInstance().getLocalFilePath(remoteFileName));
                    // The target name comes from the URL through
                    // Utilities.getLocalFileNameEncoded, not from the temporary name.
                    downloadedFile.renameTo(localFile);
                }
                else {
                    downloadedFile.delete();
                }
            }

        } catch (IOException e) {
            // Also reached for a malformed URL, since MalformedURLException is an IOException.
            e.printStackTrace();
            // a partial download is not kept
            deleteFile(getTmpFileName());
        } finally {
            // closed here too when the read or the write fails partway
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(input);
        }
        // Sent after both success and failure, so this status alone does not report the outcome.
        setUpdateProgress(EXTENDED_DATA_STATUS_ENDED);
    }

    public enum Source {
        FAVORITE, LISNR_ASSET;
    }
}
