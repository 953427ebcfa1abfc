/*
 * Runs a command built by CommandHelper by reflection within this process, against the instance
 * ObjectContainer holds for the named class.
 */
package dravedor.gdt.designer.core.remote;

import dravedor.erp.framework.core.ObjectContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class RemoteService {

	private static Logger log = Logger.getLogger(RemoteService.class);

	/**
	 * Names the callback by class and method; extra arguments are strings.
	 * 设计器服务在本进程中：命令(CommandHelper)由ObjectContainer中登记的该类实例执行，结果写入日志并返回
	 */
	public static Object callBackWithoutArg(String position, String className, String methodName, String returnName, String... args) {
		CommandHelper command = CommandHelper.createService(position, className, methodName, returnName);
		for (int i = 0; i < args.length; i++) {
			// Arguments are named arg0, arg1 and so on, each with type String.
			command.appendArg(args[i], null, "arg" + i);
		}
		Object result = execute(command.xml);
		log.info(String.format("%s.%s：%s", className, methodName, result));
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Object execute(Element command) {
		try {
			// Only Class/Name, Method/Name and each Arg value are read; the command's types,
			// instance fields and return type are not used.
			Class<?> type = Class.forName(command.element("Class").elementText("Name"));
			List<Element> args = command.element("Method").element("Args").elements("Arg");
			Class<?>[] types = new Class<?>[args.size()];
			// All parameters are looked up as String, so the target must be a public method taking
			// exactly args.size() strings, e.g. two args find run(String,String).
			Arrays.fill(types, String.class);
			Method method = type.getMethod(command.element("Method").elementText("Name"), types);
			return method.invoke(ObjectContainer.getInstance(type), args.stream().map(arg -> arg.attributeValue("value")).toArray());
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getTargetException().getMessage(), e.getTargetException());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("执行命令失败：" + command.asXML(), e);
		}
	}
}
