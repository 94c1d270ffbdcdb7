/*
 * Keeps the last uncaught exceptions in filesDir/MobileAutomation/crash.log, newest last, so
 * getCrashLog can show them after a restart. install hooks the default handler and hands the
 * exception on to it afterwards.
 */
package co.veldatec.qautomate.automation

import android.content.Context
import java.io.File
import java.util.Date

object CrashLog {
    private const val MAX_CHARS = 64_000

    private fun file(ctx: Context) = File(ctx.filesDir, "MobileAutomation/crash.log")

    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { record(app, thread, e) }
            previous?.uncaughtException(thread, e)
        }
    }

    fun record(ctx: Context, thread: Thread, e: Throwable) {
        val f = file(ctx)
        f.parentFile?.mkdirs()
        val entry = "--- ${Date()} thread=${thread.name}\n${e.stackTraceToString()}\n"
        f.writeText((read(ctx) + entry).takeLast(MAX_CHARS))
    }

    /** The whole log, or "" when nothing has crashed. */
    fun read(ctx: Context): String = file(ctx).takeIf { it.exists() }?.readText() ?: ""

    fun clear(ctx: Context) { file(ctx).delete() }
}
