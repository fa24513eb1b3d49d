package expo.modules.appupdate

import androidx.core.content.FileProvider

/**
 * Has no members of its own; all behaviour comes from FileProvider.
 */
class TwnkleUpdateFileProvider : FileProvider()
