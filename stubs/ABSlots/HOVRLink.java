package ABSlots;

/**
 * Stand-in for the HOVRLink library. The game only makes it and calls Init(), and reads nothing
 * from it.
 */
public class HOVRLink
{
	public void Init()
	{
	}
}
