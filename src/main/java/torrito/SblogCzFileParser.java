package torrito;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class SblogCzFileParser implements Torrito 
{
	String source;
	String destination;
	WxrExport ex;
	XPath xp;
	PrintStream logstream;
	/**
	 * Lifecycle flags checked by Run: Init sets initialized, Run sets running while it works and
	 * finished once the export is written.
	 */
	boolean initialized = false;
	boolean running = false;
	boolean finished = false;
	/**
	 * Counts image attachments added across all posts; it is used only in Run's summary log line.
	 */
	int attachmentCount = 0;
	@Override
	public void Init(String source, String destination, OutputStream log) throws Exception 
	{
		if (initialized)
		{
			throw new Exception("Already initialized.");
		}
		
		this.source = source;
		this.destination = destination;
		// Autoflush is on, so each newline-terminated log message is pushed to the stream as it is
		// written.
		this.logstream = new PrintStream(log, true);
		ex = new WxrExport();
		xp = XPathFactory.newInstance().newXPath();
		initialized = true;
		log("SblogCzParser initialized:\n\tsrc: \"" + source + "\"\n\tdst: \"" + destination + "\"");
	}

	@Override
	public void Run() throws Exception 
	{

		if (!initialized)
		{
			throw new Exception("Need to initialize before running.");
		}
		if (running)
		{
			throw new Exception("Parser instance already running.");
		}
		else
		{
			running = true;
		}
		if (finished)
		{
			throw new Exception("Parser has already finished execution.");
		}
		

		ex.bd.blogTitle = "sblog_import";
		ex.bd.blogUrl = "http://" + (new File(source)).getName() + ".sblog.cz";
		ex.bd.hostingUrl = "http://sblog.cz";
		File[] postFiles = createPostFileList();
		log("Processing posts...");
		for (File postFile : postFiles)
		{
			processPost(postFile);
		}
		log("Processed " + Integer.toString(postFiles.length) + " posts and " + Integer.toString(this.attachmentCount) + " attachments.");
		
		log("Exporting to WXR file.");
		log("\tdestination = " + destination);
		// Opening a FileOutputStream on the destination replaces any existing file.
		ex.Export(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destination), "UTF-8")));
		log("Export finished.");
		log("SblogCzParser has finished");
		// These flags change only when every step has succeeded; if anything above throws, running
		// stays true and any later Run call is rejected.
		running = false;
		finished = true;
	}
	
	private void processPost(File postFile) throws UnsupportedEncodingException, FileNotFoundException, DOMException, XPathExpressionException, ParseException, TransformerFactoryConfigurationError, TransformerException
	{
		log("Processing post " + postFile.getName() + "...");
		Tidy tidy = new Tidy();
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		// Tidy accepts malformed HTML and builds a DOM that XPath can query; the post file is
		// decoded as UTF-8.
		Document doc = tidy.parseDOM(new InputStreamReader(new FileInputStream(postFile), "UTF-8"), null);
	
		WxrExport.BlogData.ItemData post = new WxrExport.BlogData.ItemData();
		post.author = "sblog_import";
		// The guid and slug are both derived from the item's id, so they are the same string.
		post.guid = "sblog-import-" + Integer.toString(post.id);
		post.slug = post.guid;
		// evalXpathNode yields the first match or null, and the title is the text of that
		// element's first child.
		post.title = evalXpathNode("//div[@class=\"prispevek\"]/h2", doc).getFirstChild().getNodeValue();
		log("\ttitle = " +  post.title);
		// Single-letter fields accept one or two digits, so "5.3.2009 14:07" parses; the same
		// formatter is reused for comment dates.
		DateFormat f = new SimpleDateFormat("d.M.y H:m");
		post.date = f.parse(evalXpathNode("//div[@class=\"prispevek\"]/div[@class=\"oprispevku\"]/span[@class=\"cas\"]", doc).getFirstChild().getNodeValue());
		log("\tdate = " +  post.date.toString());
		post.categories.add(evalXpathNode("//div[@class=\"prispevek\"]/div[@class=\"oprispevku\"]/span[@class=\"kategorie\"]",doc).getFirstChild().getNodeValue());
		String content = nodeToString(evalXpathNode("//div[@class=\"prispevek\"]/div[@class=\"clanek\"]",doc));
		// Strips the serialized wrapper so only the inner HTML remains, e.g. `<div
		// class="clanek"><p>Hi</p></div>` becomes `<p>Hi</p>`; this assumes the serializer emits
		// exactly that opening tag.
		post.content = content.substring("<div class=\"clanek\">".length(), content.length() - "</div>".length());
	
		log("Processing comments...");
		NodeList commentNodes = evalXpathNodeList("//div[@class=\"komentar\"]", doc);
		for (int i = 0; i < commentNodes.getLength(); i++)
		{
			log("Found comment:");
			Node cn = commentNodes.item(i);
			WxrExport.BlogData.ItemData.CommentData comment = new WxrExport.BlogData.ItemData.CommentData();
			// The comment layout is read by position: the comment div's first child is its header,
			// where child 2 holds the date and child 4 the author, and the div's child 1 holds the
			// text.
			comment.date = f.parse(cn.getFirstChild().getChildNodes().item(2).getFirstChild().getNodeValue());
			log("\tdate = " + comment.date.toString());
			comment.author = cn.getFirstChild().getChildNodes().item(4).getFirstChild().getNodeValue();
			log("\tauthor = " + comment.author);
			comment.content = nodeToString(cn.getChildNodes().item(1));
			comment.content = comment.content.substring("<div class=\"text\">".length(), comment.content.length() - "</div>".length());
			post.comments.add(comment);
		}
		
		// Posts are keyed by absolute file path, and attachments below by image URL.
		this.ex.bd.items.put(postFile.getAbsolutePath(), post);
		
		//attach images:
		log("Looking for attached images...");
		// Selects the src attribute of every img anywhere inside the post body.
		NodeList imgSrcNodes = evalXpathNodeList("//div[@class=\"prispevek\"]/div[@class=\"clanek\"]//img/@src", doc);
		for (int i = 0; i < imgSrcNodes.getLength(); i++)
		{
			String imgSrc = imgSrcNodes.item(i).getNodeValue();
			if (imgSrc.startsWith("file:///"))
			{
				log("skipping image " + imgSrc + "(cannot attach)");
			}
			else
			{

				WxrExport.BlogData.ItemData att = new WxrExport.BlogData.ItemData();
				att.title = "imported from sblog.cz (" + Integer.toString(att.id) + ")";
				att.link = imgSrc;
				att.author = post.author;
				att.guid = "sblog-import-" + Integer.toString(att.id);
				att.slug = att.guid;
				// Links the attachment to the post through the post's id; INHERIT status takes the
				// parent's status.
				att.parent = post.id;
				att.status = WxrExport.BlogData.ItemData.PostStatus.INHERIT;
				att.type = WxrExport.BlogData.ItemData.PostType.ATTACHMENT;
				att.attachmentUrl = imgSrc;
				this.ex.bd.items.put(imgSrc, att);
				this.attachmentCount++;
				log("Attached image " + imgSrc);
			}
		}
	}
	
	private NodeList evalXpathNodeList(String expr, Object doc) throws XPathExpressionException
	{
	return (NodeList)xp.evaluate(expr, doc, XPathConstants.NODESET);
	}
	
	private Node evalXpathNode(String expr, Object doc) throws XPathExpressionException
	{
	// NODE returns the first matching node in document order, or null when nothing matches.
	return (Node)xp.evaluate(expr, doc, XPathConstants.NODE);
	}
	
	/**
	 * Serializes a node as HTML with no XML declaration, using a new Transformer on each call.
	 */
	private String nodeToString(Node n) throws TransformerFactoryConfigurationError, TransformerException
	{
	    StringWriter sw = new StringWriter();
	    Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
	    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    t.setOutputProperty(OutputKeys.METHOD, "html");
	    t.transform(new DOMSource(n), new StreamResult(sw));
	    return sw.toString();
	}
	private File[] createPostFileList()
	{
		log("Generating post list...");
		// Expects the layout source/prispevky/<folder>/<post file>; files lying directly in
		// prispevky are ignored.
		File folder = new File(source + "/prispevky");
		File[] subfolders = folder.listFiles(new FileFilter(){
			public boolean accept(File file)
			{
				return file.isDirectory();
			}
		});
		List<File> allPostFiles = new ArrayList<File>();
		for (File subfolder : subfolders)
		{
			File[] postFiles = subfolder.listFiles(new FileFilter(){
				@Override
				public boolean accept(File pathname) 
				{
					return !pathname.isDirectory();
				}});
			allPostFiles.addAll(Arrays.asList(postFiles));
		}
		log("Found " + allPostFiles.size() + " posts.");
		return allPostFiles.toArray(new File[0]);
	}
	
	private void log(String message)
	{
		// Adds the newline here, so callers pass bare messages.
		logstream.append(message + "\n");
	}
	@Override
	public boolean isFinished() {
		return finished;
	}
	/**
	 * There is no GUI; hasGui returns false, so this stays empty.
	 */
	@Override
	public void Gui() {
		
	}
	@Override
	public String getName() {
		return "SblogCzFileParser";
	}
	@Override
	public boolean hasGui() {
		return false;
	}
	@Override
	public String getDescription() {
		return "SblogCzFileParser - parses sblog.cz downloaded blog data offline (because sblog.cz service is goint go be terminated very soon)\n\n"
				+ "\tsource = path to the blog data directory (without the trailing slash)\n"
				+ "\tdestination = path to the .wxr file that should be (over)written.";
	}

	
}
