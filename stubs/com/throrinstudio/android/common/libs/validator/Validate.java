/*
 * Stand-in for com.throrinstudio.android.common.libs.validator.Validate (throrin19's
 * android-validator library), which no registry serves: only the members the app calls.
 */
package com.throrinstudio.android.common.libs.validator;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * The validators of one field, checked in the order they were added.
 */
public class Validate {

    private final EditText mSourceView;
    private final List<AbstractValidator> mValidators = new ArrayList<AbstractValidator>();

    public Validate(EditText sourceView) {
        mSourceView = sourceView;
    }

    public void addValidator(AbstractValidator validator) {
        mValidators.add(validator);
    }

    /**
     * Checks the field's text. The first validator that fails puts its message on the field as its
     * error and stops the check; when all pass the field's error is cleared.
     *
     * @return true when every validator passed
     */
    public boolean isValid() {
        String value = mSourceView.getText().toString();
        for (AbstractValidator validator : mValidators) {
            String message = null;
            try {
                if (!validator.isValid(value)) {
                    message = validator.getMessage();
                }
            } catch (ValidatorException e) {
                message = e.getMessage();
            }
            if (message != null) {
                mSourceView.setError(message);
                return false;
            }
        }
        mSourceView.setError(null);
        return true;
    }
}
