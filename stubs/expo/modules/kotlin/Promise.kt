// Stand-in for the Expo modules runtime's Promise (the JavaScript bridge is the host's, not served):
// an AsyncFunction settles it once with a value or a coded error.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

class Promise(private val settle: (Any?, CodedException?) -> Unit) {
  private var settled = false

  fun resolve(value: Any?) = finish(value, null)

  fun reject(code: String, message: String?, cause: Throwable?) = finish(null, CodedException(code, message, cause))

  fun reject(exception: CodedException) = finish(null, exception)

  private fun finish(value: Any?, error: CodedException?) {
    if (settled) return
    settled = true
    settle(value, error)
  }
}
