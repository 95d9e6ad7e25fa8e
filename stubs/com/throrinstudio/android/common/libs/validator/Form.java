/*
 * Stand-in for com.throrinstudio.android.common.libs.validator.Form (throrin19's android-validator
 * library), which no registry serves: only the members the app calls.
 */
package com.throrinstudio.android.common.libs.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a form, each with its validators.
 */
public class Form {

    private final List<Validate> mValidates = new ArrayList<Validate>();

    public void addValidates(Validate validate) {
        mValidates.add(validate);
    }

    /**
     * Checks every field, so each wrong one shows its error, not only the first.
     *
     * @return true when every field is valid
     */
    public boolean validate() {
        boolean valid = true;
        for (Validate validate : mValidates) {
            if (!validate.isValid()) {
                valid = false;
            }
        }
        return valid;
    }
}
