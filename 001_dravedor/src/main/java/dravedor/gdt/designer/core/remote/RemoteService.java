package dravedor.gdt.designer.core.remote;

public class RemoteService {

	/**
	 * Names the callback by class and method; extra arguments are strings.
	 */
	public static void callBackWithoutArg(String position, String className, String methodName, String returnName, String... args) {
	}

}
