// Stand-in for Expo's permissions interface: asks the current activity and answers the listener
// when the activity gets the user's answer.
package expo.modules.interfaces.permissions

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, Boolean>)
}

interface Permissions {
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}
