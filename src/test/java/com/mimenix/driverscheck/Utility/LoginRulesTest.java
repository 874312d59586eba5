/*
 * Checks RoleDecoder's bit mask decoding and PasswordValidationUtil's four password criteria, each
 * criterion on its own and the overall verdict from validatePassword.
 */
package com.mimenix.driverscheck.Utility;

import static org.junit.Assert.assertEquals;

import com.mimenix.driverscheck.Utility.RoleDecoder.Role;

import org.junit.Test;

import java.util.Arrays;

/** The rules the login jobs rest on: role decoding of the login reply and the password criteria. */
public class LoginRulesTest {

    @Test
    public void roleMaskDecodesHighestRoleFirst() {
        // From these cases the bits are: 1 driver, 2 fleet manager, 4 checker, 8 account manager
        // and 16 admin. Roles are listed from the highest bit down, so 5 = 4 + 1 gives checker and
        // then driver.
        assertEquals(Arrays.asList(Role.checker, Role.driver), RoleDecoder.decodeRoles(5));
        assertEquals(Arrays.asList(Role.driver), RoleDecoder.decodeRoles(1));
        assertEquals(Arrays.asList(Role.fleetManager), RoleDecoder.decodeRoles(2));
        assertEquals(Arrays.asList(Role.accountManager, Role.fleetManager), RoleDecoder.decodeRoles(10));
        assertEquals(Arrays.asList(Role.admin, Role.accountManager, Role.checker, Role.fleetManager, Role.driver),
                RoleDecoder.decodeRoles(31));
    }

    /** Each password: whether it passes, then its four criteria (12 chars, digit, upper and lower, special). */
    @Test
    public void passwordCriteria() {
        // Each row holds the password, the expected overall result, and its criterion bits. The
        // row with a space passes all four criteria yet fails overall, so validatePassword checks
        // more than these four.
        Object[][] cases = {
                {"Neues#Passwort1", true, "1111"},
                {"neues#passwort1", false, "1101"},
                {"NEUES#PASSWORT1", false, "1101"},
                {"Neues#Pass1", false, "0111"},
                {"NeuesPasswort1", false, "1110"},
                {"Neues#Passwort", false, "1011"},
                {"Neues# Passwort1", false, "1111"},
                {"", false, "0000"},
        };
        for (Object[] c : cases) {
            String pw = (String) c[0];
            // Starting with an empty string makes the four chars join as text; adding chars alone
            // would sum their numeric codes.
            String criteria = "" + bit(PasswordValidationUtil.hasAtLeastTwelveCharacters(pw))
                    + bit(PasswordValidationUtil.hasAtLeastOneDigit(pw))
                    + bit(PasswordValidationUtil.hasAtLeastOneUpperAndLowercaseCharacter(pw))
                    + bit(PasswordValidationUtil.hasAtLeastOneSpecialCharacter(pw));
            assertEquals(pw, c[2], criteria);
            assertEquals(pw, c[1], PasswordValidationUtil.validatePassword(pw));
        }
    }

    private static char bit(boolean b) {
        return b ? '1' : '0';
    }

    @Test
    public void roleMaskWithoutRoleFallsBackToDriver() {
        // A mask of zero gives driver, not an empty list.
        assertEquals(Arrays.asList(Role.driver), RoleDecoder.decodeRoles(0));
    }
}
