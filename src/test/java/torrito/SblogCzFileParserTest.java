/*
 * Checks the order of calls that SblogCzFileParser enforces, using the exception messages. Run is
 * refused before Init, a second Init is refused, and Run is refused again after it has finished.
 */
package torrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class SblogCzFileParserTest
{
	@Test
	public void hostDrivesLifecycleInOrder() throws Exception
	{
		Torrito parser = new SblogCzFileParser();
		assertRefused(parser, "Need to initialize before running.");
		String destination = File.createTempFile("torrito", ".wxr").getPath();
		parser.Init("src/test/resources/blog", destination, new ByteArrayOutputStream());
		try
		{
			parser.Init("src/test/resources/blog", destination, new ByteArrayOutputStream());
			fail("second Init accepted");
		}
		catch (Exception e)
		{
			assertEquals("Already initialized.", e.getMessage());
		}
		assertFalse(parser.isFinished());
		parser.Run();
		assertTrue(parser.isFinished());
		assertRefused(parser, "Parser has already finished execution.");
	}

	private static void assertRefused(Torrito parser, String message)
	{
		// fail throws an AssertionError, which catch Exception does not catch, so a Run call that
		// is wrongly accepted fails the test.
		try
		{
			parser.Run();
			fail("Run accepted");
		}
		catch (Exception e)
		{
			assertEquals(message, e.getMessage());
		}
	}
}
