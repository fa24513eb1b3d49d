/*
 * Orders files by their names using plain string comparison.
 */
package app.lanvevel

import java.io.File

class ModelFileComparator : Comparator<File> {
  override
  fun compare(a: File, b: File): Int {
    return compareValues(a.name, b.name)
  }
}
