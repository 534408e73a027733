/*
 * Configures the Batch push SDK when the process starts: the config, the small and large
 * notification icons, and then Batch's lifecycle helper, which is registered for every activity of
 * the app.
 */
package com.cyreto.android3

import android.app.Application
import android.graphics.BitmapFactory
import com.batch.android.Batch
import com.batch.android.BatchActivityLifecycleHelper
import com.batch.android.Config

class CyreToApp : Application() {
    override fun onCreate() {
        super.onCreate()
        println("CHECKING BATCH")
        Batch.setConfig(Config("YOUR_BATCH_API_KEY"))
        Batch.Push.setSmallIconResourceId(R.drawable.ic_notification)
        val iconBM = BitmapFactory.decodeResource(resources, R.drawable.logo200)
        Batch.Push.setLargeIcon(iconBM)
        registerActivityLifecycleCallbacks(BatchActivityLifecycleHelper())
    }
}
