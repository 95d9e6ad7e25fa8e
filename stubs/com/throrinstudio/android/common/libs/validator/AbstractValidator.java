/*
 * Stand-in for com.throrinstudio.android.common.libs.validator.AbstractValidator (throrin19's
 * android-validator library), which no registry serves: the base of every validator.
 */
package com.throrinstudio.android.common.libs.validator;

import android.content.Context;

/**
 * One rule a field's text must follow.
 */
public abstract class AbstractValidator {

    protected Context mContext;

    public AbstractValidator(Context c) {
        mContext = c;
    }

    /**
     * @param value the field's text
     * @return true when the text follows the rule
     * @throws ValidatorException when the text cannot be checked; it counts as not valid and its
     *                            message is shown on the field
     */
    public abstract boolean isValid(String value) throws ValidatorException;

    /**
     * The error shown on the field when isValid() is false.
     */
    public abstract String getMessage();
}
