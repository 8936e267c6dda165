package de.bramezo.lodf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;

/**
 * A text:p or text:h of an ODT document. Its text is the text of all its spans together, so a
 * keyword that the office program split into several spans is found and replaced as a whole.
 */
public class Paragraph
{
	private final Element element;

	Paragraph(Element element)
	{
		this.element = element;
	}

	Element getElement()
	{
		return element;
	}

	/**
	 * The paragraph's text: text:s gives its spaces, text:tab a tab, text:line-break a newline.
	 */
	public String getText()
	{
		StringBuilder sb = new StringBuilder();
		for(Segment s : getSegments())
			sb.append(s.text);
		return sb.toString();
	}

	/**
	 * Replaces every match of the regular expression by the replacement, taken literally (null
	 * gives an empty text). The replacement goes into the text node where the match begins and
	 * keeps its style; the rest of the match is taken out of the following nodes.
	 */
	public void replaceText(String regex, String replacement)
	{
		if(replacement == null)
			replacement = "";
		List<Segment> segments = getSegments();
		StringBuilder sb = new StringBuilder();
		for(Segment s : segments)
			sb.append(s.text);
		Matcher m = Pattern.compile(regex).matcher(sb);
		List<int[]> matches = new ArrayList<int[]>();
		while(m.find())
			matches.add(new int[]{ m.start(), m.end() });
		// From the last match backwards, so the offsets of the earlier ones stay valid.
		for(int i = matches.size() - 1; i >= 0; i--)
			replace(segments, matches.get(i)[0], matches.get(i)[1], replacement);
	}

	private void replace(List<Segment> segments, int start, int end, String replacement)
	{
		boolean inserted = false;
		int pos = 0;
		for(Segment s : segments)
		{
			int sStart = pos;
			int sEnd = pos + s.text.length();
			pos = sEnd;
			boolean touched;
			if(start == end)
				touched = !inserted && s.node instanceof Text && sStart <= start && start <= sEnd;
			else
				touched = sStart < end && sEnd > start;
			if(!touched)
				continue;
			if(s.node instanceof Text)
			{
				int from = Math.max(start, sStart) - sStart;
				int to = Math.min(end, sEnd) - sStart;
				s.text = s.text.substring(0, from) + (inserted ? "" : replacement) + s.text.substring(to);
				s.node.setText(s.text);
				inserted = true;
			}
			else
			{
				s.node.detach();
			}
		}
	}

	private List<Segment> getSegments()
	{
		List<Segment> segments = new ArrayList<Segment>();
		collect(element, segments);
		return segments;
	}

	private void collect(Element e, List<Segment> segments)
	{
		for(Node n : e.content())
		{
			if(n instanceof Text)
			{
				segments.add(new Segment(n, n.getText()));
			}
			else if(n instanceof Element)
			{
				Element child = (Element) n;
				String name = child.getName();
				if("s".equals(name))
				{
					int count = 1;
					if(child.attributeValue("c") != null)
						count = Integer.parseInt(child.attributeValue("c"));
					segments.add(new Segment(child, " ".repeat(count)));
				}
				else if("tab".equals(name))
					segments.add(new Segment(child, "\t"));
				else if("line-break".equals(name))
					segments.add(new Segment(child, "\n"));
				else
					collect(child, segments);
			}
		}
	}

	private static class Segment
	{
		Node node;
		String text;

		Segment(Node node, String text)
		{
			this.node = node;
			this.text = text;
		}
	}
}
