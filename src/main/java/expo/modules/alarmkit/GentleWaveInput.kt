/*
 * Record from JS giving one gentle wave's trigger time and body text.
 */
package expo.modules.alarmkit

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class GentleWaveInput : Record {
  @Field
  val at: Double = 0.0

  @Field
  val body: String = ""
}
