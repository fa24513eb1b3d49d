// Stand-in for the app shell, the React Native activity (the host's): the first one starts the
// Expo runtime stand-in, which creates the modules; it hands its new intents, activity results
// and permission answers to them.
package com.example.reminders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import app.calrevik.CalreVikModule
import app.lanvevel.LanveVelModule
import expo.modules.alarmkit.AlarmKitModule
import expo.modules.appupdate.AppUpdateModule
import expo.modules.homewidget.HomewidgetModule
import wallpaper.WallpaperModule

class MainActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val runtime = appContext ?: AppContext(this).also { appContext = it }
    runtime.currentActivity = this
    if (runtime.modules.isEmpty()) modules.forEach { runtime.install(it.getDeclaredConstructor().newInstance()) }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    appContext?.onNewIntent(intent)
  }

  @Deprecated("Activity results reach the modules as the React Native activity hands them on")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    appContext?.onActivityResult(this, requestCode, resultCode, data)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    if (requestCode == AppContext.PERMISSIONS_REQUEST) appContext?.onRequestPermissionsResult(permissions, grantResults)
  }

  override fun onDestroy() {
    if (appContext?.currentActivity === this) appContext?.currentActivity = null
    super.onDestroy()
  }

  companion object {
    /** The JavaScript runtime of this process, made by the first activity. */
    var appContext: AppContext? = null

    /** The app's Expo modules, as the generated package list names them. */
    val modules: List<Class<out Module>> = listOf(
      AlarmKitModule::class.java,
      AppUpdateModule::class.java,
      CalreVikModule::class.java,
      HomewidgetModule::class.java,
      LanveVelModule::class.java,
      WallpaperModule::class.java,
    )
  }
}
