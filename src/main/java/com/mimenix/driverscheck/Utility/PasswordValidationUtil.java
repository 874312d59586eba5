/*
 * Checks a candidate password against regex rules held in Constants. validatePassword combines the
 * four public checks with a whitespace rule. Each check matches the pattern against the whole
 * string.
 */
package com.mimenix.driverscheck.Utility;

import com.mimenix.driverscheck.Constants;

/**
 * The password rules, checked with the Constants.PASSWORD_* patterns. Null never passes.
 */
public final class PasswordValidationUtil {
    /**
     * Only static methods, so no instances are allowed.
     */
    private PasswordValidationUtil() {
    }

    private static boolean matches(final CharSequence value, final String regex) {
        // String.matches must match the entire input, so each pattern has to describe the whole
        // password, not just a part of it.
        return value != null && value.toString().matches(regex);
    }

    /**
     * All four criteria, and no whitespace.
     */
    public static boolean validatePassword(final CharSequence value) {
        // && short-circuits, so the first failing rule stops the checks; for "abc" the length
        // check fails and no other pattern is evaluated.
        return hasAtLeastTwelveCharacters(value)
                && hasAtLeastOneDigit(value)
                && hasAtLeastOneUpperAndLowercaseCharacter(value)
                && hasAtLeastOneSpecialCharacter(value)
                && matches(value, Constants.PASSWORD_NO_WHITESPACES);
    }

    public static boolean hasAtLeastTwelveCharacters(final CharSequence value) {
        return matches(value, Constants.PASSWORD_MIN_TWELVE_LENGTH_REGEX);
    }

    public static boolean hasAtLeastOneDigit(final CharSequence value) {
        return matches(value, Constants.PASSWORD_MIN_ONE_NUMERIC_REGEX);
    }

    public static boolean hasAtLeastOneUpperAndLowercaseCharacter(final CharSequence value) {
        return matches(value, Constants.PASSWORD_MIN_ONE_LOWER_UPPER_REGEX);
    }

    public static boolean hasAtLeastOneSpecialCharacter(final CharSequence value) {
        return matches(value, Constants.PASSWORD_MIN_ONE_SPECIAL_CHARACTER_REGEX);
    }
}
