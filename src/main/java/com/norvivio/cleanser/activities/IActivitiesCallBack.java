/*
 * Callback that is told when activity info has been loaded.
 */
package com.norvivio.cleanser.activities;

public interface IActivitiesCallBack {
    void onSuccess();
}
