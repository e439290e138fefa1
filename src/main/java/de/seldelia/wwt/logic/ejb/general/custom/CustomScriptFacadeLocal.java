/*
 * Gives the custom source for a script name, or null when there is none, which makes ScriptLoader
 * fall back to the classpath resource.
 */
package de.seldelia.wwt.logic.ejb.general.custom;

public interface CustomScriptFacadeLocal {
	String getScript(String name);
}
