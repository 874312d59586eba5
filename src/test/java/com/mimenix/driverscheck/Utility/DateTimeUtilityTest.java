/*
 * Checks DateTimeUtility.isBefore with a null second argument. An ISO date for yesterday counts as
 * before, while today and tomorrow do not. An empty string and a dotted day.month.year string both
 * give false.
 */
package com.mimenix.driverscheck.Utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.LocalDate;

/** The expiry check as MainActivity asks it: isBefore(expireDate, null), by whole days against today. */
public class DateTimeUtilityTest {

    @Test
    public void expiryDueOnlyForDaysBeforeToday() {
        assertTrue(DateTimeUtility.isBefore(LocalDate.now().minusDays(1).toString(), null));
        assertFalse(DateTimeUtility.isBefore(LocalDate.now().toString(), null));
        assertFalse(DateTimeUtility.isBefore(LocalDate.now().plusDays(1).toString(), null));
        assertFalse(DateTimeUtility.isBefore("", null));
        assertFalse(DateTimeUtility.isBefore("30.06.2031", null));
    }
}
