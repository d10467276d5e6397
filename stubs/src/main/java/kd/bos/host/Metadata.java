// Stand-in for the host platform: reads the plain JSON metadata files (metadata/*.json) from the classpath.
package kd.bos.host;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Metadata {
	private static JSONObject all;

	private Metadata() {
	}

	/** The merged metadata: "entities", "forms", "operations", "templates". */
	public static synchronized JSONObject all() {
		if (all == null) {
			JSONObject merged = new JSONObject();
			for (String key : new String[] {"entities", "forms", "operations", "templates"}) {
				merged.put(key, new JSONObject());
			}
			for (String text : readFiles()) {
				JSONObject one = JSON.parseObject(text);
				for (String key : merged.keySet()) {
					if (one.containsKey(key)) {
						merged.getJSONObject(key).putAll(one.getJSONObject(key));
					}
				}
			}
			all = merged;
		}
		return all;
	}

	public static JSONObject entity(String name) {
		JSONObject entity = all().getJSONObject("entities").getJSONObject(name);
		if (entity == null) {
			throw new IllegalArgumentException("No entity in the metadata: " + name);
		}
		return entity;
	}

	public static JSONObject form(String formId) {
		JSONObject form = all().getJSONObject("forms").getJSONObject(formId);
		if (form == null) {
			throw new IllegalArgumentException("No form in the metadata: " + formId);
		}
		return form;
	}

	public static List<String> operationPlugins(String entity, String operationKey) {
		JSONObject ops = all().getJSONObject("operations").getJSONObject(entity);
		JSONArray plugins = ops == null ? null : ops.getJSONArray(operationKey);
		return plugins == null ? Collections.<String>emptyList() : plugins.toJavaList(String.class);
	}

	public static JSONObject template(String templateType) {
		return all().getJSONObject("templates").getJSONObject(templateType);
	}

	/** Creates a registered class by its name, as the host does for plug-ins. */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(String className) {
		try {
			return (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + className, e);
		}
	}

	private static List<String> readFiles() {
		List<String> texts = new ArrayList<>();
		try {
			Enumeration<URL> dirs = Metadata.class.getClassLoader().getResources("metadata");
			while (dirs.hasMoreElements()) {
				URL dir = dirs.nextElement();
				if ("file".equals(dir.getProtocol())) {
					File[] files = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json"));
					for (File file : files == null ? new File[0] : files) {
						texts.add(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
					}
				} else if ("jar".equals(dir.getProtocol())) {
					JarFile jar = ((JarURLConnection) dir.openConnection()).getJarFile();
					for (JarEntry entry : Collections.list(jar.entries())) {
						if (entry.getName().startsWith("metadata/") && entry.getName().endsWith(".json")) {
							try (InputStream in = jar.getInputStream(entry)) {
								texts.add(new String(readAll(in), StandardCharsets.UTF_8));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the metadata", e);
		}
		return texts;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
