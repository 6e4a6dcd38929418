/*
 * Saves error reports to storage, then sends them in one batch and deletes each one only after the
 * response reports success. `sendAllReports` reads back the files that pass a pattern built from
 * error_log_, digits and .json, and keeps the valid ones. It sorts them with `ErrorReport`'s own
 * ordering and sends at most 1000, so the rest wait for a later call.
 */
package app.errorreport

import com.facebook.GraphRequest
import com.facebook.g_2
import com.facebook.internal.h_2
import com.facebook.j_2
import org.json.JSONArray
import org.json.JSONException
import reports.CrashStorage
import java.io.File
import java.io.FilenameFilter

object ErrorReporter {

    fun sendReportsIfEnabled() {
        if (g_2.j()) {
            sendAllReports()
        }
    }

    fun listReportFiles(): Array<File> {
        // Without a report directory the list is empty and nothing is sent.
        val reportDir = CrashStorage.getReportDir() ?: return emptyArray()
        return reportDir.listFiles(ErrorLogFilter)
    }

    fun sendReport(error: String) {
        try {
            // Any failure while saving is swallowed, so callers never see an error.
            ErrorReport(error).save()
        } catch (e: Exception) { }
    }

    fun sendAllReports() {
        if (h_2.R()) return

        val reports = ArrayList<ErrorReport>()
        listReportFiles().forEach {
            val r = ErrorReport(it)
            if (r.isValid()) reports.add(r)
        }
        // The sort decides which reports fall inside the 1000 cap.
        reports.sortWith(ErrorReportComparator)
        val maxParameterCount = 1000
        val params = JSONArray()
        for (i in reports.indices) {
            if (i >= maxParameterCount) break
            params.put(reports[i])
        }

        CrashStorage.sendReports("error_reports", params, object : GraphRequest.b_2 {
            override fun b(response: j_2) {
                try {
                    if (response.b() == null) {
                        val result = response.d()
                        if (result != null && result.getBoolean("success")) {
                            // `take(maxParameterCount)` picks exactly the reports that went into
                            // `params`, so reports that were not sent stay on disk.
                            reports.take(maxParameterCount).forEach { it.delete() }
                        }
                    }
                } catch (e: JSONException) {
                }
            }
        })
    }

    private object ErrorLogFilter : FilenameFilter {
        override fun accept(file: File, name: String): Boolean {
            return ig.j_2(String.format("^%s[0-9]+.json$", "error_log_")).f(name)
        }
    }

    private object ErrorReportComparator : Comparator<ErrorReport> {
        override fun compare(o1: ErrorReport, o2: ErrorReport): Int {
            return o1.compareTo(o2)
        }

    }
}
