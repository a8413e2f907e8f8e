/*
 * Checked exception carrying only a message; CycleManager throws it once stored cycles exceed
 * MAX_CYCLES, and findRingAtoms rethrows it after clearing results.
 */
package com.jalnenor.chemistry.MolCT;

/**
 * Class that represents a CycleManagerError.
 */
public class CycleManagerException extends Exception {
	private static final long serialVersionUID = 2006887570060814099L;

	public CycleManagerException(String message) {
		super(message);
	}
}
