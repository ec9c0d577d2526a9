/*
 * Two end-to-end tests call Main.main directly. The first captures stdout to check the no-argument
 * usage output. The second converts the sample blog folder into a temporary WXR file and then
 * parses it back with DOM. From the parsed file it checks the posts, the attachment, the
 * categories, the escaped HTML content and the comments.
 */
package torrito;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainTest
{
	@Test
	public void printsDescriptionWithoutArguments() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The stream is created with autoflush, so everything println writes is in the buffer
		// before it is compared.
		System.setOut(new PrintStream(out, true));
		try
		{
			Main.main(new String[0]);
		}
		finally
		{
			// Restoring stdout in finally keeps the redirect from leaking into other tests, even
			// if main throws.
			System.setOut(stdout);
		}
		// Main uses println, so the expected text is the description followed by the platform line
		// separator.
		assertEquals(new SblogCzFileParser().getDescription() + System.lineSeparator(), out.toString());
	}

	@Test
	public void convertsBlogFolderToWxr() throws Exception
	{
		File wxr = File.createTempFile("torrito", ".wxr");
		Main.main(new String[] { "src/test/resources/blog", wxr.getPath() });
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(wxr);
		assertEquals("http://blog.sblog.cz", text(doc.getDocumentElement(), "wp:base_blog_url"));
		NodeList items = doc.getElementsByTagName("item");
		// The sample blog yields two posts and one attachment.
		assertEquals(3, items.getLength());
		Map<String, Element> byTitle = new HashMap<String, Element>();
		for (int i = 0; i < items.getLength(); i++)
		{
			Element item = (Element) items.item(i);
			// Attachments are keyed as image, so the lookup does not depend on the attachment's
			// title.
			byTitle.put(text(item, "wp:post_type").equals("attachment") ? "image" : text(item, "title"), item);
		}
		Element pivo = byTitle.get("Pivo & knedlíky");
		assertEquals("2010-01-05 18:30:00", text(pivo, "wp:post_date"));
		assertEquals("Jídlo", text(pivo, "category"));
		// getTextContent returns the unescaped text, so the raw HTML is compared even though the
		// file holds it escaped.
		assertEquals("<p>Dobre <b>pivo</b>.</p><img src=\"http://example.com/pivo.jpg\"><img src=\"file:///C:/pivo.jpg\">", text(pivo, "content:encoded"));
		Element zima = byTitle.get("Zima");
		assertEquals("2010-02-02 07:00:00", text(zima, "wp:post_date"));
		assertEquals("Počasí", text(zima, "category"));
		assertEquals("<p>Snezi.</p>", text(zima, "content:encoded"));

		Element image = byTitle.get("image");
		// Comparing the two values as strings confirms that the attachment's parent is the post's
		// generated id.
		assertEquals(text(pivo, "wp:post_id"), text(image, "wp:post_parent"));
		assertEquals("http://example.com/pivo.jpg", text(image, "wp:attachment_url"));

		NodeList comments = pivo.getElementsByTagName("wp:comment");
		assertEquals(2, comments.getLength());
		assertEquals("Pepa", text((Element) comments.item(0), "wp:comment_author"));
		assertEquals("2010-01-06 09:05:00", text((Element) comments.item(0), "wp:comment_date"));
		assertEquals("Souhlas!", text((Element) comments.item(0), "wp:comment_content"));
		assertEquals("Jana", text((Element) comments.item(1), "wp:comment_author"));
		assertEquals("2010-01-07 10:15:00", text((Element) comments.item(1), "wp:comment_date"));
		assertEquals("Ja <i>taky</i>.", text((Element) comments.item(1), "wp:comment_content"));
		assertEquals(0, zima.getElementsByTagName("wp:comment").getLength());
	}

	private static String text(Element parent, String tag)
	{
		// The default factory is not namespace aware, so prefixed names such as wp:post_type match
		// literally; a missing tag throws NullPointerException.
		return parent.getElementsByTagName(tag).item(0).getTextContent();
	}
}
