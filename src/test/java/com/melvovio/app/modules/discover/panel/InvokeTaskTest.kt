/*
 * Checks that a single run call on InvokeTask invokes its lambda exactly once.
 */
package com.melvovio.app.modules.discover.panel

import org.junit.Assert.assertEquals
import org.junit.Test

class InvokeTaskTest {

    @Test
    fun runRunsTheLambdaOnce() {
        var runs = 0
        InvokeTask { runs++ }.run()
        assertEquals(1, runs)
    }
}
