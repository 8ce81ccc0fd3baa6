// Stand-in for the Ess sound library's Ess class, which is not served: the sketch calls only
// Ess.stop() when it closes, and its sound all goes through Minim, so there is nothing to stop.
package krister.Ess;

public class Ess
{
	public static void stop()
	{
	}
}
