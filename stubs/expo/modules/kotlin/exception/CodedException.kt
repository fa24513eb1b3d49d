// Stand-in for the Expo modules runtime's CodedException: an error with the code JavaScript sees.
package expo.modules.kotlin.exception

open class CodedException(code: String?, message: String?, cause: Throwable?) : Exception(message, cause) {
  /** Without a code, the class name gives one: ImageReadException -> ERR_IMAGE_READ. */
  val code: String = code ?: "ERR_" + javaClass.simpleName.removeSuffix("Exception")
    .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()

  constructor(message: String?) : this(null, message, null)
}
