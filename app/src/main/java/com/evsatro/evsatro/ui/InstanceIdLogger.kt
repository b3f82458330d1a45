/*
 * Receives a successful Firebase instance ID lookup and writes its token to the log under the
 * ABTesting tag.
 */
package com.evsatro.evsatro.ui

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult

object InstanceIdLogger : OnSuccessListener<InstanceIdResult> {
    override fun onSuccess(result: InstanceIdResult) {
        Log.i("ABTesting", "InstanceID = ${result.token}")
    }
}
