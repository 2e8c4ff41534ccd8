/*
 * Extends the auto-login callbacks with a success overload that flags a pending update.
 */
package com.synezo.androidapp.usernote.tasks.listeners;

public interface UpdateTaskListener extends AutoLoginTaskListener {
    public void onSuccessfulExecute(boolean updatePending);
}
