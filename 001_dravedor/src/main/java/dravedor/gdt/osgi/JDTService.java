// SKELETON
package dravedor.gdt.osgi;

import dravedor.gdt.osgi.interfaces.INotificationListener;

/**
 * 层的Java代码服务：保存和提升实体后的代码生成、重命名重构、编译检查，并向监听者发送通知("LayerChange")。
 */
public class JDTService {

	public void registerListener(INotificationListener listener) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void saveEntity() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void promoteEntity(String entityXml, String layer) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void renameClass(String packageName, String className, String newName) throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}

	public void renameVariable(String packageName, String className, String oldName, String newName) throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}

	public void renameMethod(String packageName, String className, String oldName, String[] parameterSignatures, String newName) throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}

	public void renamePackage(String packageName, String newPackageName) throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}

	public boolean isLayerProjectHasCompileError() throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}
}
