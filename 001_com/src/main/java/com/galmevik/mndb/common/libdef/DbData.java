package com.galmevik.mndb.common.libdef;

/**
 * Represents a set of field data with a distinct compound id and spectrum number.
 */
public class DbData {
    /**
     * Compound id and spectrum number have no setters; they are fixed once constructed.
     */
    protected int comp_id;
    protected int spec_nr;

    /* Marks whether the data has been modified. */
    boolean changed;
    Object data;

    public DbData(int comp_id, int spec_nr, Object data) {
        this.comp_id  = comp_id;
        this.spec_nr  = spec_nr;
        this.data     = data;
        // New entries start unchanged; only setChanged sets the flag.
        this.changed  = false;
    }

    /**
     * Returns the compound id to which this field data is assigned.
     */
    public int getCompoundId() {
        return comp_id;
    }

    /**
     * Returns the spectrum number to which this field data is assigned.
     */
    public int getSpecNr() {
        return spec_nr;
    }

    /**
     * Returns the field data.
     */
    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "comp_id=" + comp_id + " spec_nr=" + spec_nr + " changed=" + changed +'\n'+
        data+'\n';
    }

    /**
     * Returns true if the field data has changed.
     */
    public boolean hasChanged() {
        return changed;
    }

    /**
     * Replacing the data does not mark it changed, so callers set the flag separately.
     */
    public void setData(Object data) {
        this.data = data;
    }

    public void setChanged(boolean value) {
        changed = value;
    }
}
