package app.settings

import android.app.DatePickerDialog
import android.content.Context
import android.widget.DatePicker
import java.util.Calendar

/**
 * Shared helper for showing [DatePickerDialog] with consistent configuration.
 *
 * @param initialCalendar Starting date selection; defaults to current date when null.
 * @param minDate Optional minimum date.
 * @param maxDate Optional maximum date.
 * @param onDateSelected Callback receiving the updated [Calendar].
 */
object DatePickerHelper {
    fun showDatePicker(
        initialCalendar: Calendar? = null,
        minDate: Calendar? = null,
        maxDate: Calendar? = null,
        context: Context,
        onDateSelected: (Calendar) -> Unit,
    ) {
        // A caller's initialCalendar is changed in place on selection, and that same instance goes
        // to the callback.
        val baseCalendar = initialCalendar ?: Calendar.getInstance()

        DatePickerDialog(
            context,
            { _: DatePicker, year, month, dayOfMonth ->
                baseCalendar.set(year, month, dayOfMonth)
                // Only the date fields change. Hour, minute and second stay as they were in
                // baseCalendar, and month is zero-based as the dialog gives it.
                onDateSelected(baseCalendar)
            },
            baseCalendar[Calendar.YEAR],
            baseCalendar[Calendar.MONTH],
            baseCalendar[Calendar.DAY_OF_MONTH],
        ).apply {
            // Bounds are applied before show(). A null bound leaves that side open.
            minDate?.let { datePicker.minDate = it.timeInMillis }
            maxDate?.let { datePicker.maxDate = it.timeInMillis }
            show()
        }
    }
}
