/*
 * Forwards encoder progress to the module as overall progress events.
 */
package com.dalrevex

internal class ProgressListener(
    private val module: DalreVexModule,
) : (Double) -> Unit {
    // Maps encoder progress into the 4%..92% span of the overall progress
    override fun invoke(progress: Double) {
        // For example, 0.5 becomes 0.48 and 1.0 becomes 0.92.
        module.sendProgressEvent(0.04 + progress * 0.88)
    }
}
