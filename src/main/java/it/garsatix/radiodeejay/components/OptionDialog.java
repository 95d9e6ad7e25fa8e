/*
 * Shows a caller-supplied list of options in a title-less dialog of fixed width. A factory builds
 * an OptionsAdapter from the context and option type, optionally with an explicit list, and stores
 * it with the click listener in instance fields. onCreate closes the dialog when the adapter is
 * missing, onCreateView binds adapter and listener to the layout's list, and onStart sizes the
 * window.
 */
package it.garsatix.radiodeejay.components;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.adapters.OptionsAdapter;
import it.garsatix.radiodeejay.models.dialog.OptionItem;

import java.util.List;

public class OptionDialog extends DialogFragment {

    /**
     * Set only by the factories; a null value marks a dialog recreated without them.
     */
    private OptionsAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OptionsAdapter.OptionType mOptionType;

    /**
     * Fields are set directly rather than through arguments, so a dialog recreated by the system
     * (rotation, process restore) has a null adapter and listener, and onCreate closes it.
     */
    public static OptionDialog newInstance(Context ctx, OptionsAdapter.OptionType optionType, AdapterView.OnItemClickListener onItemClickListener) {
        OptionDialog optionDialog = new OptionDialog();
        optionDialog.mOptionType = optionType;
        optionDialog.mAdapter = new OptionsAdapter(ctx, optionType);
        optionDialog.mOnItemClickListener = onItemClickListener;
        return optionDialog;
    }

    /**
     * Builds the adapter from the given options list rather than from the option type alone.
     */
    public static OptionDialog newInstance(Context ctx, OptionsAdapter.OptionType optionType, List<OptionItem> options, AdapterView.OnItemClickListener onItemClickListener) {
        OptionDialog optionDialog = new OptionDialog();
        optionDialog.mOptionType = optionType;
        optionDialog.mAdapter = new OptionsAdapter(ctx, optionType, options);
        optionDialog.mOnItemClickListener = onItemClickListener;
        return optionDialog;
    }

    /**
     * Returns null when the dialog was not built through a factory.
     */
    public OptionsAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated through the default constructor: with no adapter nor listener the list would
        // be empty and do nothing, so the dialog is closed instead.
        if (mAdapter == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the root element's layout attributes are ignored; the window size is
        // set in onStart instead.
        View rootView = inflater.inflate(R.layout.option_dialog_fragment, null);
        // Must run before the dialog's content view is set, which DialogFragment does after
        // onCreateView returns; requesting the feature later throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ListView listView = (ListView) rootView.findViewById(R.id.genericList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mOnItemClickListener);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, so there is no window to
        // size.
        if(getDialog() == null) return;
        getDialog().getWindow().setLayout(
                getResources().getDimensionPixelSize(R.dimen.option_dialog_width),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

}
