package com.mimenix.driverscheck.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoleDecoder {

    public enum Role {
        admin, accountManager, checker, fleetManager, driver
    }

    private static final Map<Integer, Role> roleMap = new HashMap<>();

    static {
        roleMap.put(16, Role.admin);
        roleMap.put(8, Role.accountManager);
        roleMap.put(4, Role.checker);
        roleMap.put(2, Role.fleetManager);
        roleMap.put(1, Role.driver);
    }

    public static List<Role> decodeRoles(int roleMask) {
        List<Role> roles = new ArrayList<>();
        int base = 16;
        int i = 0;
        for (i = 0; i < 20; i++) {
            // Bits are taken from highest to lowest, so roles come out admin first; mask 10 gives
            // accountManager (8) then fleetManager (2).
            if(base > 0 && base <= roleMask){
                roleMask -= base;
                roles.add(roleMap.get(base));
                if(roleMask <= 0){
                    break;
                }
            }
            base = base / 2; //move on to the next lower power of 2
        }

        //fall back to driver only if the mask could not be fully decoded within 20 steps
        if(i == 20){
            // Reached only when the loop never breaks, i.e. the remainder never fell to zero; the
            // whole result is then just driver.
            roles.clear();
            roles.add(Role.driver);
        }

        return roles;
    }
}
