/*
 * Background task that reloads the current app user from the API by email and replaces the shared
 * user with the result, reporting true on success and false otherwise.
 */
package com.mimenix.driverscheck.Networking;

import android.os.AsyncTask;

import com.mimenix.driverscheck.Entity.User;

public class FetchAllUserData extends AsyncTask<Integer, Integer, Boolean> {
    @Override
    protected Boolean doInBackground(Integer... integers) {
        try {
            // With no user set, there is no email to query, so the task skips the request and
            // falls through to false.
            if (User.getAppUser() != null) {
                // The replacement is stored only if getUserFromApi returns without throwing; any
                // exception leaves the old user in place and yields false.
                User.setAppUser(Repository.getInstance().getUserFromApi(User.getAppUser().getEmail()));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
