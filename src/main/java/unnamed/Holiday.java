package unnamed;

/**
 * An entry of the location list, shown by its name.
 */
public final class Holiday
{
    public int[] dates;
    public int[] ranges;
    public String name;
    public int durationDays;
    public final int id;
    public int index;
    public boolean fixed;
    public double weight;
    public int kind;

    public Holiday(int id, int[] ranges, int[] dates, String name,
                   int durationDays, boolean fixed, double weight, int kind)
    {
        this.dates = dates;
        this.ranges = ranges;
        this.name = name;
        this.durationDays = durationDays;
        this.id = id;
        this.fixed = fixed;
        this.weight = weight;
        this.kind = kind;
    }

    public final String toString()
    {
        return name;
    }
}
