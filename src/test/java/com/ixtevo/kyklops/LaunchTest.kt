package com.ixtevo.kyklops

import android.Manifest
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: launch and permissions. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun grantedPermissionsShowTheCameraScreenWithItsHint() {
        grantCameraPermissions()
        val activity = launchApp().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(fragment is UvcCameraFragment)
        val hint = fragment!!.requireView().findViewById<View>(R.id.hintTv)
        assertEquals(View.VISIBLE, hint.visibility)
        assertTrue(shownTexts(fragment.requireView()).contains(app.getString(R.string.hint_connect)))
    }

    @Test
    fun refusedPermissionsShowTheToastAndNoCameraScreen() {
        val activity = launchApp().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)))
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { -1 })
        idle()
        assertEquals(app.getString(R.string.toast_permissions_required), lastToast())
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragment_container))
    }
}
