/*
 * Caches the unit id list per hardware serial number, so each serial asks the unit service once
 * and later changes are not seen.
 */
package de.seldelia.event.util.raw;

import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UnitSerialNumberCache {
	private final UnitFacadeLocal unitFacade;
	private final Map<String, List<Long>> unitIds = new ConcurrentHashMap<>();

	public UnitSerialNumberCache(UnitFacadeLocal unitFacade) {
		this.unitFacade = unitFacade;
	}

	public List<Long> getUnitIds(String hwsn) {
		// A null serial throws, and a null result is not stored, so the next call asks again.
		return unitIds.computeIfAbsent(hwsn, unitFacade::getUnitIds);
	}
}
