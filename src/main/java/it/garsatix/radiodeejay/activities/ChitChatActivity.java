/*
 * A chat screen that lets the user send a text, a camera photo, an audio recording or a gallery
 * picture as a message. Until the chat permission is granted it shows PermissionFragment, and
 * after that SendContentFragment; those fragments reach the activity through Otto bus events
 * handled in listenSendContentEvent. Sending builds a MessageImpl1 from the content and the stored
 * email, phone and device id, and enqueues it through mLocalSpiceManager. On success, one
 * repeating handler delivers queued messages to the server and the other reloads the local list
 * and posts it on the bus. The photo and audio URIs and mContent hold the pending attachment from
 * the external capture until onActivityResult, and are cleared after each enqueue attempt.
 */
package it.garsatix.radiodeejay.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.Constants;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionSendContentEvent;
import it.garsatix.radiodeejay.fragments.PermissionFragment;
import it.garsatix.radiodeejay.fragments.SendContentFragment;
import it.garsatix.radiodeejay.models.content.Content;
import it.garsatix.radiodeejay.models.content.FileContent;
import it.garsatix.radiodeejay.models.content.MessageBuilder;
import it.garsatix.radiodeejay.models.content.MessageImpl1;
import it.garsatix.radiodeejay.models.content.MessageListWrapper;
import it.garsatix.radiodeejay.player.PlayerController;
import it.garsatix.radiodeejay.spice.requests.MessageEnqueRequest;
import it.garsatix.radiodeejay.spice.requests.MessagesByDescendingDateRequest;
import it.garsatix.radiodeejay.spice.requests.SendDeliverableMessagesRequest;
import it.garsatix.radiodeejay.utils.RepeatingHandler;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChitChatActivity extends BaseNoDrawerActivity {

    /**
     * Request codes that tell camera, recorder and gallery results apart in onActivityResult; they
     * only need to differ from each other.
     */
    private static final int ACTIVITY_REQUEST_IMAGE_CAPTURE = 1;
    private static final int ACTIVITY_REQUEST_RECORD_CAPTURE = 2;
    private static final int ACTIVITY_REQUEST_LOAD_FILE = 3;

    // Refresh interval of the repeating message handlers, in milliseconds
    public static final int MESSAGE_REFRESH_TIME = 2000;

    /**
     * File given to the camera as EXTRA_OUTPUT; the result is matched to it only through this
     * field, which is why it survives recreation through the saved state. It becomes Uri.EMPTY
     * after a reset.
     */
    @Nullable
    private Uri mPhotoFileUri;
    /**
     * File given to the recorder, kept and reset the same way as mPhotoFileUri.
     */
    @Nullable
    private Uri mAudioFileUri;
    /**
     * Attachment for the next message; Constants.EMPTY after a reset, and sendMessage also uses
     * Constants.EMPTY when this is null.
     */
    @Nullable
    private Content mContent;

    /**
     * Delivers locally queued messages to the server, started in onResume and stopped in onPause.
     */
    @NotNull
    private RepeatingHandler<Boolean> mSendMessagesHandler;
    /**
     * Loads the local message list under the key "request.messageList", the same key sendMessage
     * attaches to.
     */
    @NotNull
    private RepeatingHandler<MessageListWrapper> mMessagesByDescendingDateHandler;

    /**
     * The enum's fragment fields belong to its constants, so they are shared by every instance of
     * this activity; showFragment indexes this array by ordinal.
     */
    private FragmentReference[] mFraments = FragmentReference.values();
    private MessageBuilder mMessageBuilder;

    /**
     * Latest list that loaded, replaced on each successful load and handed out by
     * produceMessapeList.
     */
    @NotNull
    private MessageListWrapper mMessageListWrapper;

    private void addFileToGallery(Uri uri) {
        // Reset URIs are Uri.EMPTY and get no broadcast; any other URI is sent to the media
        // scanner so the file shows up in the gallery.
        if (!uri.equals(Uri.EMPTY)) {
            Intent galleryAddFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            galleryAddFileIntent.setData(uri);
            sendBroadcast(galleryAddFileIntent);
        }
    }

    /**
     * Runs at creation and again on ACCEPT_BUTTON_PRESSED, so accepting the permission switches to
     * the chat fragment; the toolbar title follows whichever fragment is chosen.
     */
    private void checkPermissionAndSwitchFragment() {

        if (Utilities.isUserGrantedForChat(this)) {
            setDefaultToolbarTitle(getString(R.string.title_chat).toUpperCase());
            showFragment(FragmentReference.SEND_CONTENT);
        } else {
            setDefaultToolbarTitle(
                    getString(R.string.impostazioni_dati_personali).toUpperCase());
            showFragment(FragmentReference.PERMISSION);
        }
    }

    private Uri createAudioFile() throws IOException {
        // The prefix is REC_ plus the current time as yyyyMMdd_HHmmss; createTempFile adds random
        // characters, so two recordings in the same second still get separate files.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "REC_" + timestamp;
        File directory = Utilities.getLocalMediaStorageDir(Content.Type.AUDIO);
        // Creates the file right away, as an empty file, and throws IOException when the storage
        // directory cannot be used; the caller catches this.
        File file = File.createTempFile(
                fileName,
                ".mp4",
                directory
        );

        return Uri.fromFile(file);
    }

    private Uri createImageFile() throws IOException {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "JPEG_" + timestamp;
        File directory = Utilities.getLocalMediaStorageDir(Content.Type.PICTURE);
        File file = File.createTempFile(
                fileName,
                ".jpg",
                directory
        );

        return Uri.fromFile(file);
    }

    private void dispatchLoadFileIntent() {
        // Only the image gallery is offered; when no app can handle the pick, the tap does
        // nothing.
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (pickPhotoIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(pickPhotoIntent, ACTIVITY_REQUEST_LOAD_FILE);
        }
    }

    private void dispatchRecordIntent() {
        Intent recordAudioIntent = new Intent(RecorderActivity.ACTION_RECORD);
        if (recordAudioIntent.resolveActivity(getPackageManager()) != null) {
            // The flag is set only after the file exists; otherwise a toast is shown and neither
            // the player pause nor the recorder runs.
            boolean canUseExternalMemory = false;
            try {
                mAudioFileUri = createAudioFile();
                canUseExternalMemory = true;
            } catch (IOException e) {
                Toast.makeText(this, R.string.recorder_error_cant_use, Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (canUseExternalMemory) {
                // Playback is paused only when recording actually starts.
                PlayerController.pause(this);
                recordAudioIntent.putExtra(RecorderActivity.EXTRA_AUDIO_FILE_URI,
                        mAudioFileUri);
                startActivityForResult(recordAudioIntent, ACTIVITY_REQUEST_RECORD_CAPTURE);
            }
        }
    }

    private void dispatchTakePictureIntent() {
        // The camera writes the full image into the file given as EXTRA_OUTPUT, created beforehand
        // in the picture storage directory.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            boolean canUseExternalMemory = false;
            try {
                mPhotoFileUri = createImageFile();
                canUseExternalMemory = true;
            } catch (IOException e) {
                Toast.makeText(this, R.string.camera_error_cant_use, Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (canUseExternalMemory) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoFileUri);
                startActivityForResult(takePictureIntent, ACTIVITY_REQUEST_IMAGE_CAPTURE);
                /* sent to onActivityResult */
            }
        }
    }

    private void initViews(Bundle savedInstanceState) {
        // New fragment instances are created on every creation, but showFragment only adds one
        // when no fragment with its tag is already present.
        FragmentReference.PERMISSION.fragment = PermissionFragment.newInstance();
        FragmentReference.SEND_CONTENT.fragment = SendContentFragment.newInstance();
        checkPermissionAndSwitchFragment();
    }

    private boolean isVisible(FragmentReference reference) {
        // Fragments are looked up by the enum name, the same tag showFragment gives them.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(reference.name());
        return (fragment != null && fragment.isVisible());
    }

    /**
     * Clears the pending attachment after each enqueue attempt, whether it succeeded or failed, so
     * the next text message does not carry the last photo or recording again.
     */
    private void resetMessageFields() {
        mPhotoFileUri = Uri.EMPTY;
        mAudioFileUri = Uri.EMPTY;
        mContent = Constants.EMPTY;
    }

    /**
     * Writes a gallery image that could not be read by path into a new JPEG at quality 80 and
     * returns its absolute path; it returns an empty string on a null bitmap or an IOException,
     * which onActivityResult treats as an unusable photo.
     */
    private String saveBitmapToJpegFile(Bitmap bitmap) {
        // the picked image could not be decoded
        if (bitmap == null) {
            return "";
        }

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "JPEG_" + timestamp;
        File directory = Utilities.getLocalMediaStorageDir(Content.Type.PICTURE);
        try {
            File file = File.createTempFile(
                    fileName,
                    ".jpg",
                    directory
            );
            OutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.flush();
            stream.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void sendMessage() {
        // Each send is tracked before the message is built, with an empty value as the last
        // argument.
        WebTrekkUtils.trackAction(
                getApplicationContext(),
                WebTrekkUtils.getDirettaSend(
                        this,
                        WebTrekkUtils.Section.SCRIVI.getValue(),
                        WebTrekkUtils.SubSection.LIVE.getValue(),
                        ""));

        // The text was set beforehand by the MESSAGE_ENTER_PRESSED handling; here contact data,
        // device id, content and send time are filled in.
        mMessageBuilder.setEmail(Utilities.getChatPreferenceMail(this));
        mMessageBuilder.setPhoneString(Utilities.getChatPreferenceTelephone(this));
        mMessageBuilder.setDeviceUuid(Utilities.getDeviceId(this));
        mMessageBuilder.setContent((mContent != null) ? mContent : Constants.EMPTY);
        mMessageBuilder.setSendDate(Calendar.getInstance());

        MessageImpl1 msg = mMessageBuilder.create();
        // The key is the int sum of the two hashCodes; an overflow only wraps the key. A pending
        // enqueue under that key gets this listener, and otherwise its onRequestNotFound starts
        // the enqueue.
        mLocalSpiceManager.addListenerIfPending(
                Boolean.class,
                "request.message.enque".hashCode() + msg.hashCode(),
                new MessageEnqueRequestListener(msg));

        // Attaches to a list load only if one is already running; this listener's
        // onRequestNotFound does nothing, so no new load starts here.
        mLocalSpiceManager.addListenerIfPending(
                MessageListWrapper.class,
                "request.messageList",
                new MessagesByDescendingDateRequestListener());
    }

    private void showFragment(FragmentReference reference) {
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is only replaced when no fragment with that tag exists, so the one the
        // fragment manager restores (e.g. after a rotation) is kept.
        if(fm.findFragmentByTag(reference.name()) == null) {
            // Ordinal indexing relies on mFraments being FragmentReference.values(): PERMISSION is
            // 0 and SEND_CONTENT is 1.
            Fragment fragment = mFraments[reference.ordinal()].fragment;
            fm.beginTransaction()
                .replace(R.id.content_frame, fragment, reference.name())
                .commit();
        }
    }

    private enum FragmentReference {
        PERMISSION,
        SEND_CONTENT;

        @Nullable
        public Fragment fragment = null;
    }

    @Subscribe
    public void listenSendContentEvent(OptionSendContentEvent optionSendContentEvent) {
        // Event types not listed here are ignored.
        switch (optionSendContentEvent.type) {
            case FOTOCAMERA_BUTTON_PRESSED:
                dispatchTakePictureIntent();
                break;
            case RECORD_AUDIO_BUTTON_PRESSED:
                dispatchRecordIntent();
                break;
            case FOTO_BUTTON_PRESSED:
                dispatchLoadFileIntent();
                break;
            case MESSAGE_ENTER_PRESSED:
                // The text is stored on the builder, and mContent is whatever attachment is
                // pending, which is Constants.EMPTY after a reset.
                mMessageBuilder.setText(optionSendContentEvent.text);
                sendMessage();
                break;
            case ACCEPT_BUTTON_PRESSED:
                checkPermissionAndSwitchFragment();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {

                // On success the photo is scanned into the gallery and sent at once as picture
                // content.
                addFileToGallery(mPhotoFileUri);
                mContent = new FileContent(Content.Type.PICTURE, mPhotoFileUri);
                sendMessage();
            } else {
                // On cancel or failure, the file that createImageFile already created is deleted,
                // so empty files do not pile up.
                if (mPhotoFileUri != null) {
                    File f = new File(mPhotoFileUri.getPath());
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        } else if (requestCode == ACTIVITY_REQUEST_RECORD_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {

                addFileToGallery(mAudioFileUri);
                mContent = new FileContent(Content.Type.AUDIO, mAudioFileUri);
                sendMessage();
            } else {
                // Same cleanup for the recording file that createAudioFile created.
                if (mAudioFileUri != null) {
                    File f = new File(mAudioFileUri.getPath());
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        } else if (requestCode == ACTIVITY_REQUEST_LOAD_FILE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                // When the URI path starts with this prefix, the file path is read from the
                // MediaStore DATA column; otherwise the image is decoded from a stream and saved
                // again as a local JPEG copy.
                if (selectedImage.getPath().startsWith("content://media")) {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String filePath = cursor.getString(columnIndex);
                    // An empty path leaves mContent unchanged.
                    if (!TextUtils.isEmpty(filePath)) {
                        mContent = new FileContent(Content.Type.PICTURE, filePath);
                    }
                    cursor.close();
                } else {
                    InputStream imageStream = null;
                    try {
                        imageStream = getContentResolver().openInputStream(data.getData());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // A stream that cannot be decoded gives a null bitmap, which
                    // saveBitmapToJpegFile turns into an empty path.
                    final Bitmap selectedBitmap = BitmapFactory.decodeStream(imageStream);

                    mContent = new FileContent(Content.Type.PICTURE,
                            saveBitmapToJpegFile(selectedBitmap));

                    if (imageStream != null) {
                        try {
                            imageStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Only content with a non-empty file path is sent; otherwise a short toast is
                // shown and nothing is sent.
                if (!TextUtils.isEmpty(mContent.getFilePath())) {
                    sendMessage();
                } else {
                    Toast.makeText(this, "Impossibile usare questa foto", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mToolBar.setNavigationIcon(R.drawable.close);

        disableMiniPlayer();

        mMessageBuilder = new MessageBuilder();
        // Uses the uncached manager, keyed by the endpoint string's hashCode, and runs every
        // MESSAGE_REFRESH_TIME milliseconds (2000, or 2 s) while started.
        mSendMessagesHandler = new RepeatingHandler<>(
                mUncachedSpiceManager,
                new SendDeliverableMessagesRequest("https://chat.example/api/message/index.php"),
                "https://chat.example/api/message/index.php".hashCode(),
                new SendMessageRequestListener(),
                MESSAGE_REFRESH_TIME);

        // Runs on the local manager under "request.messageList", so a load already running also
        // reports to the listener sendMessage attaches.
        mMessagesByDescendingDateHandler = new RepeatingHandler<>(
                mLocalSpiceManager,
                new MessagesByDescendingDateRequest(),
                "request.messageList",
                new MessagesByDescendingDateRequestListener(),
                MESSAGE_REFRESH_TIME);

        // The camera or the recorder may answer a new instance of this screen, so the files given
        // to them are kept in the saved state.
        if (savedInstanceState != null) {
            // Restores the files given to the camera or recorder, so a result that reaches a
            // recreated screen still finds its file.
            mPhotoFileUri = savedInstanceState.getParcelable("photoFileUri");
            mAudioFileUri = savedInstanceState.getParcelable("audioFileUri");
        }

        initViews(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoFileUri", mPhotoFileUri);
        outState.putParcelable("audioFileUri", mAudioFileUri);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Delivery stops while the screen is in the background and starts again in onResume.
        mSendMessagesHandler.stop();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The list is loaded once when creation is complete, and after that whenever an enqueue or
        // a delivery succeeds.
        mMessagesByDescendingDateHandler.once();
    }

    @Override
    public void onResume() {
        super.onResume();
        mSendMessagesHandler.start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Otto calls this when a MessageListWrapper subscriber registers, so it gets the latest list
     * at once.
     */
    @Produce
    public MessageListWrapper produceMessapeList() {
        return mMessageListWrapper;
    }

    private class MessageEnqueRequestListener
            implements PendingRequestListener<Boolean> {

        /**
         * The message is kept so that onRequestNotFound can build the enqueue request and the same
         * cache key.
         */
        private MessageImpl1 mMsg;

        public MessageEnqueRequestListener(MessageImpl1 msg) {
            mMsg = msg;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

            resetMessageFields();

        }

        @Override
        public void onRequestNotFound() {
            // Uses the same key as sendMessage and passes this listener, so the result returns
            // here; ALWAYS_EXPIRED makes it run the request rather than reuse a cached result.
            MessageEnqueRequest request = new MessageEnqueRequest(mMsg);
            // no pending request found, execute it
            mLocalSpiceManager.execute(
                    request,
                    "request.message.enque".hashCode() + mMsg.hashCode(),
                    DurationInMillis.ALWAYS_EXPIRED,
                    this);
        }

        @Override
        public void onRequestSuccess(Boolean isSuccess) {

            // Fields are cleared first, then one delivery run sends the queued message and one
            // list load shows it.
            resetMessageFields();

            // Message has been enqued locally, then try to send
            mSendMessagesHandler.once();

            // Refresh message list with new messages (even own messages)
            mMessagesByDescendingDateHandler.once();
        }
    }

    private class MessagesByDescendingDateRequestListener
            implements PendingRequestListener<MessageListWrapper> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // nothing here
        }

        @Override
        public void onRequestNotFound() {
            // nothing here
        }

        @Override
        public void onRequestSuccess(MessageListWrapper responseList) {
            // A null response or an exception while posting sends MessageListWrapper.EMPTY
            // instead, so subscribers still receive a list.
            if (responseList != null) {
                mMessageListWrapper = responseList;
                try {
                    GarsatixBusProvider.getBus().post(responseList);
                } catch (Exception e) {
                    GarsatixBusProvider.getBus().post(MessageListWrapper.EMPTY);
                }
            } else {
                GarsatixBusProvider.getBus().post(MessageListWrapper.EMPTY);
            }
        }
    }

    private class SendMessageRequestListener
            implements PendingRequestListener<Boolean> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Failures, including no network, are ignored here.
            if (spiceException instanceof NoNetworkException) {
                // nothing here
            }
        }

        @Override
        public void onRequestNotFound() {
            // nothing here
        }

        @Override
        public void onRequestSuccess(Boolean isSuccess) {
            // Only a true result starts a list refresh; false or null leaves the list as it is.
            if (isSuccess == Boolean.TRUE) {

                // Message has been successfully delivered to the server,
                // now sync local list
                mMessagesByDescendingDateHandler.once();
            }
        }
    }
}
