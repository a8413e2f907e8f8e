/*
 * Holds the settings and current position of a named integer sequence as plain mutable state.
 * Nothing here computes next values or checks the bounds against each other.
 */
package com.galmevik.mndb.common;

public class Sequence {
    private String name;
    private int minValue;
    private int maxValue;
    private int increment;
    private int lastValue;

    public Sequence() {
        name = "";
        minValue = 0;
        // The default upper bound is 2147483646, one below Integer.MAX_VALUE.
        maxValue = Integer.MAX_VALUE -1;
        increment = 1;
        lastValue = 0;
    }

    /**
     * Values are stored as given with no range check, so minValue may exceed maxValue, or
     * increment may be zero.
     */
    public Sequence(String aName, int aMinValue, int aMaxValue, int aIncrement, int aLastValue) {

        name = aName;
        minValue = aMinValue;
        maxValue = aMaxValue;
        increment = aIncrement;
        lastValue = aLastValue;
    }

    /**
     * getters
     */
    public String getName() {
        return name;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getIncrement() {
        return increment;
    }

    public int getLastValue() {
        return lastValue;
    }

    /**
     * setters
     */
    public void setName(String aName) {
        name = aName;
    }

    public void setMinValue(int aMinValue) {
        minValue = aMinValue;
    }

    public void setMaxValue(int aMaxValue) {
        maxValue = aMaxValue;
    }

    public void setIncrement(int aIncrement) {
        increment = aIncrement;
    }

    public void setLastValue(int aLastValue) { lastValue = aLastValue; }
}
