/*
 * Declares the callbacks a task reports to: success, failure, Usernote unreachable, auto-login
 * failure and download progress.
 */
package com.synezo.androidapp.usernote.tasks.listeners;

public interface AutoLoginTaskListener {
    public abstract void onSuccessfulExecute();

    public abstract void onUnsuccessfulExecute();

    public abstract void onUsernoteUnreachable();

    public abstract void onAutoLoginFail();

    public abstract void onProgressUpdate(int numProgressDownload);
}
