package expo.modules.appupdate

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives `ACTION_DOWNLOAD_COMPLETE` broadcasts from DownloadManager for the
 * saved update download.
 *
 * When the app is not in the foreground, a finished download is verified and
 * an install notification is shown, or another notification if verification
 * or the download failed.
 */
class TwnkleUpdateReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action ?: return
    if (action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

    // A missing extra gives -1, which the check below rejects.
    val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
    val saved = AppUpdater.getSavedRecord(context)

    // Ignores completions for any download other than the saved one.
    if (saved == null || downloadId < 0L || downloadId != saved.downloadId) {
      return
    }

    // goAsync keeps the broadcast alive while the status is checked on a background thread.
    val pendingResult = goAsync()
    Thread {
      processUpdateStatus(context, pendingResult)
    }.start()
  }

  companion object {
    private fun processUpdateStatus(context: Context, pendingResult: BroadcastReceiver.PendingResult) {
      try {
        val status = AppUpdater.getDownloadStatus(context, Int.MIN_VALUE)
        val isInForeground = AppUpdater.isAppInForeground()

        // States other than "done" and "failed" take no action.
        if (status?.state == "done") {
          val verifyResult = AppUpdater.verifyDownload(context)
          if (verifyResult.first == "ok") {
            if (!isInForeground) {
              AppUpdater.showInstallNotification(context)
            }
          } else {
            // A download that fails verification is marked before the user is notified.
            AppUpdater.markCorrupt(context)
            if (!isInForeground) {
              AppUpdater.showLaunchNotification(context)
            }
          }
        } else if (status?.state == "failed") {
          if (!isInForeground) {
            AppUpdater.showLaunchNotification(context)
          }
        }
      } finally {
        // Always called, even when an exception is thrown, so the broadcast is released.
        pendingResult.finish()
      }
    }
  }
}
