package com.teltario.dmlib.tree;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Writes a DMNode tree as rdmtree XML, each child indented two spaces deeper than its parent.
 */
public class DMTreeSerializer {
	public void serialize(OutputStream os, DMNode dmTree) throws IOException {
		try {
			// The stream is only flushed here, never closed, so the caller keeps ownership of it.
			Writer w = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"), 8192);

			w.write("<rdmtree>");
			w.write("<version>1.02</version>\n");
			// The root is cast to Interior, so passing a Leaf as the root throws
			// ClassCastException.
			writeInterior(w, (Interior) dmTree, "");
			w.write("</rdmtree>\n");
			w.flush();
		} catch (UnsupportedEncodingException e) {
			/* UTF-8 is always supported; nothing is written otherwise */
		}
	}

	/**
	 * Write the name, access rights, acl, type, format and value of a node.
	 * 
	 * @param w
	 *            destination
	 * @param element
	 *            the node to write
	 * @param offset
	 *            indentation written before each line
	 * @throws IOException
	 */
	private void writeContent(Writer w, DMNode element, String offset) throws IOException {
		/* Start writing the data. */
		if (element.getTagName() != null) {
			w.write(offset);
			w.write("<name>");
			writeEncoded(w, element.getTagName());
			w.write("</name>\n");
		}

		// The indent and the closing newline are written only if at least one right is set, so a
		// node with no rights writes no empty line.
		if (element.isAllowPermanent() || element.isAllowAdd() || element.isAllowCopy() || element.isAllowDelete()
				|| element.isAllowExec() || element.isAllowGet() || element.isAllowReplace()) {
			w.write(offset);
		}
		if (element.isAllowPermanent()) {
			w.write("<permanent/>");
		}
		if (element.isAllowAdd()) {
			w.write("<add/>");
		}
		if (element.isAllowCopy()) {
			w.write("<copy/>");
		}
		if (element.isAllowExec()) {
			w.write("<exec/>");
		}
		if (element.isAllowGet()) {
			w.write("<get/>");
		}
		if (element.isAllowReplace()) {
			w.write("<replace/>");
		}
		if (element.isAllowDelete()) {
			w.write("<delete/>");
		}
		if (element.isAllowPermanent() || element.isAllowAdd() || element.isAllowCopy() || element.isAllowDelete()
				|| element.isAllowExec() || element.isAllowGet() || element.isAllowReplace()) {
			w.write('\n');
		}

		if (element.getACL() != null) {
			w.write(offset);
			w.write("<acl>");
			writeEncoded(w, element.getACL());
			w.write("</acl>\n");
		}

		if (element.getType() != null) {
			w.write(offset);
			w.write("<type>");
			writeEncoded(w, element.getType());
			w.write("</type>\n");
		}

		if (element.getFormat() != null) {
			w.write(offset);
			w.write("<format>");
			writeEncoded(w, element.getFormat());
			w.write("</format>\n");
		}

		if (element.mValue != null) {
			w.write(offset);
			w.write("<value>");
			writeEncoded(w, element.getValue());
			w.write("</value>\n");
		}
	}

	private void writeInterior(Writer w, Interior element, String offset) throws IOException {

		w.write(offset);
		w.write("<node>\n");
		writeContent(w, element, offset + "  ");

		// Children keep their list order; a child that is neither Interior nor Leaf is skipped
		// without output.
		for (DMNode child : element.getChildren()) {
			if (child instanceof Interior) {
				writeInterior(w, (Interior) child, offset + "  ");
			} else if (child instanceof Leaf) {
				writeLeaf(w, (Leaf) child, offset + "  ");
			}
		}

		w.write(offset);
		w.write("</node>\n");
	}

	private void writeLeaf(Writer w, Leaf element, String offset) throws IOException {
		w.write(offset);
		w.write("<leaf>\n");
		writeContent(w, element, offset + "  ");
		w.write(offset);
		w.write("</leaf>\n");
	}

	/**
	 * Write characters to a writer while encoding '<', '>', '&' and '"'.
	 * 
	 * @param w
	 *            the destination writer
	 * @param str
	 *            the characters to write
	 * @throws IOException
	 */
	private void writeEncoded(Writer w, String str) throws IOException {
		// Callers check for null before calling, since a null str throws NullPointerException. For
		// example "a<b" is written as "a&lt;b"; single quotes pass through unchanged.
		for (int i = 0, len = str.length(); i < len; i++) {
			char c = str.charAt(i);
			switch (c) {
			case '<':
				w.write("&lt;");
				break;
			case '>':
				w.write("&gt;");
				break;
			case '&':
				w.write("&amp;");
				break;
			case '"':
				w.write("&quot;");
				break;
			default:
				w.write(c);
			}
		}
	}
}
