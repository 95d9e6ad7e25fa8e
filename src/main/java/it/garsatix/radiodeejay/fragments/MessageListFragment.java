/*
 * Shows a growing list of messages received on the Otto bus and opens a message's file when it is
 * tapped. onCreate creates one list and gives it to the adapter. Each MessageListWrapper event
 * then appends the new tail of the wrapper's messages to that list, refreshes the adapter and
 * scrolls down. The fragment is registered on the bus only between onResume and onPause, so events
 * are delivered only while it is resumed.
 */
package it.garsatix.radiodeejay.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.adapters.MessageListAdapter;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.models.content.MessageImpl1;
import it.garsatix.radiodeejay.models.content.MessageListWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MessageListFragment extends ListFragment {

    public static final String TAG = "fragment.messageList";

    private static final String ARG_LISTWRAPPER = TAG + ".listWrapper";

    ListView mListView;

    @NotNull
    private MessageListAdapter mAdapter;

    /**
     * The same instance is handed to the adapter in onCreate, and the code only mutates it.
     * Replacing it would disconnect the list from what the adapter shows.
     */
    @NotNull
    private List<MessageImpl1> mMessageList;

    public static MessageListFragment newInstance() {

        MessageListFragment f = new MessageListFragment();

        return f;
    }

    /**
     * File opening based on file mime-types.
     *
     * @param file {@link File}
     */
    private void openFilePreview(File file) {
        Intent target = new Intent();
        target.setAction(Intent.ACTION_VIEW);
        //obtain embedded uri and mime-type from file
        Uri selectedUri = Uri.fromFile(file);
        // The extension is read from the file URI string. If the extension is unknown,
        // getMimeTypeFromExtension returns null and the intent carries no type.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(selectedUri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        target.setDataAndType(selectedUri, mimeType);
        startActivity(target);
    }

    private void updateAdapter(MessageListWrapper listWrapper) {
        // The two prevSize lines reduce to the current local size. With 3 local messages and 5 in
        // the wrapper: 5 - (5 - 3) = 3, so indexes 3 and 4 are appended. This assumes the wrapper
        // list extends the local list in the same order. A shorter wrapper makes the loop run zero
        // times.
        if(mMessageList.size() != listWrapper.messages.size()) {
            int prevSize = listWrapper.messages.size();

            prevSize = listWrapper.messages.size() - (prevSize - mMessageList.size());

            for (int i = prevSize; i < listWrapper.messages.size(); i++) {
                MessageImpl1 message = (MessageImpl1) listWrapper.messages.get(i);
                // The contains check skips any message already in the list.
                if(!mMessageList.contains(message)) {
                    mMessageList.add(message);
                }
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void listenMessageListWrapper(MessageListWrapper listWrapper) {

        if (listWrapper != null) {
            updateAdapter(listWrapper);

            // Scrolls toward the end so the newest message becomes visible.
            mListView.smoothScrollToPosition(mMessageList.size());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessageList = new ArrayList<>();

        mAdapter = new MessageListAdapter(getActivity(), mMessageList);

        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_messagelist, null);
        mListView = (ListView) root.findViewById(android.R.id.list);
        return root;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The position indexes the local list directly, matching the adapter's order. Any failure
        // while opening, such as a missing content object or no app for the intent, is caught and
        // printed.
        MessageImpl1 message = mMessageList.get(position);
        try {
            openFilePreview(new File(message.getContent().getFilePath()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, mirroring the registration after super.onResume.
        GarsatixBusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        GarsatixBusProvider.getBus().register(this);
    }
}
