package com.galmevik.mndb.common.asgn;

/**
 * This class contains information about an assigned object (peak, group).
 */
public class NmrAsgnInfo {

    private int id;
    private int atom_id;
    private int peak_id;

    public NmrAsgnInfo(int id, int aid, int pid) {
        this.id      = id;
        this.atom_id = aid;
        this.peak_id = pid;
    }

    /**
     * Returns true if the object is a peak group.
     */
    public boolean isGroup() {
        // The sign of peak_id gives the kind: negative is a group, positive a peak, zero not
        // visible, so exactly one of these three checks is true.
        return (peak_id < 0);
    }

    public boolean isPeak() {
        return (peak_id > 0);
    }

    public boolean isNotVisible() {
        return (peak_id == 0);
    }

    /**
     * Returns the id of the assignment.
     */
    public int getAsgnId() {
        return id;
    }

    public int getAtomId() {
        return atom_id;
    }

    /**
     * Returns the id of the assigned object. Inside a database this can be the
     * id of the peak or the id of a group.
     */
    public int getPeakId() {
        return peak_id;
    }

    /**
     * Writes one "ASGN_ID ATOM_ID OBJ_ID" record, for example "5 12 -1", in the order
     * NmrAsgn.fromCompactString reads it back.
     */
    String toCompactString () {
        return id + " " + atom_id + " " + peak_id;
    }
}
