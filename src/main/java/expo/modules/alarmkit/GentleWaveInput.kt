package expo.modules.alarmkit

import w7.e_2

/**
 * Fields default to 0.0 and an empty string; scheduling reads only `at`.
 */
class GentleWaveInput : e_2 {
  @w7.a_2
  val at: Double = 0.0

  @w7.a_2
  val body: String = ""
}
