/*
 * Installs a process-wide uncaught exception handler that writes a crash report file for
 * exceptions CrashStorage.isCrashFromSdk accepts, then passes every exception on to the handler
 * that was installed before it. When g_2.j() is true, enable() also loads the stored report files,
 * keeps the sendable ones, sorts them with compareTimestamp and uploads at most five.
 * SendResultCallback marks the listed reports as sent only after a response whose "success" field
 * is true. The single instance lives in the companion object, and enable() is synchronized so that
 * it is installed only once.
 */
package app.crash

import android.util.Log
import com.facebook.GraphRequest
import com.facebook.g_2
import com.facebook.internal.h_2
import com.facebook.j_2
import instrument.CrashReportFile
import instrument.CrashStorage
import instrument.ExceptionLogger
import org.json.JSONArray
import org.json.JSONException

/**
 * Global uncaught exception handler that saves crash reports for SDK-related
 * exceptions and then passes the exception on to the previous handler.
 */
class CrashReportHandler private constructor(
    private val previousHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    /**
     * The report is saved before delegating, so it is written even when the previous handler ends
     * the process.
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        if (CrashStorage.isCrashFromSdk(e)) {
            ExceptionLogger.logException(e)
            val crashReport = CrashReportFile.ReportBuilder.build(
                e,
                CrashReportFile.ReportType.CrashReport
            )
            crashReport.save()
        }
        // If no handler existed when this one was installed, the exception goes no further than
        // this method.
        previousHandler?.uncaughtException(t, e)
    }

    companion object {
        private val TAG = CrashReportHandler::class.java.canonicalName
        private var instance: CrashReportHandler? = null
        

        /**
         * The upload step runs on every call, before the already-enabled check, so repeated calls
         * can upload again but never install a second handler.
         */
        @Synchronized
        fun enable() {
            if (g_2.j()) {
                uploadCrashReports()
            }
            if (instance != null) {
                Log.w(TAG, "Already enabled!")
                return
            }
            // The current default handler is captured before replacing it so it can be chained
            // from uncaughtException.
            instance = CrashReportHandler(Thread.getDefaultUncaughtExceptionHandler())
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        private fun uploadCrashReports() {
            // Returns without uploading anything when h_2.R() is true.
            if (h_2.R()) {
                return
            }
            val reports = CrashStorage.listCrashReportFiles().map {
                CrashReportFile.ReportBuilder.fromFile(it)
            }.filter {
                it.isSendable()
            }.sortedWith(ReportComparator)

            // At most five reports are sent per upload
            val validReports = JSONArray()
            // Example: with 8 sendable reports, only indexes 0 to 4 are put into the array.
            for (i in 0 until Math.min(reports.size, 5)) {
                validReports.put(reports[i])
            }
            CrashStorage.uploadReports(
                "crash_reports",
                validReports,
                SendResultCallback(reports)
            )
        }

        /**
         * The first five reports after sorting are the ones that compareTimestamp orders first.
         */
        private object ReportComparator : Comparator<CrashReportFile> {
            override fun compare(o1: CrashReportFile, o2: CrashReportFile): Int {
                return o1.compareTimestamp(o2)
            }
        }

        private class SendResultCallback(
            private val reports: List<CrashReportFile>
        ) : GraphRequest.b_2 {
            /**
             * An error, a null body, or a "success" value that is not true leaves every report
             * unmarked. A JSONException, such as one from a missing "success" key, is swallowed
             * with the same result.
             */
            override fun b(response: j_2) {
                try {
                    val err = response.b()
                    if (err == null) {
                        val graphResponse = response.d()
                        if (graphResponse != null && graphResponse.getBoolean("success")) {
                            for (report in reports) {
                                report.markAsSent()
                            }
                        }
                    }
                } catch (e: JSONException) {
                }
            }
        }
    }
}
