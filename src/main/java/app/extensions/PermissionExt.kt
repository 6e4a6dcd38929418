package app.extensions

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

// Single-permission requests through Dexter. The rationale step always continues straight to the
// system dialog, as the DApp browser does; a denial does nothing unless onDenied is given.

fun requestPermissionFromActivity(
    activity: Activity,
    permission: String,
    onDenied: ((PermissionDeniedResponse) -> Unit)? = null,
    onGranted: (PermissionGrantedResponse) -> Unit
) {
    checkPermission(activity, permission, onDenied, onGranted)
}

fun Activity.requestPermissionFromActivity(permission: String, onGranted: (PermissionGrantedResponse) -> Unit) =
    requestPermissionFromActivity(this, permission, onGranted = onGranted)

/** Asks through the host activity; throws if the fragment is not attached. */
fun Fragment.requestPermissionFromActivity(permission: String, onGranted: (PermissionGrantedResponse) -> Unit) =
    requireActivity().requestPermissionFromActivity(permission, onGranted)

/** [onGranted] is skipped when the fragment is no longer added by the time the answer comes. */
fun Fragment.requestPermissionFromFragment(permission: String, onGranted: (PermissionGrantedResponse) -> Unit) {
    checkPermission(requireContext(), permission, null) { if (isAdded) onGranted(it) }
}

fun Activity.requestPermission(permission: String, onGranted: (PermissionGrantedResponse) -> Unit) =
    requestPermissionFromActivity(permission, onGranted)

fun Activity.askPermission(permission: String, onGranted: (PermissionGrantedResponse) -> Unit) =
    requestPermissionFromActivity(permission, onGranted)

private fun checkPermission(
    context: Context,
    permission: String,
    onDenied: ((PermissionDeniedResponse) -> Unit)?,
    onGranted: (PermissionGrantedResponse) -> Unit
) {
    Dexter.withContext(context)
        .withPermission(permission)
        .withListener(object : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse) = onGranted(response)

            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                onDenied?.invoke(response)
            }

            override fun onPermissionRationaleShouldBeShown(request: PermissionRequest, token: PermissionToken) =
                token.continuePermissionRequest()
        })
        .check()
}
