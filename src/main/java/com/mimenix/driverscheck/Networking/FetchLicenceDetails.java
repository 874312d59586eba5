/*
 * Background task that loads licence details for the current app user by user id and attaches them
 * to that same user object.
 */
package com.mimenix.driverscheck.Networking;

import android.os.AsyncTask;

import com.mimenix.driverscheck.Entity.User;

public class FetchLicenceDetails extends AsyncTask<Integer, Integer, Boolean> {
    @Override
    protected Boolean doInBackground(Integer... integers) {
        try {
            // The shared user is read once into a local, so the null check and the update both act
            // on one instance.
            User appUser = User.getAppUser();
            if (appUser != null) {
                // A thrown exception leaves the licence info unchanged and yields false.
                appUser.setLicenceInfo(Repository.getInstance().getLicenceDetailsForUser(appUser.getUserId()));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
