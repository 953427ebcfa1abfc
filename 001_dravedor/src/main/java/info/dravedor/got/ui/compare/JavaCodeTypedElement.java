// SKELETON
package info.dravedor.got.ui.compare;

import java.io.InputStream;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * 比较视图中的一段Java代码(类型"java")。
 */
public class JavaCodeTypedElement implements ITypedElement, IStreamContentAccessor {

	public JavaCodeTypedElement(String name, String content) {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public Image getImage() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public String getType() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public InputStream getContents() throws CoreException {
		throw new UnsupportedOperationException("skeleton");
	}
}
