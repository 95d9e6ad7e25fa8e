/*
 * Collects the user's phone number, e-mail address and privacy consent before content is sent.
 * Both fields are prefilled from the stored chat preferences. On submit, a phone number without a
 * leading "+" gets "+39", and the form validators run. Consent is then required; if given, the
 * keyboard is hidden, both values are saved with Utilities.setChatPreference, and an
 * OptionSendContentEvent of type ACCEPT_BUTTON_PRESSED is posted on the bus for subscribers to
 * continue. Tapping the privacy label opens the privacy page in WebViewDetailActivity.
 */
package it.garsatix.radiodeejay.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.EmailValidator;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import it.garsatix.radiodeejay.Environment;
import it.garsatix.radiodeejay.R;
import it.garsatix.radiodeejay.activities.WebViewDetailActivity;
import it.garsatix.radiodeejay.bus.GarsatixBusProvider;
import it.garsatix.radiodeejay.bus.events.OptionSendContentEvent;
import it.garsatix.radiodeejay.utils.Utilities;
import it.garsatix.radiodeejay.utils.validators.CustomPhoneValidator;

/**
 * Form asking the user for phone number, e-mail and privacy consent before sending content.
 */
public class PermissionFragment extends BaseFragment {

    /**
     * Holds the phone and e-mail Validate objects. It is built in onCreateView and run by the
     * submit listener.
     */
    Form mForm;
    private EditText mEditTextPhone;
    private EditText mEditTextEmail;
    private SwitchCompat mPrivacySwitch;

    public static PermissionFragment newInstance() {
        PermissionFragment fragment = new PermissionFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_permission, null);

        mEditTextPhone = (EditText) v.findViewById(R.id.permission_edittext_phone);
        mEditTextEmail = (EditText) v.findViewById(R.id.permission_edittext_email);

        mPrivacySwitch = (SwitchCompat) v.findViewById(R.id.permission_privacy);

        String phonePref = Utilities.getChatPreferenceTelephone(mContext);
        mEditTextPhone.setText(phonePref);

        String emailPref = Utilities.getChatPreferenceMail(mContext);
        mEditTextEmail.setText(emailPref);

        // The switch is pre-checked only when both stored values are non-empty, such as after an
        // earlier submit saved them. With one or both missing, it stays as the layout sets it.
        if (!TextUtils.isEmpty(phonePref) && !TextUtils.isEmpty(emailPref)) {
            mPrivacySwitch.setChecked(Boolean.TRUE);
        }

        /*
         * Validator to be sure form data to be sent is correct.
         */
        Validate phoneValidator = new Validate(mEditTextPhone);
        // The phone field must be non-empty and must also pass CustomPhoneValidator. That check
        // sees the number after the submit handler has added any "+39" prefix.
        phoneValidator.addValidator(new NotEmptyValidator(mContext, R.string.msg_field_required));
        phoneValidator.addValidator(new CustomPhoneValidator(mContext));

        Validate emailValidator = new Validate(mEditTextEmail);
        emailValidator.addValidator(new NotEmptyValidator(mContext, R.string.msg_field_required));
        // The e-mail field must be non-empty and a valid address; a bad address reports
        // msg_no_mail.
        emailValidator.addValidator(new EmailValidator(mContext, R.string.msg_no_mail));

        mForm = new Form();
        mForm.addValidates(phoneValidator);
        mForm.addValidates(emailValidator);

        //send OK button pressed, check data in form
        v.findViewById(R.id.permission_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The prefix is added before validation and stays in the field even if validation
                // then fails. For example, "3331234567" becomes "+393331234567". An empty field is
                // left empty so NotEmptyValidator reports it, and a value already starting with
                // "+" is untouched.
                if (!TextUtils.isEmpty(mEditTextPhone.getText().toString()) && !mEditTextPhone.getText().toString().startsWith("+")) {
                    mEditTextPhone.setText("+39" + mEditTextPhone.getText().toString());
                }
                mEditTextPhone.clearFocus();
                mEditTextEmail.clearFocus();

                // If any validator fails, nothing is saved or posted.
                if (!mForm.validate()) {
                    return;
                }

                // Privacy consent is required
                if (!mPrivacySwitch.isChecked()) {
                    // The dialog only informs the user. The handler returns without saving, so the
                    // user must turn the switch on and submit again.
                    new AlertDialog.Builder(mContext)
                            .setMessage(mContext.getString(R.string.permission_permission_params_error))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                    return;
                }


                // The keyboard is hidden twice: once right away, and once more from a Runnable
                // queued on the view, which runs after the current click handling finishes.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        // Hide keyboard
                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                });

                // Hide keyboard
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Store chat data to preferences
                Utilities.setChatPreference(mContext, mEditTextPhone.getText().toString(), mEditTextEmail.getText().toString());

                // Notify bus subscribers
                GarsatixBusProvider.getBus().post(new OptionSendContentEvent(OptionSendContentEvent.Type.ACCEPT_BUTTON_PRESSED));
            }
        });

        ((TextView) v.findViewById(R.id.privacy_label)).setText(Html.fromHtml(mContext.getString(R.string.privacy_text)));
        // The listener is on the whole label, with no link handling, so a tap anywhere on the
        // privacy text opens the page.
        v.findViewById(R.id.privacy_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(mContext, WebViewDetailActivity.class);

                Bundle bundle = new Bundle();

                bundle.putString("webview_url", Environment.url("http://www.radio.example/privacy/privacy-app-android/"));

                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }

        });

        // The soft-input mode is set on the host activity's window, so it also affects other
        // content in that activity. Prefilled fields will not pop up the keyboard when the window
        // is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return v;
    }
}
