/*
 * Gives the unit ids registered for a hardware serial number.
 */
package de.seldelia.wwt.logic.ejb.general.unit;

import java.util.List;

public interface UnitFacadeLocal {
	List<Long> getUnitIds(String hwsn);
}
