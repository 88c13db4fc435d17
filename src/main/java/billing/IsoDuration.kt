/*
 * Converts the leading year, week and day parts of an ISO 8601 duration into a day count, taking a
 * year as 365 days; for example, P1Y2W3D gives 382.
 */
package billing

import java.util.regex.Pattern

fun parseDays(duration: CharSequence): Int {
    val durationParser = Pattern.compile("^P((\\d+)Y)?((\\d+)W)?((\\d+)D)?")
    val matcher = durationParser.matcher(duration)
    var days = 0
    while (matcher.find()) {
        if (matcher.group(1) != null) {
            days += matcher.group(2)!!.toInt() * 365
        }
        if (matcher.group(3) != null) {
            days += matcher.group(4)!!.toInt() * 7
        }
        if (matcher.group(5) != null) {
            days += matcher.group(6)!!.toInt()
        }
    }
    return days
}
