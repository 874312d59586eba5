/*
 * Checks LicenseNoValidator in three ways. First, whether an eleven-character number passes both
 * its format and its check character. Second, how a candidate is pulled out of OCR text, with
 * spaces, prefixes and letter-digit confusions such as O for 0 or S for 5 repaired. Third, how
 * whole numbers and last-six fragments are compared while allowing the same confusions.
 */
package com.mimenix.driverscheck.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseNoValidatorTest {

    @Test
    public void validityIsFormatAndCheckCharacter() {
        for (String no : new String[]{"M1450AB1201", "F0250XY4581", "K3120QR7811", "B072RRE2I55", "K7264MN3PX2"})
            assertTrue(no, LicenseNoValidator.isLicenseNumberValid(no));
        // The rejected cases are a changed check digit, ten and twelve characters, lowercase
        // letters, a digit where a letter belongs, and null.
        for (String no : new String[]{"M1450AB1211", "F0250XY458", "F0250XY45811", "f0250xy4581", "K7264MN3P02", null})
            assertFalse(no, LicenseNoValidator.isLicenseNumberValid(no));
    }

    @Test
    public void candidateIsFoundInOcrTextAndRepairedFromConfusions() {
        assertEquals("F0250XY4581", LicenseNoValidator.getCandidateForLicenseNo("5. F0250 XY4581"));
        assertEquals("F0250XY4581", LicenseNoValidator.getCandidateForLicenseNo("FO250XY4581"));
        assertEquals("M1450AB1201", LicenseNoValidator.getCandidateForLicenseNo("m14S0ab12o1"));
        // Text that holds no number gives an empty string, not null.
        assertEquals("", LicenseNoValidator.getCandidateForLicenseNo("FUHRERSCHEIN"));
    }

    @Test
    public void sameNumberAndLastSixAllowForConfusions() {
        assertTrue(LicenseNoValidator.getEqualityForLicenseNos("F0250XY4581", "FO25O XY4S81"));
        assertFalse(LicenseNoValidator.getEqualityForLicenseNos("F0250XY4581", "K3120QR7811"));
        // Two empty numbers never count as equal.
        assertFalse(LicenseNoValidator.getEqualityForLicenseNos("", ""));
        assertTrue(LicenseNoValidator.validateTrafStringLicNo("XY4581", "12. 79 XY4S8l XY458I"));
        assertTrue(LicenseNoValidator.validateTrafStringLicNo("AB1201", "A8 12O1"));
        assertFalse(LicenseNoValidator.validateTrafStringLicNo("XY4581", "XY4518"));
    }
}
