/*
 * Splits a period given by start and end against a reference date into a pair of values. The pair
 * comes back as a two-element array: {inValue, outValue}, {0, inValue} or {0, 0}. start and
 * reference must be non-null, since both are dereferenced; a null end returns null instead of an
 * array.
 */
package app.core;

public class DateRangeSplitter {
    public int[] splitPeriod(CalendarDate start, CalendarDate end, CalendarDate reference, int inValue, int outValue) {
        if (end == null) {
            return null;
        }

        int[] result = new int[2];
        CalendarDate dayBeforeReference = reference.truncatedCopy();
        dayBeforeReference.addField(1, -1);

        if (dayBeforeReference.compareTo(start) < 0) {
            result[0] = inValue;
            result[1] = outValue;
            return result;
        }

        // Start date moved into the reference year, stepped back if it lies after the reference
        CalendarDate sameYearStart = start.truncatedCopy();
        sameYearStart.setYear(reference.getYear());

        if (sameYearStart.compareTo(reference) > 0) {
            sameYearStart.addField(1, -1);
        }

        if (end.compareTo(sameYearStart) >= 0) {
            result[0] = inValue;
            result[1] = outValue;
            return result;
        }

        if (sameYearStart.isSameDay(start)) {
            result[0] = inValue;
            result[1] = outValue;
            return result;
        }

        if (dayBeforeReference.compareTo(end) < 0 && reference.compareTo(sameYearStart) >= 0 && end.compareTo(sameYearStart) <= 0) {
            result[0] = 0;
            result[1] = inValue;
        } else if (dayBeforeReference.compareTo(end) >= 0) {
            CalendarDate probe = sameYearStart.truncatedCopy();
            int matchCount = 0;

            // The shifts add up, so step 0 tests sameYearStart itself and step 1 tests the date
            // one unit of field 1 earlier. Each probe that lies after both end and start counts
            // once.
            for (int step = 0; step < 2; step++) {
                probe.addField(1, step * -1);

                if (end.compareTo(probe) < 0 && start.compareTo(probe) < 0) {
                    matchCount++;
                }
            }

            // No match leaves both slots at their initial 0, the same as two matches or as
            // reaching the end with no branch taken.
            if (matchCount == 1) {
                result[0] = 0;
                result[1] = inValue;
            } else if (matchCount == 2) {
                result[0] = 0;
                result[1] = 0;
            }
        }

        return result;
    }
}
