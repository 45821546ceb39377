/*
 * Enumerates the three page states whose views the activity shows: loading, finished and failed.
 */
package com.weltavex.ext;

/**
 * Loading state of the web page, mapped to the visible views by MainActivity
 */
public enum WebProcessState {
    Load, Finish, Error
}
