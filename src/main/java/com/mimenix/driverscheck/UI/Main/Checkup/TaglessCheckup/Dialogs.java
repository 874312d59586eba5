/*
 * Lists the four hint dialogs CheckupHintDialog can show. getNiceName maps each to a short fixed
 * label, and a null argument throws a NullPointerException at the switch.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup;

public enum Dialogs
{
    DIALOG_ENVIRONMENTAL_CONDITIONS,
    DIALOG_SWIVEL_TOO_FAST,
    DIALOG_SUPPORT,
    LICENCE_NO_UNKNOWN;
    
    public static String getNiceName(Dialogs dialog)
    {
        switch(dialog){
            
            case DIALOG_ENVIRONMENTAL_CONDITIONS: return "env";
            case DIALOG_SWIVEL_TOO_FAST:          return "swivel";
            case DIALOG_SUPPORT:                  return "support";
            case LICENCE_NO_UNKNOWN:              return "l_unknown";
            default:                              return "unknown";
        }
    }
}
