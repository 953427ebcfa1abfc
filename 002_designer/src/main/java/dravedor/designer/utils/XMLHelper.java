/*
 * Runs an XSLT stylesheet over an XML file path or URL, passes the named parameters to it, and
 * writes the result to a file. Both public overloads wrap their input in a StreamSource and share
 * one private routine. That routine logs any failure and returns false instead of throwing, so
 * callers see only the boolean.
 */
package dravedor.designer.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * XSLT转换
 */
public final class XMLHelper {

	private static Logger log = Logger.getLogger(XMLHelper.class);

	private XMLHelper() {
	}

	public static boolean transform(URL xslt, String xmlPath, String outPath, Map<String, Object> params) {
		// A relative xmlPath resolves against the process's working directory.
		return transform(xslt, new StreamSource(new File(xmlPath)), outPath, params);
	}

	public static boolean transform(URL xslt, URL xml, String outPath, Map<String, Object> params) {
		// The URL's string form becomes the source's system id, so the parser fetches the document
		// from it and resolves relative references against it.
		return transform(xslt, new StreamSource(xml.toString()), outPath, params);
	}

	private static boolean transform(URL xslt, StreamSource source, String outPath, Map<String, Object> params) {
		try {
			// A new factory and transformer are built on every call, so the stylesheet is compiled
			// again each time.
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer(new StreamSource(xslt.toString()));
			// params must be non-null; a null map throws here, which the catch below turns into
			// false.
			for (Map.Entry<String, Object> param : params.entrySet()) {
				transformer.setParameter(param.getKey(), param.getValue());
			}
			File out = new File(outPath);
			// FileOutputStream fails when the parent directory is missing, so the directories are
			// created first. getAbsoluteFile gives a bare name such as out.xml a parent, the
			// working directory.
			out.getAbsoluteFile().getParentFile().mkdirs();
			// try-with-resources closes the stream even when transform throws.
			try (OutputStream stream = new FileOutputStream(out)) {
				transformer.transform(source, new StreamResult(stream));
			}
			return true;
		} catch (Exception e) {
			log.error("XSLT转换失败：" + xslt + " -> " + outPath, e);
			return false;
		}
	}
}
