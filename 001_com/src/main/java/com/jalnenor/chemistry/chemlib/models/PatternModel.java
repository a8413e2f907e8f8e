/*
 * Adds an index to PeakModel. The protected no-argument constructor leaves it 0, so subclasses or
 * code in the package set the field.
 */
package com.jalnenor.chemistry.chemlib.models;

import com.jalnenor.chemistry.chemlib.interfaces.PatternInterface;

/**
 * A peak of an assignment pattern, with the index of the pattern it belongs to.
 */
public class PatternModel extends PeakModel implements PatternInterface {

	protected int index;

	protected PatternModel() {
	}

	@Override
	public int getIndex() { return index; }
}
