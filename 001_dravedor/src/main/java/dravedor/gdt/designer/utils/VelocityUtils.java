/*
 * Renders a UTF-8 Velocity template loaded from the classpath with the given parameters, and
 * returns the text.
 */
package dravedor.gdt.designer.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * 用类路径上的Velocity模板生成文本。
 */
public class VelocityUtils {

	public static String generateForClasspath(String classpathResource, Map<String, Object> params) {
		// The path resolves relative to this class's package unless it starts with '/'; any
		// failure, including a missing resource, becomes an IllegalStateException that names the
		// resource.
		try (InputStream in = VelocityUtils.class.getResourceAsStream(classpathResource)) {
			StringWriter writer = new StringWriter();
			// The resource path also serves as the log tag in Velocity's error messages.
			Velocity.evaluate(new VelocityContext(params), writer, classpathResource,
					new InputStreamReader(in, StandardCharsets.UTF_8));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException("模板生成失败：" + classpathResource, e);
		}
	}
}
