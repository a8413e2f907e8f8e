/*
 * Holds one multiplet of a 1D peak list: position, limits, hydrogen count, integral, a class label
 * and a couplings text, all set by the constructor and read only through getters.
 */
package com.galmevik.mndb.common.spectrumdef;

public class Multiplet1a implements PeakInterface {
    private static final long serialVersionUID = 4353451299287307671L;

    private int id;
    private double pos;
    private double lower;
    private double upper;
    private int num_hydrogens;
    private double integral;
    private String mult_class;
    private String couplings;

    /**
     * Arguments are stored unchecked, in order, into pos, lower, upper, num_hydrogens, integral,
     * mult_class and couplings.
     */
    public Multiplet1a(int id, double p, double l, double u, int nh, double ii, String mcl, String cc) {
        this.id = id;
        this.pos = p;
        this.lower = l;
        this.upper = u;
        this.num_hydrogens = nh;
        this.integral = ii;
        this.mult_class = mcl;
        this.couplings = cc;
    }

    public int getId() {
        return id;
    }

    public double getPos() {
        return pos;
    }

    public double getLower() {
        return lower;
    }

    public double getUpper() {
        return upper;
    }

    public int getNumH() {
        return num_hydrogens;
    }

    public double getIntegral() {
        return integral;
    }

    public String getMultClass() {
        return mult_class;
    }

    public String getCouplings() {
        return couplings;
    }

    @Override
    public String toString() {
        String rv;
        rv = id + " " + pos + " " + num_hydrogens + " " + mult_class;
        return rv;
    }

}
