/*
 * The event mapping service; it declares no methods.
 */
package de.seldelia.wwt.logic.ejb.dataIn.event.mapping;

public interface EventMappingLocal {
}
