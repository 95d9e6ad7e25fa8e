/*
 * Stand-in for com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator
 * (throrin19's android-validator library), which no registry serves: only the members the app calls.
 */
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

/**
 * Fails when the text is empty or only blanks.
 */
public class NotEmptyValidator extends AbstractValidator {

    private final int mErrorMessage;

    /**
     * @param errorMessage string resource shown on the field when it is empty
     */
    public NotEmptyValidator(Context c, int errorMessage) {
        super(c);
        mErrorMessage = errorMessage;
    }

    @Override
    public boolean isValid(String value) {
        return value.trim().length() > 0;
    }

    @Override
    public String getMessage() {
        return mContext.getString(mErrorMessage);
    }
}
