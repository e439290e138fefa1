/*
 * Loads Groovy scripts by entry point and makes one instance of T from each. The source comes from
 * the custom script service when it has one, and otherwise from a classpath resource that is read
 * once per entry point. Each distinct source text is compiled into its own class, and the single
 * instance created from it is shared by all callers.
 */
package de.seldelia.wwt.logic.ejb.general.custom;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptLoader<T> {
	private final ClassLoader classLoader;
	private final Map<String, String> resources = new ConcurrentHashMap<>();
	private final Map<String, T> scripts = new ConcurrentHashMap<>();

	public ScriptLoader(String name, ClassLoader classLoader, boolean jmsEnabled) {
		this.classLoader = classLoader;
	}

	/** The custom script, else the resource, read once; each distinct source is compiled once. */
	public T getScript(String entryPoint, CustomScriptFacadeLocal customScriptFacade) {
		String source = customScriptFacade == null ? null : customScriptFacade.getScript(entryPoint);
		if (source == null)
			source = resources.computeIfAbsent(entryPoint, this::readResource);
		// The cache is keyed by source text, so an edited custom script is compiled anew while the
		// old instance stays in the map.
		return scripts.computeIfAbsent(source, this::compile);
	}

	private String readResource(String entryPoint) {
		// Dots become slashes: entry point a.b.Parser reads a/b/Parser.groovy.
		try (InputStream in = classLoader.getResourceAsStream(entryPoint.replace('.', '/') + ".groovy")) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@SuppressWarnings({ "unchecked", "resource" })
	private T compile(String source) {
		try {
			// Every compile uses a new GroovyClassLoader on top of the given loader. The script
			// class needs a no-argument constructor, and a reflection failure becomes an
			// IllegalStateException, which handleRawEvent counts as a parse failure.
			return (T) new GroovyClassLoader(classLoader).parseClass(source).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
