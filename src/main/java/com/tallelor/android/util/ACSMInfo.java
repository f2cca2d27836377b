/*
 * Parses an ACSM stream once, in the constructor, as namespace-aware XML and keeps the book's
 * title, creator and thumbnail URL for the getters. Any parse or read failure is logged and leaves
 * all three null, and so does a root element other than fulfillmentToken.
 */
package com.tallelor.android.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The book described by an Adobe ACSM fulfilment token: fulfillmentToken > resourceItemInfo >
 * metadata with dc:title, dc:creator and thumbnailURL.
 */
public class ACSMInfo {
	private String title;
	private String creator;
	private String thumbnailURL;

	public ACSMInfo(InputStream stream) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(stream).getDocumentElement();
			stream.close();
			if ("fulfillmentToken".equals(root.getLocalName())) {
				// getElementsByTagNameNS with "*" matches any namespace at any depth, so the first
				// match anywhere below is used. A missing resourceItemInfo gives null, and the
				// next lookup on null throws into the catch with every field still null.
				Element metadata = first(first(root, "resourceItemInfo"), "metadata");
				title = text(metadata, "title");
				creator = text(metadata, "creator");
				thumbnailURL = text(metadata, "thumbnailURL");
			}
		} catch (Exception e) {
			Log.e("ACSMInfo", "no ACSM: " + e);
		}
		Log.d("ACSMInfo", "title=" + title + " creator=" + creator);
	}

	private static Element first(Element parent, String name) {
		NodeList list = parent.getElementsByTagNameNS("*", name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	private static String text(Element parent, String name) {
		Element element = first(parent, name);
		return element == null ? null : element.getTextContent().trim();
	}

	public String getTitle() {
		return title;
	}

	public String getCreator() {
		return creator;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}
}
