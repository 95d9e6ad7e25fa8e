/*
 * Stand-in for com.throrinstudio.android.common.libs.validator.validator.EmailValidator
 * (throrin19's android-validator library), which no registry serves: only the members the app calls.
 */
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;
import android.util.Patterns;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

/**
 * Fails when the text is not an e-mail address (android.util.Patterns.EMAIL_ADDRESS).
 */
public class EmailValidator extends AbstractValidator {

    private final int mErrorMessage;

    /**
     * @param errorMessage string resource shown on the field when the address is wrong
     */
    public EmailValidator(Context c, int errorMessage) {
        super(c);
        mErrorMessage = errorMessage;
    }

    @Override
    public boolean isValid(String value) {
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    @Override
    public String getMessage() {
        return mContext.getString(mErrorMessage);
    }
}
