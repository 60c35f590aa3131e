package unnamed;

/**
 * A text colour of the reader (headings/instructions, special text).
 * new ColorRange(0, r, g, b): the first number is 0 in every use and is not kept.
 */
public final class ColorRange
{
	public final int red;
	public final int green;
	public final int blue;

	public ColorRange(int unused, int red, int green, int blue)
	{
		// The first argument is dropped. ReaderCanvas passes the components to drawText unchanged.
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
