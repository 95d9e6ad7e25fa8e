/*
 * Hosts the compose screen. It adds a message list fragment into a frame of its own layout and
 * turns each user action into an OptionSendContentEvent posted on the shared bus, so this class
 * never sends anything itself. A typed message is posted from either the keyboard send action or
 * the send button, and the field is then cleared and the keyboard hidden. The camera, photo and
 * audio buttons post events that carry only their type.
 */
package it.garsatix.radiodeejay.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionSendContentEvent;
import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

public class SendContentFragment extends BaseFragment {

    /**
     * Set in onCreateView. hideKeyboard and both send paths read it, so none of them works before
     * the view exists.
     */
    private EditText mEditTextMessage;
    private MessageListFragment mListFragment;

    /**
     * The fragment takes no arguments, so there is no Bundle to restore and everything is rebuilt
     * in onCreateView.
     */
    public static SendContentFragment newInstance() {
        SendContentFragment fragment = new SendContentFragment();
        return fragment;
    }

    /**
     * Needs the field's window token, so mEditTextMessage must already be set. mContext comes from
     * the base class.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root by the inflater.
        View rootView = inflater.inflate(R.layout.fragment_sendcontent, null);
        initLoader(rootView);

        FragmentManager fm = getFragmentManager();
        // The check only decides whether a new list fragment is added. If a fragment with this tag
        // already exists (restored by the fragment manager), mListFragment stays null.
        if (fm.findFragmentByTag(MessageListFragment.TAG) == null) {
            mListFragment = MessageListFragment.newInstance();
            // commit() is asynchronous, so the add runs after this view has been returned and
            // attached, when the frame id inside it can be found.
            fm.beginTransaction().add(R.id.sendcontent_listframe, mListFragment, MessageListFragment.TAG).commit();
        }

        mEditTextMessage = (EditText) rootView.findViewById(R.id.sendcontent_edittext_message);
        mEditTextMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action posts the text, and only a text that is not empty, as the
                // send button does. The listener returns true for every action, so other IME
                // actions are consumed without doing anything.
                if (actionId == EditorInfo.IME_ACTION_SEND && !TextUtils.isEmpty(mEditTextMessage.getText().toString())) {
                    // The post comes before the clear below, so the event already holds the string
                    // when the field is emptied.
                    GarsatixBusProvider.getBus().post(new OptionSendContentEvent(OptionSendContentEvent.Type.MESSAGE_ENTER_PRESSED, mEditTextMessage.getText().toString()));
                    // Hide the keyboard
                    hideKeyboard();
                    mEditTextMessage.setText("");
                }
                return true;
            }
        });
        View button = rootView.findViewById(R.id.send_camera_photo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GarsatixBusProvider.getBus().post(new OptionSendContentEvent(OptionSendContentEvent.Type.FOTOCAMERA_BUTTON_PRESSED));
            }
        });
        button = rootView.findViewById(R.id.send_photo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GarsatixBusProvider.getBus().post(new OptionSendContentEvent(OptionSendContentEvent.Type.FOTO_BUTTON_PRESSED));
            }
        });
        button = rootView.findViewById(R.id.send_audio);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GarsatixBusProvider.getBus().post(new OptionSendContentEvent(OptionSendContentEvent.Type.RECORD_AUDIO_BUTTON_PRESSED));
            }
        });
        button = rootView.findViewById(R.id.send_message);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored, as by the keyboard send action.
                if (TextUtils.isEmpty(mEditTextMessage.getText().toString()))
                    return;
                // Unlike the keyboard path, an exception from posting is swallowed here, so the
                // keyboard is still hidden and the field still cleared.
                try {
                    GarsatixBusProvider.getBus().post(new OptionSendContentEvent(OptionSendContentEvent.Type.MESSAGE_ENTER_PRESSED, mEditTextMessage.getText().toString()));
                } catch (Exception e) {
                }

                // Hide the keyboard
                hideKeyboard();
                mEditTextMessage.setText("");
            }
        });
        // Set on the whole activity window rather than on this fragment's view. The keyboard
        // starts hidden on this screen, and the mode stays on the window until something changes
        // it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen reports the section again.
        WebTrekkUtils.trackAction(mContext, WebTrekkUtils.getAperturaSezione(mContext, WebTrekkUtils.Section.SCRIVI.getValue()));
    }
}
