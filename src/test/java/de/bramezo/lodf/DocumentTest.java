/*
 * Builds a minimal ODT in memory, a zip with mimetype and content.xml, and opens it with
 * Document.open. The test then finds and replaces a keyword that the XML splits across a span,
 * removes text and a paragraph, adds a page break, appends a second copy of the same letter,
 * saves, and reads the file back. The saved zip is checked for ODF's stored mimetype entry and for
 * the second letter's style name being renamed.
 */
package de.bramezo.lodf;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An ODT as an office program writes it: a keyword split into spans, styles of its own; filled,
 * joined with a second letter after a page break, saved and read again.
 */
public class DocumentTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The keyword "${VORNAME}" is split: "${VOR" sits in the paragraph and "NAME}" in a span
	 * styled T1; "##X**" holds regular-expression metacharacters.
	 */
	private static final String CONTENT = "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
			+ " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\">"
			+ "<office:automatic-styles><style:style style:name=\"T1\" style:family=\"text\"/></office:automatic-styles>"
			+ "<office:body><office:text><text:p>Hallo ${VOR<text:span text:style-name=\"T1\">NAME}</text:span> ##X**!</text:p>"
			+ "<text:p>Zweiter Absatz</text:p></office:text></office:body></office:document-content>";

	/**
	 * Each call builds a new zip, so concat below gets a Document of its own; the mimetype entry
	 * here is written deflated, which is ZipOutputStream's default.
	 */
	private static Document letter() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("mimetype"));
		zip.write("application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.UTF_8));
		zip.putNextEntry(new ZipEntry("content.xml"));
		zip.write(CONTENT.getBytes(StandardCharsets.UTF_8));
		zip.close();
		return Document.open(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void keywordsSplitIntoSpansAreReplacedAndLettersJoined() throws Exception
	{
		Document doc = letter();
		// Finds the keyword whole even though its characters are spread over two XML text nodes.
		assertEquals(Arrays.asList("${VORNAME}"), doc.findKeyWords("\\$\\{.*?\\}"));
		doc.replaceText(Pattern.quote("${VORNAME}"), "Anna $1");
		// A null replacement deletes the match: "Hallo Anna $1 ##X**!" becomes "Hallo Anna $1 !".
		doc.replaceText(Pattern.quote("##X**"), null);
		assertEquals("Hallo Anna $1 !", doc.getParagraphs().get(0).getText());
		doc.deleteParagraph(doc.getParagraphs().get(1));

		doc.pageBreakAfter(null);
		doc.concat(letter());
		File file = folder.newFile("letter.odt");
		doc.save(file);
		doc.close();

		try (ZipFile zip = new ZipFile(file))
		{
			// ODF needs mimetype as the first entry and uncompressed, so save must rewrite the
			// entry that letter() wrote deflated.
			assertEquals("mimetype", zip.entries().nextElement().getName());
			assertEquals(ZipEntry.STORED, zip.getEntry("mimetype").getMethod());
		}
		List<Paragraph> paragraphs = Document.open(new FileInputStream(file)).getParagraphs();
		assertEquals(4, paragraphs.size());
		assertEquals("", paragraphs.get(1).getText());
		assertEquals("Hallo ${VORNAME} ##X**!", paragraphs.get(2).getText());
		String xml = new String(new ZipFile(file).getInputStream(new ZipEntry("content.xml")).readAllBytes(), StandardCharsets.UTF_8);
		// The second letter's style T1 must come out as c1_T1 so it cannot clash with the first
		// letter's T1; the XML is the failure message.
		assertTrue(xml, xml.contains("fo:break-after=\"page\"") && xml.contains("text:style-name=\"c1_T1\""));
	}
}
