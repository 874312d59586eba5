/*
 * Names four checkup hint kinds, each carrying a fixed integer from 1 to 4 that getValue returns.
 */
package com.mimenix.driverscheck.UI.VideoIdent;

public enum CheckupHintFlag {
    NOIDENT(1), TAG(2), LICENCE(3), UNVALIDLICENCE(4);

    private final int value;

    CheckupHintFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
