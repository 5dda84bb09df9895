package com.star.common.utils;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Settings read from an XML file on the classpath: each child element of the root is one property.
 */
public class XMLConfigProperties {
	private Element root;

	public XMLConfigProperties(String name) throws IOException {
		try (InputStream in = XMLConfigProperties.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException("config not found on the classpath: " + name);
			}
			Document doc = new SAXReader().read(in);
			root = doc.getRootElement();
		} catch (DocumentException e) {
			throw new IOException(e);
		}
	}

	public String getProperty(String name) {
		Element element = root.element(name);
		return element == null ? null : element.getTextTrim();
	}
}
