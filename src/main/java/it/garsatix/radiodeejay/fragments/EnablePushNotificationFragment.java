/*
 * Shows a two-item, numbered list of places where push notifications can be enabled, and turns the
 * links inside it into in-app actions. onCreateView builds the list as HTML from two string
 * resources and passes it to setTextViewHTML. setTextViewHTML parses the HTML and hands each
 * URLSpan to makeLinkClickable. makeLinkClickable swaps the span for a ClickableSpan whose action
 * depends on the stored push-notification preference.
 */
package it.garsatix.radiodeejay.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.BaseNoDrawerActivity;
import it.garsatix.radiodeejay.activities.FirstLevelActivity;
import it.garsatix.radiodeejay.utils.FragmentResolver;
import it.garsatix.radiodeejay.utils.Utilities;

/**
 * Fragment explaining where push notifications can be enabled: the app settings or the system notification settings.
 */
public class EnablePushNotificationFragment extends BaseFragment {

    private TextView options;

    public static EnablePushNotificationFragment newInstance() {

        EnablePushNotificationFragment fragment = new EnablePushNotificationFragment();

        return fragment;

    }

    /**
     * Reuses the original span's start, end and flags so the new span covers exactly the same
     * text. The URLSpan's own URL is never read, so every link in the text triggers the same
     * action.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // When the preference is off, the user is sent to the in-app IMPOSTAZIONI screen.
                // Otherwise the call is delegated to Utilities.goToAppSettings.
                if (!Utilities.getPreferencePushNotification(getContext())) {

                    Intent i = new Intent(getContext(), FirstLevelActivity.class);
                    FragmentResolver.Type.writeToIntent(i, FragmentResolver.Type.IMPOSTAZIONI);

                    // With SINGLE_TOP, an existing FirstLevelActivity at the top of the stack
                    // receives the intent instead of a new copy being stacked.
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    getContext().startActivity(i);
                    // A host without a drawer is finished after navigating, so Back does not
                    // return to it.
                    if (getActivity() instanceof BaseNoDrawerActivity) {
                        getActivity().finish();
                    }
                } else {
                    Utilities.goToAppSettings(getActivity());
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // The URLSpan is removed because it is itself a ClickableSpan over the same range. If it
        // stayed, LinkMovementMethod could pick it and open its URL instead of running the custom
        // action.
        strBuilder.removeSpan(span);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_enable_notification, null);

        options = (TextView) v.findViewById(R.id.options_label);

        int optionsNumber = 2;

        String content = "";

        // Each option is formatted with i + 1, giving "1" and "2", and is followed by two line
        // breaks.
        for (int i = 0; i < optionsNumber; i++) {
            switch (i) {
                case 0:
                    content += getString(R.string.attiva_notifiche_opt_settings, i + 1) + "<br /><br />";
                    break;
                case 1:
                    content += getString(R.string.attiva_notifiche_opt_notifications, i + 1) + "<br /><br />";
                    break;
            }
        }

        setTextViewHTML(options, content);

        return v;
    }

    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod, the spans in the TextView would not receive click events.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
