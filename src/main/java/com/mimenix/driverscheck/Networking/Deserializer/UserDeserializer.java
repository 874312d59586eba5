/*
 * Gson deserializer that builds a User from a large JSON object by copying each field through its
 * setter, reading strings, integers and booleans with the matching getAs call. A flag chosen at
 * construction decides whether nextCheckup is also read. Every key the method touches must be
 * present, since a missing one makes get return null and the chained getter throw, aborting the
 * whole user.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Entity.User;

import java.lang.reflect.Type;

public class UserDeserializer implements JsonDeserializer<User> {

    /**
     * Set only by the one-argument constructor; when true, the JSON must also contain nextCheckup.
     */
    private boolean isByEmail = false;

    /**
     * Leaves isByEmail false, so nextCheckup is neither required nor set.
     */
    public UserDeserializer() { }

    public UserDeserializer(boolean isByEmail) {
        this.isByEmail = isByEmail;
    }

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();

        User user = new User();
        // expireDate is kept as a string, with any date handling left to the entity.
        user.setExpireDate(jsonObj.get("expireDate").getAsString());
        user.setExpireDateRequired(jsonObj.get("expireDateRequired").getAsBoolean());
        user.setUserId(jsonObj.get("userId").getAsInt());
        user.setOrgId(jsonObj.get("orgId").getAsInt());
        // selectCheckupHintFlag and appCiFlag are integers, not booleans, so their JSON values
        // must be numeric.
        user.setSelectCheckupHintFlag(jsonObj.get("selectCheckupHintFlag").getAsInt());
        user.setSalutation(jsonObj.get("salutation").getAsString());
        user.setPrename(jsonObj.get("prename").getAsString());
        user.setName(jsonObj.get("name").getAsString());
        user.setSupportEmail(jsonObj.get("supportEmail").getAsString());
        user.setTagContent(jsonObj.get("tagContent").getAsString());
        user.setTagId(jsonObj.get("tagId").getAsString());
        user.setLicenseNo(jsonObj.get("licenseNo").getAsString());
        user.setUserIdEncrypted(jsonObj.get("userIdEncrypted").getAsString());
        user.setEmail(jsonObj.get("email").getAsString());
        user.setVideoIdentService(jsonObj.get("videoIdentService").getAsBoolean());
        // JSON keys prefixed with "is" (isDriver, isChecker, isAlgoTestOrg) map to setters without
        // that prefix.
        user.setDriver(jsonObj.get("isDriver").getAsBoolean());
        user.setChecker(jsonObj.get("isChecker").getAsBoolean());
        user.setPasswordChanged(jsonObj.get("passwordChanged").getAsBoolean());
        user.setSelfCheckPer(jsonObj.get("selfCheckPer").getAsBoolean());
        user.setAssignmentByChecker(jsonObj.get("assignmentByChecker").getAsBoolean());
        user.setVisualCheckByChecker(jsonObj.get("visualCheckByChecker").getAsBoolean());
        user.setAndroidRootAllowed(jsonObj.get("androidRootAllowed").getAsBoolean());
        user.setCheckupAlwaysAllowed(jsonObj.get("checkupAlwaysAllowed").getAsBoolean());
        user.setTagOrdered(jsonObj.get("tagOrdered").getAsBoolean());
        // tagOrderTstamp is copied as a string rather than a number.
        user.setTagOrderTstamp(jsonObj.get("tagOrderTstamp").getAsString());
        user.setPushNotification(jsonObj.get("pushNotification").getAsBoolean());
        user.setVideoIdentServiceFinished(jsonObj.get("videoIdentServiceFinished").getAsBoolean());
        user.setAppCiFlag(jsonObj.get("appCiFlag").getAsInt());
        user.setAlgoTestOrg(jsonObj.get("isAlgoTestOrg").getAsBoolean());
        user.setCheckupRequired(jsonObj.get("checkupRequired").getAsBoolean());
        // With new UserDeserializer(true) a payload lacking nextCheckup throws, while the default
        // instance ignores the key even when it is present.
        if (isByEmail) {
            user.setNextCheckup(jsonObj.get("nextCheckup").getAsString());
        }

        return user;
    }
}
