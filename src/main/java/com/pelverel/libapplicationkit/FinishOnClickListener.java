package com.pelverel.libapplicationkit;

import android.app.Activity;
import android.content.DialogInterface;

class FinishOnClickListener implements android.content.DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
    	activity.finish();
    }

    FinishOnClickListener(Activity activity2)
    { 
        super();
        activity = activity2;
    }

    private final Activity activity;
}
