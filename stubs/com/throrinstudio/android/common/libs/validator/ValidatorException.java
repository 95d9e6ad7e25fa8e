/*
 * Stand-in for com.throrinstudio.android.common.libs.validator.ValidatorException (throrin19's
 * android-validator library), which no registry serves.
 */
package com.throrinstudio.android.common.libs.validator;

/**
 * Thrown by AbstractValidator.isValid() when a value cannot be checked.
 */
public class ValidatorException extends Exception {

    public ValidatorException(String message) {
        super(message);
    }
}
