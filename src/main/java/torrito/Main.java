/*
 * Runs SblogCzFileParser from args[0] to args[1], logging to stdout; any other argument count
 * prints its description.
 */
package torrito;

public class Main
{
	public static void main(String[] args) throws Exception
	{
		Torrito parser = new SblogCzFileParser();
		if (args.length != 2)
		{
			System.out.println(parser.getDescription());
			return;
		}
		parser.Init(args[0], args[1], System.out);
		parser.Run();
	}
}
