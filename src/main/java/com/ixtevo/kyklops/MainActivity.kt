/*
 * Entry screen. It asks for runtime permissions and then shows UvcCameraFragment in the fragment
 * container. onCreate shows the fragment at once if every permission in requiredPermissions is
 * already granted. Otherwise it launches the multiple-permissions request, and the result callback
 * decides whether to show the fragment or a toast. UpdateChecker.check runs on every onCreate,
 * whatever the permission state.
 */
package com.ixtevo.kyklops

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * Write-storage permission is only requested on API 28 (P) and below.
     */
    private val requiredPermissions: Array<String> = buildList {
        add(Manifest.permission.CAMERA)
        add(Manifest.permission.RECORD_AUDIO)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }.toTypedArray()

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val allGranted = results[Manifest.permission.CAMERA] == true &&
            results[Manifest.permission.RECORD_AUDIO] == true
        if (allGranted) {
            loadCameraFragment()
        } else {
            Toast.makeText(this, getString(R.string.toast_permissions_required), Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        if (hasAllPermissions()) {
            loadCameraFragment()
        } else {
            permissionLauncher.launch(requiredPermissions)
        }
        UpdateChecker.check(this)
    }

    private fun hasAllPermissions(): Boolean =
        requiredPermissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

    private fun loadCameraFragment() {
        // Guards against adding a second fragment. For example, after a configuration change the
        // fragment manager may already hold one in the container.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, UvcCameraFragment())
                .commit()
        }
    }
}
