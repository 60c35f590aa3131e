/*
 * Record for one location: coordinates, name, candle-lighting minutes, Israel flag, UTC offset and
 * elevation, with a fixed id. toString returns the name, so the object can go straight into lists
 * and text.
 */
package unnamed;

/**
 * An entry of the location list, shown by its name.
 */
public final class Holiday
{
    public int[] longitude;
    public int[] latitude;
    public String name;
    public int candleLightingMinutes;
    public final int id;
    /**
     * The constructor leaves this at 0; SettingsForm stores the city's position in its choice list
     * here.
     */
    public int index;
    public boolean inIsrael;
    public double utcOffset;
    public int elevation;

    public Holiday(int id, int[] latitude, int[] longitude, String name,
                   int candleLightingMinutes, boolean inIsrael, double utcOffset, int elevation)
    {
        this.longitude = longitude;
        this.latitude = latitude;
        this.name = name;
        this.candleLightingMinutes = candleLightingMinutes;
        this.id = id;
        this.inIsrael = inIsrael;
        this.utcOffset = utcOffset;
        this.elevation = elevation;
    }

    public final String toString()
    {
        return name;
    }
}
