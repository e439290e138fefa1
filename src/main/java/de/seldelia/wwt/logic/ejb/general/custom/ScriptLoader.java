package de.seldelia.wwt.logic.ejb.general.custom;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptLoader<T> {
	private final String name;
	private final ClassLoader classLoader;
	// Kept only: no message broker here.
	private final boolean jmsEnabled;
	private final Map<String, T> scripts = new ConcurrentHashMap<>();

	public ScriptLoader(String name, ClassLoader classLoader, boolean jmsEnabled) {
		this.name = name;
		this.classLoader = classLoader;
		this.jmsEnabled = jmsEnabled;
	}

	/** The custom script, else the resource; each distinct source is compiled once. */
	public T getScript(String entryPoint, CustomScriptFacadeLocal customScriptFacade) throws IOException {
		String source = customScriptFacade == null ? null : customScriptFacade.getScript(entryPoint);
		if (source == null) {
			String resource = entryPoint.replace('.', '/') + ".groovy";
			try (InputStream in = classLoader.getResourceAsStream(resource)) {
				source = new String(in.readAllBytes(), "UTF-8");
			}
		}
		return scripts.computeIfAbsent(source, this::compile);
	}

	@SuppressWarnings({ "unchecked", "resource" })
	private T compile(String source) {
		try {
			return (T) new GroovyClassLoader(classLoader).parseClass(source).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
