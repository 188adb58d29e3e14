/*
 * Orders frame files by plain string comparison of their names.
 */
package com.peldaza

import java.io.File
import kotlin.comparisons.compareValues

class FrameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
