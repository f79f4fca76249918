package com.evsatra.operonsplicer

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun committedIdsResolveToTheAppResources() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Operon Splicer", context.getString(R.string.app_name))
        assertEquals("com.evsatra.operonsplicer:string/stop_playback", context.resources.getResourceName(R.string.stop_playback))
        assertEquals("com.evsatra.operonsplicer:style/Theme.OperonSplicer", context.resources.getResourceName(R.style.Theme_OperonSplicer))
        assertEquals("com.evsatra.operonsplicer:mipmap/ic_launcher_round", context.resources.getResourceName(R.mipmap.ic_launcher_round))
    }
}
