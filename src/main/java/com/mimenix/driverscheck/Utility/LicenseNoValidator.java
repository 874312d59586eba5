package com.mimenix.driverscheck.Utility;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * German driving licence numbers: 11 characters, for example "B072RRE2I55". Characters 1-9 are
 * letters or digits, the 10th is the check character and the 11th the issue number.
 * <p>
 * Check rule: each of the first nine characters is weighted 9, 8, ..., 1 (digits by their value,
 * letters A=10 ... Z=35); the sum modulo 11 is the check character, 10 written as 'X'. For the
 * sample: B*9 + 0*8 + 7*7 + 2*6 + R*5 + R*4 + E*3 + 2*2 + I*1 = 467, 467 mod 11 = 5.
 */
public final class LicenseNoValidator {
    private static final int LENGTH = 11;
    private static final Pattern FORMAT = Pattern.compile("[A-Z0-9]{9}[0-9X][A-Z0-9]");
    private static final Pattern TOKEN = Pattern.compile("[A-Z0-9]{11}");

    private LicenseNoValidator() {
    }

    /**
     * Format and check character; upper case only.
     */
    public static boolean isLicenseNumberValid(final String licenseNo) {
        if (licenseNo == null || !FORMAT.matcher(licenseNo).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += Character.digit(licenseNo.charAt(i), 36) * (9 - i);
        }
        int check = sum % 11;
        return licenseNo.charAt(9) == (check == 10 ? 'X' : (char) ('0' + check));
    }

    /**
     * The licence number found in an OCR text: first a valid number anywhere in the text with the
     * spaces removed, else an 11-character word, made valid by the fewest swaps of the usual OCR
     * confusions (O/0, I/1, S/5, B/8) where that is possible, else as read (callers validate it
     * again). "" when there is none, null for a null text.
     */
    public static String getCandidateForLicenseNo(final String ocrText) {
        if (ocrText == null) {
            return null;
        }
        String upper = ocrText.toUpperCase(Locale.ROOT);
        String compact = upper.replaceAll("\\s", "");
        for (int i = 0; i + LENGTH <= compact.length(); i++) {
            String candidate = compact.substring(i, i + LENGTH);
            if (isLicenseNumberValid(candidate)) {
                return candidate;
            }
        }
        for (String word : upper.trim().split("\\s+")) {
            if (TOKEN.matcher(word).matches()) {
                return repair(word);
            }
        }
        return "";
    }

    /**
     * Whether a scanned number is the given own number. Case and spaces are ignored, and so are
     * the usual OCR confusions O/0, I/1, S/5 and B/8.
     */
    public static boolean getEqualityForLicenseNos(final String own, final String scanned) {
        if (own == null || scanned == null) {
            return false;
        }
        String normalizedOwn = normalize(own);
        return !normalizedOwn.isEmpty() && normalizedOwn.equals(normalize(scanned));
    }

    /**
     * Whether the OCR text read in the traffic sign area of the back side contains the last six
     * characters of the own number, with the same tolerance as getEqualityForLicenseNos.
     */
    public static boolean validateTrafStringLicNo(final String lastSixOfOwn, final String ocrText) {
        if (lastSixOfOwn == null || ocrText == null) {
            return false;
        }
        String expected = normalize(lastSixOfOwn);
        return !expected.isEmpty() && normalize(ocrText).contains(expected);
    }

    private static String repair(final String word) {
        String from = "O0I1S5B8", to = "0O1I5S8B";
        int[] swappable = new int[LENGTH];
        int count = 0;
        for (int i = 0; i < LENGTH; i++) {
            if (from.indexOf(word.charAt(i)) >= 0) {
                swappable[count++] = i;
            }
        }
        for (int swaps = 1; swaps <= count; swaps++) {
            for (int mask = 1; mask < 1 << count; mask++) {
                if (Integer.bitCount(mask) != swaps) {
                    continue;
                }
                char[] chars = word.toCharArray();
                for (int k = 0; k < count; k++) {
                    if ((mask & 1 << k) != 0) {
                        chars[swappable[k]] = to.charAt(from.indexOf(chars[swappable[k]]));
                    }
                }
                if (isLicenseNumberValid(new String(chars))) {
                    return new String(chars);
                }
            }
        }
        return word;
    }

    private static String normalize(final String text) {
        return text.toUpperCase(Locale.ROOT).replaceAll("\\s", "")
                .replace('O', '0').replace('I', '1').replace('S', '5').replace('B', '8');
    }
}
