package de.bramezo.lodf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * An OpenDocument text (ODT) read into memory: the paragraphs of its content.xml can be searched,
 * replaced and deleted, other documents appended, and the whole saved as a new ODT.
 */
public class Document
{
	private static final Namespace OFFICE = Namespace.get("office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0");
	private static final Namespace TEXT = Namespace.get("text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0");
	private static final Namespace STYLE = Namespace.get("style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0");
	private static final Namespace FO = Namespace.get("fo", "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0");
	private static final String CONTENT = "content.xml";
	private static final String PAGE_BREAK_STYLE = "lodfPageBreak";

	/** The entries of the zip in their order, content.xml as read. */
	private Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
	private org.dom4j.Document content;
	private int concatCount;

	private Document()
	{
	}

	public static Document open(InputStream in) throws Exception
	{
		Document doc = new Document();
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry entry;
		while((entry = zin.getNextEntry()) != null)
		{
			doc.entries.put(entry.getName(), zin.readAllBytes());
		}
		doc.content = new SAXReader().read(new ByteArrayInputStream(doc.entries.get(CONTENT)));
		return doc;
	}

	/**
	 * The paragraphs and headings of the body in document order; deleting one does not change the
	 * list.
	 */
	public List<Paragraph> getParagraphs()
	{
		List<Paragraph> paragraphs = new ArrayList<Paragraph>();
		collect(getText(), paragraphs);
		return paragraphs;
	}

	private void collect(Element e, List<Paragraph> paragraphs)
	{
		for(Element child : e.elements())
		{
			if(TEXT.getURI().equals(child.getNamespaceURI()) && ("p".equals(child.getName()) || "h".equals(child.getName())))
				paragraphs.add(new Paragraph(child));
			else
				collect(child, paragraphs);
		}
	}

	/**
	 * Every match of the regular expression in the paragraphs' texts, in document order.
	 */
	public List<String> findKeyWords(String regex)
	{
		List<String> keywords = new ArrayList<String>();
		Pattern pattern = Pattern.compile(regex);
		for(Paragraph p : getParagraphs())
		{
			Matcher m = pattern.matcher(p.getText());
			while(m.find())
				keywords.add(m.group());
		}
		return keywords;
	}

	/**
	 * Replaces every match in every paragraph by the literal replacement; null gives an empty text.
	 */
	public void replaceText(String regex, String replacement)
	{
		for(Paragraph p : getParagraphs())
			p.replaceText(regex, replacement);
	}

	public void deleteParagraph(Paragraph p)
	{
		p.getElement().detach();
	}

	/**
	 * Puts a page break after the paragraph, after the last one of the body if it is null: an
	 * empty paragraph whose style breaks the page after it.
	 */
	public void pageBreakAfter(Paragraph p)
	{
		Element styles = getAutomaticStyles(content);
		if(findStyle(styles, PAGE_BREAK_STYLE) == null)
		{
			Element style = styles.addElement(QName.get("style", STYLE));
			style.addAttribute(QName.get("name", STYLE), PAGE_BREAK_STYLE);
			style.addAttribute(QName.get("family", STYLE), "paragraph");
			style.addElement(QName.get("paragraph-properties", STYLE)).addAttribute(QName.get("break-after", FO), "page");
		}
		Element breakPara = org.dom4j.DocumentHelper.createElement(QName.get("p", TEXT));
		breakPara.addAttribute(QName.get("style-name", TEXT), PAGE_BREAK_STYLE);
		Element after;
		if(p != null)
		{
			after = p.getElement();
		}
		else
		{
			List<Paragraph> paragraphs = getParagraphs();
			after = paragraphs.isEmpty() ? null : paragraphs.get(paragraphs.size() - 1).getElement();
		}
		if(after == null)
		{
			getText().add(breakPara);
		}
		else
		{
			List<Node> siblings = after.getParent().content();
			siblings.add(siblings.indexOf(after) + 1, breakPara);
		}
	}

	/**
	 * Appends the body of the other document. Its automatic styles come along under new names, so
	 * that they do not clash with this document's; files of the other that this one lacks (e.g.
	 * pictures) are taken over.
	 */
	public void concat(Document other)
	{
		concatCount++;
		String prefix = "c" + concatCount + "_";
		Element otherStyles = getAutomaticStyles(other.content);
		Map<String, String> names = new HashMap<String, String>();
		for(Element style : otherStyles.elements())
		{
			String name = style.attributeValue(QName.get("name", STYLE));
			if(name != null)
				names.put(name, prefix + name);
		}
		Element styles = getAutomaticStyles(content);
		for(Element style : otherStyles.elements())
		{
			Element copy = style.createCopy();
			rename(copy, names);
			styles.add(copy);
		}
		Element body = getText();
		for(Element child : other.getText().elements())
		{
			// declarations that a body may have only once
			if("sequence-decls".equals(child.getName()) || "forms".equals(child.getName()))
				continue;
			Element copy = child.createCopy();
			rename(copy, names);
			body.add(copy);
		}
		for(Map.Entry<String, byte[]> e : other.entries.entrySet())
		{
			if(!entries.containsKey(e.getKey()))
				entries.put(e.getKey(), e.getValue());
		}
	}

	/**
	 * Points every style reference (attributes named ...style-name) of the element and its children
	 * to the new names.
	 */
	private void rename(Element e, Map<String, String> names)
	{
		for(Attribute a : e.attributes())
		{
			if(a.getName().endsWith("style-name") || (a.getName().equals("name") && STYLE.getURI().equals(a.getNamespaceURI())))
			{
				String name = names.get(a.getValue());
				if(name != null)
					a.setValue(name);
			}
		}
		for(Element child : e.elements())
			rename(child, names);
	}

	public void save(File file) throws IOException
	{
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		OutputFormat format = new OutputFormat();
		format.setEncoding("UTF-8");
		XMLWriter writer = new XMLWriter(xml, format);
		writer.write(content);
		writer.close();
		entries.put(CONTENT, xml.toByteArray());
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// The mimetype must be the first entry, stored uncompressed.
		byte[] mimetype = entries.get("mimetype");
		if(mimetype != null)
		{
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			out.putNextEntry(entry);
			out.write(mimetype);
			out.closeEntry();
		}
		for(Map.Entry<String, byte[]> e : entries.entrySet())
		{
			if(e.getKey().equals("mimetype"))
				continue;
			out.putNextEntry(new ZipEntry(e.getKey()));
			out.write(e.getValue());
			out.closeEntry();
		}
		out.close();
	}

	public void close()
	{
		entries.clear();
		content = null;
	}

	/** office:body/office:text */
	private Element getText()
	{
		return content.getRootElement().element(QName.get("body", OFFICE)).element(QName.get("text", OFFICE));
	}

	private static Element getAutomaticStyles(org.dom4j.Document doc)
	{
		Element root = doc.getRootElement();
		Element styles = root.element(QName.get("automatic-styles", OFFICE));
		if(styles == null)
		{
			// it must come before office:body
			styles = org.dom4j.DocumentHelper.createElement(QName.get("automatic-styles", OFFICE));
			root.content().add(root.content().indexOf(root.element(QName.get("body", OFFICE))), styles);
		}
		return styles;
	}

	private static Element findStyle(Element styles, String name)
	{
		for(Element style : styles.elements())
		{
			if(name.equals(style.attributeValue(QName.get("name", STYLE))))
				return style;
		}
		return null;
	}
}
