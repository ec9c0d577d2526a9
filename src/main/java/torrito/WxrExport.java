/*
 * Callers fill bd with the blog fields and items, then call Export once. Export writes the channel
 * header, then each item in the map's insertion order with its categories and numbered comments,
 * and finally closes the writer. Every value goes through write, which formats Date values, and
 * then through escape, so a null field still produces an empty element rather than being left out.
 */
package torrito;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a blog's posts and attachments and writes them as a WordPress eXtended RSS (WXR 1.2) file.
 */
public class WxrExport
{
	public BlogData bd = new BlogData();

	public static class BlogData
	{
		public String blogTitle;
		public String blogUrl;
		public String hostingUrl;
		/**
		 * The key is never written out; putting an existing key again replaces that item but keeps
		 * its original position in the output order.
		 */
		public Map<String, ItemData> items = new LinkedHashMap<String, ItemData>();

		public static class ItemData
		{
			public enum PostStatus
			{
				PUBLISH, INHERIT
			}

			public enum PostType
			{
				POST, ATTACHMENT
			}

			/**
			 * This counter is shared by every ItemData in the process and never reset, so ids
			 * start at 1 and keep rising across later exports.
			 */
			private static int lastId = 0;

			/**
			 * The id is fixed when the item is constructed, so an attachment can store a post's id
			 * in parent before anything is exported.
			 */
			public int id = ++lastId;
			public String title;
			public String link;
			public String author;
			public String guid;
			public String slug;
			public String content;
			public String attachmentUrl;
			public Date date;
			public List<String> categories = new ArrayList<String>();
			public List<CommentData> comments = new ArrayList<CommentData>();
			/**
			 * Zero means no parent; an attachment item holds the id of the post it belongs to.
			 */
			public int parent = 0;
			public PostStatus status = PostStatus.PUBLISH;
			public PostType type = PostType.POST;

			public static class CommentData
			{
				public Date date;
				public String author;
				public String content;
			}
		}
	}

	public void Export(BufferedWriter writer) throws IOException
	{
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writer.write("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:wp=\"http://wordpress.org/export/1.2/\">\n<channel>\n");
		write(writer, "title", bd.blogTitle);
		write(writer, "link", bd.blogUrl);
		write(writer, "wp:wxr_version", "1.2");
		write(writer, "wp:base_site_url", bd.hostingUrl);
		write(writer, "wp:base_blog_url", bd.blogUrl);
		for (BlogData.ItemData item : bd.items.values())
		{
			writer.write("<item>\n");
			write(writer, "title", item.title);
			write(writer, "link", item.link);
			write(writer, "dc:creator", item.author);
			// The guid is written by hand because write cannot add the isPermaLink attribute.
			writer.write("<guid isPermaLink=\"false\">" + escape(item.guid) + "</guid>\n");
			write(writer, "content:encoded", item.content);
			write(writer, "wp:post_id", item.id);
			write(writer, "wp:post_date", item.date);
			write(writer, "wp:post_name", item.slug);
			// Enum names are lowercased for the file, for example PUBLISH becomes publish and
			// ATTACHMENT becomes attachment.
			write(writer, "wp:status", item.status.name().toLowerCase());
			write(writer, "wp:post_type", item.type.name().toLowerCase());
			write(writer, "wp:post_parent", item.parent);
			write(writer, "wp:attachment_url", item.attachmentUrl);
			for (String category : item.categories)
			{
				// The same escaped category text is used for both the nicename attribute and the
				// element body.
				writer.write("<category domain=\"category\" nicename=\"" + escape(category) + "\">" + escape(category) + "</category>\n");
			}
			// Comment ids restart at 1 for each item, so they are unique only within their post.
			int commentId = 0;
			for (BlogData.ItemData.CommentData comment : item.comments)
			{
				writer.write("<wp:comment>\n");
				write(writer, "wp:comment_id", ++commentId);
				write(writer, "wp:comment_author", comment.author);
				write(writer, "wp:comment_date", comment.date);
				write(writer, "wp:comment_content", comment.content);
				// Every exported comment is marked as approved.
				write(writer, "wp:comment_approved", 1);
				writer.write("</wp:comment>\n");
			}
			writer.write("</item>\n");
		}
		writer.write("</channel>\n</rss>\n");
		// Export closes the writer itself, so the caller cannot write anything after it returns.
		writer.close();
	}

	private void write(BufferedWriter writer, String name, Object value) throws IOException
	{
		if (value instanceof Date)
		{
			// Uses the JVM default time zone; for example, a date at 18:30 on 5 January 2010
			// becomes 2010-01-05 18:30:00.
			value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
		}
		writer.write("<" + name + ">" + escape(value) + "</" + name + ">\n");
	}

	private String escape(Object value)
	{
		if (value == null)
		{
			return "";
		}
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again; for example, a<b becomes a&lt;b.
		return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
