package it.garsatix.radiodeejay.utils.validators;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

import it.garsatix.radiodeejay.R;

/**
 * Checks a phone number in international form: "+", the country code and the number, 8 to 15
 * digits in all (e.g. "+393331234567"); spaces, dots, dashes and slashes between the digits are
 * allowed. PermissionFragment puts "+39" in front of a number typed without a "+".
 */
public class CustomPhoneValidator extends AbstractValidator {

    public CustomPhoneValidator(Context c) {
        super(c);
    }

    @Override
    public boolean isValid(String value) {
        // Separators are stripped first, so "+39 333-123.4567" is matched as "+393331234567". A
        // null value throws here.
        String digits = value.replaceAll("[\\s./-]", "");
        // The first digit after "+" must not be 0, so "+0391234567" fails even though it has 10
        // digits.
        return digits.matches("\\+[1-9][0-9]{7,14}");
    }

    @Override
    public String getMessage() {
        return mContext.getString(R.string.msg_no_phone);
    }
}
