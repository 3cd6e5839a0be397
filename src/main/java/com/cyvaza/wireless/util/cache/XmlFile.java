/*
 * Maps a file path, fixed at construction, to an in-memory JDOM Document. Loading parses the file
 * with a SAX builder that ignores external entities; saving serializes the Document to bytes, then
 * overwrites the file. Failures are absorbed: loads return null and saves end silently.
 */
package com.cyvaza.wireless.util.cache;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * xml文件处理，将一个xml文件和其内存中的Document对象对应，方便各个xml相关操作<br>
 * 
 * 
 */
public class XmlFile {

	/**
	 * 文件名
	 */
	private String m_filename;

	/**
	 * 构造函数，将filename文件处理为一个xml进行处理
	 * 
	 * @param filename
	 */
	public XmlFile(String filename) {
		m_filename = filename;
	}

	/**
	 * 将关联的文件读入，作为Xml构造Document对象.
	 * 
	 * @return Document
	 */
	public Document getFileXmlDocument() {
		// A null path yields null without touching the disk.
		if (m_filename != null) {

			FileInputStream file;

			try {
				file = new FileInputStream(m_filename);
				if (file == null) {
					return null;
				}
				// Parse failures also come back as null, so null here can mean a missing file or
				// bad XML.
				Document doc = getXmlDocument(file);
				file.close();

				return doc;
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * 将其它流变成XmlDocument对象
	 * 
	 * @param input
	 * @return Document if create Document failed ,it will return null
	 */
	public Document getXmlDocument(InputStream input) {
		if (input != null) {
			SAXBuilder builder = new SAXBuilder();
			// 不解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			try {
				// Any parse or I/O exception lands in the catch below and leads to the null
				// return.
				Document xmldoc = builder.build(input);
				return xmldoc;
			} catch (Exception e) {

			}
		}
		return null;

	}

	/**
	 * 将给定的Document写入到文件里
	 * 
	 * @param doc
	 *            Document
	 */
	public void saveXmlDocument(Document doc) {
		if (m_filename != null) {
			FileOutputStream output = null;
			try {
				// Opening truncates an existing file, so a failed write can leave it empty or
				// partial.
				output = new FileOutputStream(m_filename);
				byte[] buf = toXml(doc);
				output.write(buf);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
			// Close runs whether or not the write succeeded, as long as the file was opened.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 将Document输出到byte[]中
	 * 
	 * @param doc
	 *            Document
	 * @return byte[]
	 */
	private byte[] toXml(Document doc) {

		XMLOutputter XMLOut = new XMLOutputter();
		Format format = XMLOut.getFormat();
		if (format != null) {
			format.setEncoding("UTF-8");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			XMLOut.output(doc, out);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// On an output error, the bytes gathered so far are returned, possibly none.
		return out.toByteArray();
	}

}
