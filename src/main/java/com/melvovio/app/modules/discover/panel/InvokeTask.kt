/*
 * Wraps a no-argument lambda as a Runnable and discards its result.
 */
package com.melvovio.app.modules.discover.panel

internal class InvokeTask(private val function: () -> Any) : Runnable {

    override fun run() {
        function()
    }
}
