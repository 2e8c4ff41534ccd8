/*
 * Declares task callbacks for success, failure, Usernote unreachable and download progress,
 * without an auto-login failure case.
 */
package com.synezo.androidapp.usernote.tasks.listeners;

public interface TaskListener {

    public abstract void onSuccessfulExecute();

    public abstract void onUnsuccessfulExecute();

    public abstract void onUsernoteUnreachable();

    public abstract void onProgressUpdate(int numProgressDownload);

}
