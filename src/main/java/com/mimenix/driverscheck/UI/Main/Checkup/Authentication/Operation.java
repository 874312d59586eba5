/*
 * Names what a confirmation finalizes: one's own or another user's checkup, or a tagless or tag
 * assignment.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.Authentication;

public enum Operation {
    SELF_CHECKUP,
    FOREIGN_CHECKUP,
    TAGLESS_ASSIGN,
    TAG_ASSIGN
}
