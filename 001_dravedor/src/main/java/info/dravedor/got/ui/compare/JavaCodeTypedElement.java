/*
 * Wraps a name and a code string as an input for the compare framework, typed as Java and with no
 * image. The content is encoded as UTF-8, and getCharset reports the same encoding, so the viewer
 * decodes the bytes the way they were written.
 */
package info.dravedor.got.ui.compare;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * 比较视图中的一段Java代码(类型"java")。
 */
public class JavaCodeTypedElement implements ITypedElement, IEncodedStreamContentAccessor {

	private String name;

	private String content;

	public JavaCodeTypedElement(String name, String content) {
		this.name = name;
		this.content = content;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public String getType() {
		return "java";
	}

	@Override
	public InputStream getContents() throws CoreException {
		// A new stream is built on each call, so the content can be read any number of times.
		return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getCharset() throws CoreException {
		return StandardCharsets.UTF_8.name();
	}
}
