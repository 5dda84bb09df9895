package org.dom4j.io;

import java.io.IOException;
import java.io.Reader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for the XMPP server's packet reader, which no registry here serves. Only the members
 * this project calls; the parsing is handed on to dom4j's own XPP3Reader.
 */
public class XMPPPacketReader {
	private final XPP3Reader reader = new XPP3Reader();

	public Document read(Reader in) throws DocumentException, IOException, XmlPullParserException {
		return reader.read(in);
	}
}
