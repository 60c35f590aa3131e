/*
 * Mutable holder for a day, month and year triple, filled through the constructor or by set.
 */
package unnamed;

public final class DateFields {
    public int day;
    public int month;
    public int year;

    public DateFields() {
    }

    public DateFields(int day, int month, int year) {
        this();
        this.set(day, month, year);
    }

    public final void set(int d, int m, int y) {
        day = d;
        month = m;
        year = y;
    }
}
