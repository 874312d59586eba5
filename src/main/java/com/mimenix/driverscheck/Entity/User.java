/*
 * Holds one account's profile, role and permission flags, filled through setters, plus a static
 * slot that keeps the signed-in user for the whole app. Network actions pass this user's userId to
 * the Repository singleton, so userId must be set before any of them is called. Some of these
 * methods catch every exception and return an empty CredentialsResponse or false. The others let
 * it propagate to the caller. refresh() updates checkupRequired and nextCheckup, and methods such
 * as allowCheckup and getAllowedCheckupMethods work out what the user may do from the stored
 * flags.
 */
package com.mimenix.driverscheck.Entity;

import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.Networking.Responses.CredentialsResponse;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.CheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.TagCheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup.TaglessCheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.VisualCheckupMethod;
import com.mimenix.driverscheck.Utility.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class User {

    /**
     * Never null once it has been read or set: both the getter and the setter turn null into "".
     */
    private String expireDate;
    private boolean expireDateRequired = false;

    private int userId;
    private int orgId;
    private int selectCheckupHintFlag;
    private String salutation;
    private String name;
    private String prename;
    private String supportEmail;
    private String tagContent;
    private String tagId;
    private String licenseNo;
    private String userIdEncrypted;
    private String email;
    private boolean videoIdentService;
    private boolean isDriver;
    private boolean isChecker;
    private boolean passwordChanged;
    private boolean selfCheckPer;
    private boolean assignmentByChecker;
    private boolean visualCheckByChecker;
    /**
     * Read only in inverted form through isAndroidRootNotAllowed, so a new User, whose default is
     * false, reports root as not allowed.
     */
    private boolean androidRootAllowed;
    private boolean checkupAlwaysAllowed;
    private boolean tagOrdered;
    private String tagOrderTstamp;
    private boolean pushNotification;
    private boolean videoIdentServiceFinished;
    /**
     * Compared against the CIType constants; the default 0 equals CIType.NORMAL.
     */
    private int appCiFlag;
    private boolean isAlgoTestOrg;
    /**
     * Raw server string, parsed on demand by getNextCheckupDate; it is set to null when refresh
     * fails to fetch it.
     */
    private String nextCheckup;
    /**
     * Stays false until refresh or setCheckupRequired changes it.
     */
    private boolean checkupRequired = false;

    //region Getter Setter
    public String getExpireDate() {
        // Replaces null with "" and stores it, so from then on toString shows '' instead of null
        // for this field.
        if (expireDate == null) {
            expireDate = "";
        }
        return expireDate;
    }
    public boolean getExpiredDateRequired(){
        return this.expireDateRequired;
    }

    /**
     * True only when appCiFlag is exactly CIType.VW (1); NORMAL (0) and any other value give
     * false.
     */
    public boolean isVW() {
        return appCiFlag == CIType.VW;
    }

    public boolean isVideoIdentServiceFinished() {
        return videoIdentServiceFinished;
    }

    public boolean isPushNotificationActive() {
        return pushNotification;
    }

    public String getTagOrderTstamp() {
        return tagOrderTstamp;
    }

    public boolean isTagOrdered() {
        return tagOrdered;
    }

    public boolean isTestOrg() {
        return isAlgoTestOrg;
    }

    public String getUserIdEncrypted() {
        return this.userIdEncrypted;
    }

    public boolean isVideoIdentActive() {
        return videoIdentService;
    }

    public int getUserId() {
        return userId;
    }

    public int getOrgId() {
        return this.orgId;
    }

    public int getSelectCheckupHintFlag() {
        return selectCheckupHintFlag;
    }

    public String getSalutation() {
        return salutation;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Plain concatenation, so a missing part prints as "null", for example prename null and name
     * "Muster" give "null Muster".
     */
    public String getFullName() {
        return getFirstName() + " " + getName();
    }

    public String getFirstName() {
        return this.prename;
    }

    /**
     * Returns "" instead of null, so callers can test for emptiness with equals("") without a null
     * check.
     */
    public String getTagContent() {
        return tagContent == null ? "" : tagContent;
    }

    public String getLicenseNo() {
        return licenseNo == null ? "" : licenseNo;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public boolean isDriver() {
        return this.isDriver;
    }

    public boolean isChecker() {
        return this.isChecker;
    }

    /**
     * Inverts the stored flag; passwordChanged defaults to false, so a new User reports that the
     * initial password is still unchanged.
     */
    public boolean isInitialPasswordNotChanged() {
        return !passwordChanged;
    }

    public boolean isSelfCheckAllowed() {
        return selfCheckPer;
    }

    public boolean isAssignmentByChecker() {
        return assignmentByChecker;
    }

    public boolean isVisualCheckByChecker() {
        return visualCheckByChecker;
    }

    public boolean isAndroidRootNotAllowed() {
        return androidRootAllowed == false;
    }

    public boolean isCheckupAlwaysAllowed() {
        return checkupAlwaysAllowed;
    }

    public String getTagId() {
        return tagId == null ? "" : tagId;
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * Turns null into "" so that the field stays non-null, matching getExpireDate.
     */
    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate == null ? "" : expireDate;
    }

    public void setExpireDateRequired(boolean expireDateRequired) {
        this.expireDateRequired = expireDateRequired;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public void setSelectCheckupHintFlag(int selectCheckupHintFlag) {
        this.selectCheckupHintFlag = selectCheckupHintFlag;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrename(String prename) {
        this.prename = prename;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public void setUserIdEncrypted(String userIdEncrypted) {
        this.userIdEncrypted = userIdEncrypted;
    }

    public void setVideoIdentService(boolean videoIdentService) {
        this.videoIdentService = videoIdentService;
    }

    public void setDriver(boolean driver) {
        isDriver = driver;
    }

    public void setChecker(boolean checker) {
        isChecker = checker;
    }

    public void setPasswordChanged(boolean passwordChanged) {
        this.passwordChanged = passwordChanged;
    }

    public void setSelfCheckPer(boolean selfCheckPer) {
        this.selfCheckPer = selfCheckPer;
    }

    public void setAssignmentByChecker(boolean assignmentByChecker) {
        this.assignmentByChecker = assignmentByChecker;
    }

    public void setVisualCheckByChecker(boolean visualCheckByChecker) {
        this.visualCheckByChecker = visualCheckByChecker;
    }

    public void setAndroidRootAllowed(boolean androidRootAllowed) {
        this.androidRootAllowed = androidRootAllowed;
    }

    public void setCheckupAlwaysAllowed(boolean checkupAlwaysAllowed) {
        this.checkupAlwaysAllowed = checkupAlwaysAllowed;
    }

    public void setTagOrdered(boolean tagOrdered) {
        this.tagOrdered = tagOrdered;
    }

    public void setTagOrderTstamp(String tagOrderTstamp) {
        this.tagOrderTstamp = tagOrderTstamp;
    }

    public void setPushNotification(boolean pushNotification) {
        this.pushNotification = pushNotification;
    }

    public void setVideoIdentServiceFinished(boolean videoIdentServiceFinished) {
        this.videoIdentServiceFinished = videoIdentServiceFinished;
    }

    public void setAppCiFlag(int ciFlag) {
        this.appCiFlag = ciFlag;
    }

    public void setAlgoTestOrg(boolean isAlgoTestOrg) {
        this.isAlgoTestOrg = isAlgoTestOrg;
    }

    public void setNextCheckup(String nextCheckup) {
        this.nextCheckup = nextCheckup;
    }
    //endregion

    /**
     * Reads globally stored user information
     */
    public static User getAppUser() {
        // Null until setAppUser is called; the value is shared by every caller in the process.
        return sm_AppUser;
    }

    public static void setAppUser(User user) {
        sm_AppUser = user;
    }

    // Internal
    private static User sm_AppUser;

    /**
     * Makes the same Repository call as changePassword. Any exception is printed and swallowed,
     * and an empty CredentialsResponse comes back, so callers must inspect the response rather
     * than catch errors.
     */
    public CredentialsResponse changeInitialPassword(String oldPW, String newPW) {
        try {
            return Repository.getInstance().changePassword(getUserId(), oldPW, newPW);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new CredentialsResponse();
        }
    }

    /**
     * On any exception returns a new empty CredentialsResponse instead of throwing, just like
     * changeInitialPassword.
     */
    public CredentialsResponse changePassword(String oldPW, String newPW) {
        Repository repository = Repository.getInstance();

        try {
            return repository.changePassword(
                    this.getUserId(),
                    oldPW, newPW
            );
        } catch (Exception ex) {
            ex.printStackTrace();
            return new CredentialsResponse();
        }
    }

    /**
     * Sends the current and the new PIN for this userId; failures become an empty
     * CredentialsResponse rather than an exception.
     */
    public CredentialsResponse changePin(String pin, String newPin) {
        Repository repository = Repository.getInstance();

        try {
            return repository.changePin(
                    this.getUserId(),
                    pin, newPin
            );
        } catch (Exception ex) {
            ex.printStackTrace();
            return new CredentialsResponse();
        }
    }

    public Date getNextCheckupDate() {
        // The parse happens on every call; getNextCheckupDateGermanDateString reads a null result
        // as having no scheduled date.
        return Utils.getDateFromString(nextCheckup);
    }

    public void setNextCheckupDate(String nextCheckupDate) {
        this.nextCheckup = nextCheckupDate;
    }

    /**
     * Formats the date as day.month.four-digit-year with leading zeros. Without a date it returns
     * the localized R.string.asap text instead.
     */
    public String getNextCheckupDateGermanDateString() {
        Date next = getNextCheckupDate();
        if (next != null) {
            // Read as midnight in Berlin time, so it is written in Berlin time too.
            SimpleDateFormat de = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
            // Without this line the formatter would use the device's default zone, so a
            // Berlin-midnight instant would print as the previous day on a device set to a zone
            // behind Berlin.
            de.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
            return de.format(next);
        }
        else
            return DriversCheck.getAppContext().getString(R.string.asap);
    }

    public boolean isCheckupRequired() {
        return checkupRequired;
    }

    public void setCheckupRequired(boolean checkupRequired) {
        this.checkupRequired = checkupRequired;
    }

    public boolean allowAssignment() {
        // Both conditions are needed: the checker role alone does not permit assignment unless
        // assignmentByChecker is also set.
        return this.isChecker() && this.isAssignmentByChecker();
    }

    public boolean allowCheckup() {
        // Either the self-check permission or the checker role is enough.
        return isSelfCheckAllowed() || isChecker();
    }

    public List<CheckupMethod> getAllowedCheckupMethods() {
        // Checkers always get the tagless and tag methods. Other users get methods only with
        // self-check permission, and then only for the identifiers they have. A user with neither
        // gets an empty list.
        List<CheckupMethod> result = new ArrayList<>();
        if (isChecker()) {
            result.add(new TaglessCheckupMethod());
            result.add(new TagCheckupMethod());

            // Only a checker ever gets the visual method, and only when visualCheckByChecker is
            // set.
            if (isVisualCheckByChecker())
                result.add(new VisualCheckupMethod());
        } else if (isSelfCheckAllowed()) {
            // getLicenseNo and getTagContent never return null, so the empty-string test decides.
            // For example licenseNo "B123" and tagContent null give only the tagless method.
            if (getLicenseNo() != null && !getLicenseNo().equals(""))
                result.add(new TaglessCheckupMethod());
            if (getTagContent() != null && !getTagContent().equals(""))
                result.add(new TagCheckupMethod());
        }

        return result;
    }

    public boolean hasCheckupTraits() {
        // Reads the raw fields, not the null-safe getters, so a null in either field gives false.
        // For example licenseNo "B123" with tagContent null is false here, although
        // getAllowedCheckupMethods would still offer the tagless method.
        return licenseNo != null && tagContent != null &&
                (!licenseNo.isEmpty() || !tagContent.isEmpty());
    }

    public static User byUserId(int id) throws Exception {
        // Lookups by id, tag content or licence number all hand straight to the Repository, and
        // any exception reaches the caller.
        Repository repository = Repository.getInstance();

        return repository.getUserFromApi(id);
    }

    public static User byTagContent(String tagContent) throws Exception {
        Repository repository = Repository.getInstance();

        return repository.getUserFromApiByTagContent(tagContent);
    }

    public static User byLicenseNumber(String licenseNumber) throws Exception {
        Repository repository = Repository.getInstance();

        return repository.getUserFromApiByLicenseNumber(licenseNumber);
    }

    public boolean checkPin(String pin) {
        try {
            // Any exception gives false, so a network failure looks the same to the caller as a
            // wrong PIN.
            return Repository.getInstance().checkPin(this.getUserId(), pin);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts a licence checkup of this user, performed by this user.
     *
     * @return the result of the web request.
     */
    public boolean postLicenseCheckup() throws Exception {
        Repository repository = Repository.getInstance();

        // This user is both the one checked and the one performing the check, so its id is passed
        // twice.
        return repository.postLicenseCheckup(this.getUserId(), this.getUserId());
    }

    /**
     * Posts a licence checkup of the given user, performed by this user.
     *
     * @param userId The User id of the user that will be undertaking the checkup
     * @return the result of the web request.
     */
    public boolean postLicenseCheckup(int userId) throws Exception {
        Repository repository = Repository.getInstance();

        // The checked user's id goes first and this user's id, as the performer, second; swapping
        // them would record the check the wrong way round.
        return repository.postLicenseCheckup(userId, this.getUserId());
    }

    /**
     * Requests new pin
     *
     * @return the result of the web request.
     */
    public boolean requestNewPin() throws Exception {
        Repository repository = Repository.getInstance();

        return repository.requestNewPin(this.getUserId());
    }

    public void setTagContent(String tagContent) {
        this.tagContent = tagContent;
    }

    //<editor-fold desc="Requests data from the webservice to refresh data">

    public void refresh() throws Exception {
        // The checkup-required call comes first and is not caught, so if it fails the method
        // throws and nextCheckup keeps its old value.
        Repository repository = Repository.getInstance();

        setCheckupRequired(repository.getCheckupRequired(getUserId()));

        // A failure here is caught and clears nextCheckup, which makes the German date string fall
        // back to the asap text.
        try {
            String date = repository.getNextCheckupDate(getUserId());
            setNextCheckupDate(date);
        } catch (Exception e) {
            e.printStackTrace();
            setNextCheckupDate(null);
        }
    }
    //</editor-fold>

    public boolean persistLocalTagChange() throws Exception {
        // Sends the tagContent field as it stands, so setTagContent or setLicenceInfo must be
        // called first.
        Repository repository = Repository.getInstance();

        return repository.changeTagContent(this.getUserId(), this.tagContent);
    }

    public boolean persistLocalLicenseNoChange() throws Exception {
        // Sends the raw licenseNo field, which may be null here, unlike getLicenseNo, which would
        // give "".
        return Repository.getInstance().changeLicenseNo(this.getUserId(), this.licenseNo);
    }

    public void setLicenseNo(String licenseNo) {
        this.licenseNo = licenseNo;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    /**
     * The tag number 0 becomes "", and any other number its decimal text, for example 42 becomes
     * "42". A null licence throws a NullPointerException on the first call.
     */
    public void setLicenceInfo(Licence license) {
        setTagContent(license.getTagContent());
        setLicenseNo(license.getLicenseNo());
        if (license.getTagNo() == 0)
            setTagId("");
        else
            setTagId(String.valueOf(license.getTagNo()));
    }

    /**
     * Constant values for appCiFlag; the private constructor keeps this holder from being
     * instantiated.
     */
    public static final class CIType {
        private CIType() {
        }

        public final static int NORMAL = 0;
        public final static int VW = 1;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so null strings show as null here even where the getters would
        // return "".
        return "User{" +
                "expireDate='" + expireDate + '\'' +
                ", expireDateRequired=" + expireDateRequired +
                ", userId=" + userId +
                ", orgId=" + orgId +
                ", selectCheckupHintFlag=" + selectCheckupHintFlag +
                ", salutation='" + salutation + '\'' +
                ", name='" + name + '\'' +
                ", prename='" + prename + '\'' +
                ", supportEmail='" + supportEmail + '\'' +
                ", tagContent='" + tagContent + '\'' +
                ", tagId='" + tagId + '\'' +
                ", licenseNo='" + licenseNo + '\'' +
                ", userIdEncrypted='" + userIdEncrypted + '\'' +
                ", email='" + email + '\'' +
                ", videoIdentService=" + videoIdentService +
                ", isDriver=" + isDriver +
                ", isChecker=" + isChecker +
                ", passwordChanged=" + passwordChanged +
                ", selfCheckPer=" + selfCheckPer +
                ", assignmentByChecker=" + assignmentByChecker +
                ", visualCheckByChecker=" + visualCheckByChecker +
                ", androidRootAllowed=" + androidRootAllowed +
                ", checkupAlwaysAllowed=" + checkupAlwaysAllowed +
                ", tagOrdered=" + tagOrdered +
                ", tagOrderTstamp='" + tagOrderTstamp + '\'' +
                ", pushNotification=" + pushNotification +
                ", videoIdentServiceFinished=" + videoIdentServiceFinished +
                ", appCiFlag=" + appCiFlag +
                ", isAlgoTestOrg=" + isAlgoTestOrg +
                ", nextCheckup='" + nextCheckup + '\'' +
                ", checkupRequired=" + checkupRequired +
                '}';
    }
}
