/*
 * Reports whether the current local time, formatted as HH:mm, lies in the window from timeStart to
 * timeEnd. Both ends count as inside. Every time is parsed onto the same fixed calendar day so
 * only the time of day is compared.
 */
package gartetra.unitedmusic.ext

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import gartetra.unitedmusic.model.mood.MoodWindow

@Throws(ParseException::class)
fun MoodWindow.containsNow(): Boolean {
    val currentTimeString = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    val timeStartDate = timeToDate(timeStart)
    val timeEndDate = timeToDate(timeEnd)
    val timeCurrentDate = timeToDate(currentTimeString)
    // The two equality checks make both ends inclusive. For example, a 08:00–10:00 window matches
    // at exactly 10:00.
    return timeCurrentDate != null && timeStartDate != null && timeEndDate != null &&
            ((timeCurrentDate.after(timeStartDate) &&
            timeCurrentDate.before(timeEndDate)) ||
            timeCurrentDate.time == timeStartDate.time || timeEndDate.time == timeCurrentDate.time)
}

@Throws(ParseException::class)
private fun timeToDate(time: String, addMinutes: Int = 0): Date? {
    val cal = Calendar.getInstance()
    // A string not in HH:mm form throws ParseException, which containsNow passes on to its caller.
    // addMinutes shifts the parsed time and is 0 unless given.
    cal.time = SimpleDateFormat("HH:mm", Locale.getDefault()).parse(time)
    cal.add(Calendar.MINUTE, addMinutes)
    // Fixed year, month and day so only the time of day is compared
    cal.set(1, 1, 1)
    return cal.time
}
