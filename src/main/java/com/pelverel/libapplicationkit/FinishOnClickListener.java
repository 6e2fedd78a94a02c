/*
 * Dialog click listener that finishes the activity it was built with, whichever button was
 * pressed.
 */
package com.pelverel.libapplicationkit;

import android.app.Activity;
import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    	activity.finish();
    }

    FinishOnClickListener(Activity activity)
    {
        this.activity = activity;
    }

    private final Activity activity;
}
