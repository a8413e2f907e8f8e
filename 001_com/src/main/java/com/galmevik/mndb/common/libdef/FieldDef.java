package com.galmevik.mndb.common.libdef;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents the field definition of a database. It contains the type id of the definition and stores
 * the field data, linked to compound ids and spectrum numbers.
 * The field type is a unique identifier used to define its data format.
 */
public class FieldDef {

    /**
     * Codes are stored and compared as ints. A new type needs entries in both getType and
     * getTypeString to round-trip.
     */
    public static final int UNDEF_TYPE = -1;

    public static final int TEXT = 1;
    public static final int NUMERIC = 2;
    public static final int INTEGER = 3;
    public static final int MOLFORM = 4;
    public static final int DATETIME = 5;
    public static final int MARKUPTEXT = 6;
    public static final int LINK = 7;
    /**
     * INFO_TYPES has the same value as LINK (7) and is not a type of its own; getTypeString(7)
     * returns "LINK".
     */
    public static final int INFO_TYPES = 7;
    public static final int CHEMSTRC = 11;
    public static final int PEAKLIST1A = 21;
    public static final int PEAKLIST1AGSD = 22;
    public static final int MULTIPLETLIST1A = 23;
    public static final int PEAKLIST2A = 31;
    public static final int INTEGRAL1A = 41;
    public static final int INTEGRAL2A = 42;
    public static final int ASGN = 51;
    public static final int PEAKLIST1B = 61;
    public static final int PEAKLIST1C = 62;
    /**
     * This type's string name is "PEAKLISTELVIS" in both mappings, not the constant's name.
     */
    public static final int PEAKLIST_UVIR = 63;
    public static final int POINTS1D = 71;
    public static final int POINTS2D = 72;
    public static final int SVGPICT = 101;
    public static final int BINARY = 151;

    private static final Logger logger = LogManager.getRootLogger();


    /**
     * The method to which this field is assigned to.
     */
    private final MethodDef method;

    /**
     * The field name
     */
    private String name;

    /**
     *  Id of the field in the database.
     */
    private final int id;

    /**
     * Not final: setType can change it, and an unknown type name sets it to UNDEF_TYPE (-1).
     */
    private int type;

    private String description;

    private String comment;

    /**
     * Field flags.
     */
    private final String flags;

    /**
     *  List of all the actual cached or changed data.
     */
    private List<DbData> db_data;

    /**
     * Size hint for the string representation of the field data.
     */
    private final int size_hint;


    /**
     * Create a field definition object with it's initial field data.
     */

    public FieldDef(MethodDef md, String field_name, int type, int id, int size_hint, String descr, String comment, String flags) {
        this.method = md;
        this.name = field_name;
        this.type = type;
        this.id = id;
        this.size_hint = size_hint;

        this.description = descr;
        this.comment = comment;
        this.flags = flags;

        this.db_data = new ArrayList<>(1);
    }

    /**
     * Returns the field type.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the field type as string.
     */
    public String getTypeName() {
        return getTypeString(type);
    }

    /**
     * Returns the field id.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the field name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the database column name of the field, built from the field id.
     */
    public String getNameInDb() {
        // For example, id 42 gives the column "f42".
        return "f" + id;
    }

    /**
     * Returns the method to which this field is assigned.
     */
    public MethodDef getMethod() {
        return method;
    }

    public String getDescription() {
        return description;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Returns the size hint of the field data.
     */
    public int getSizeHint() {
        return size_hint;
    }

    public String getFlags() {
        return flags;
    }

    /**
     * Returns the full list of field data of this field stored inside the cache.
     */
    public List<DbData> getAllData() {
        // Returns the live list, so changes made by the caller change the cache.
        return db_data;
    }

    public void setName(String name) {this.name = name;}

    public void setType(String tname) {this.type = getType(tname);}

    public void setDescription(String d) {this.description = d;}

    public void setComment(String c) {this.comment = c;}

    /**
     * Replaces the list, so any list got earlier from getAllData no longer reflects this field's
     * data.
     */
    public void removeAllData() { db_data = new ArrayList<>();}

    /**
     * Returns all data which is stored by this field and belongs to a distinct compound for all assigned spectra
     * of this field.
     */
    public List<DbData> getDbDataList(int compound_id) {
        // A new list on each call, holding the same DbData objects, so changing an entry still
        // changes the cache.
        List<DbData> result = new ArrayList<>(3);

        for (DbData dbd : db_data) {
            if (dbd.getCompoundId() == compound_id)
                result.add(dbd);
        }

        return result;
    }

   /*
    * Returns an Iterator with the field data objects which are stored for the given compound id.
   */
    public ListIterator<DbData> getDbDataIterator(int comp_id) {
        // The iterator runs over a copy; removing through it leaves the field's data unchanged.
        List<DbData> enumV = getDbDataList(comp_id);
        return enumV.listIterator();
    }

    private DbData findDbData(int comp_id, int spec_nr) {
        // With trace enabled, every lookup logs all stored entries.
        logger.trace(String.format("findDbData (cid=%d mid=%d sid=%d fid=%d)", comp_id, method.getId(), spec_nr, id));
        for (DbData db_datum : db_data) {
            logger.trace(String.format("DBData: %s", db_datum.toString()));
        }

        // look for stored data with compound id and spectrum number; 0 and 1 are treated as equal
        for (DbData dbd : db_data) {
            if (dbd.getCompoundId() == comp_id) {
                if (dbd.getSpecNr() == 0 && spec_nr == 1)
                    return dbd;
                else if (dbd.getSpecNr() == 1 && spec_nr == 0)
                    return dbd;
                else if (dbd.getSpecNr() == spec_nr)
                    return dbd;
            }

        }
        return null;
    }

    /**
     * Returns the actual value of this field for the given compound and spectrum.
     *
     * @return null if we have no stored value for the given parameters.
     */
    public DbData getDbData(int comp_id, short spec_nr) {
        // The short spectrum number widens to int for the lookup.
        return findDbData(comp_id, spec_nr);
    }

    public Object getData(int comp_id, short spec_nr) {
        DbData dd = findDbData(comp_id, spec_nr);
        // Null is returned both when there is no entry and when the entry holds null data; callers
        // cannot tell these apart.
        if (dd == null) return null;

        return dd.getData();
    }

    /**
     * Stores a new value for this field with the given compound and spectrum number.
     *
     * @param comp_id Compound id.
     * @param spec_nr Spectrum number.
     */
    public void storeData(int comp_id, int spec_nr, Object data, boolean changed) {
        logger.trace(String.format("storeData: cid=%d, mid=%d, fid=%d, snr=%d, value=%s",
                comp_id, method.getId(), id, spec_nr, data));
        // Because the lookup folds 0 and 1 together, storing under 1 updates an entry made under
        // 0, which keeps spec_nr 0.
        DbData dbd = findDbData(comp_id, spec_nr);

        if (dbd == null) {
            if (data != null) {   /* you don't have to store information about deleted/non existing data */
                dbd = new DbData(comp_id, spec_nr, data);
                db_data.add(dbd);
                // A true changed flag only ever sets the flag; false leaves an earlier true in
                // place.
                if(changed) dbd.setChanged(true);
            }
        } else {
            // Null data keeps the entry, with null data, and does not remove it.
            dbd.setData(data);
            if(changed) dbd.setChanged(true);
            logger.trace("storeData: " + data);
        }
    }

    /**
     * Exact, case-sensitive match; a null name throws NullPointerException and an unknown name
     * gives UNDEF_TYPE.
     */
    public static int getType(String type_string) {

        if (type_string.equals("TEXT"))
            return TEXT;
        else if (type_string.equals("MARKUPTEXT"))
            return MARKUPTEXT;
        else if (type_string.equals("NUMERIC"))
            return NUMERIC;
        else if (type_string.equals("INTEGER"))
            return INTEGER;
        else if (type_string.equals("DATETIME"))
            return DATETIME;
        else if (type_string.equals("SVGPICT"))
            return SVGPICT;
        else if (type_string.equals("BINARY"))
            return BINARY;
        else if (type_string.equals("CHEMSTRC"))
            return CHEMSTRC;
        else if (type_string.equals("MOLFORM"))
            return MOLFORM;
        else if (type_string.equals("ASGN"))
            return ASGN;
        else if (type_string.equals("PEAKLIST1A"))
            return PEAKLIST1A;
        else if (type_string.equals("PEAKLIST1AGSD"))
            return PEAKLIST1AGSD;
        else if (type_string.equals("PEAKLIST1B"))
            return PEAKLIST1B;
        else if (type_string.equals("PEAKLIST1C"))
            return PEAKLIST1C;
        else if (type_string.equals("PEAKLIST2A"))
            return PEAKLIST2A;
        else if (type_string.equals("PEAKLISTELVIS"))
            return PEAKLIST_UVIR;
        else if (type_string.equals("POINTS1D"))
            return POINTS1D;
        else if (type_string.equals("POINTS2D"))
            return POINTS2D;
        else if (type_string.equals("INTEGRAL1A"))
            return INTEGRAL1A;
        else if (type_string.equals("INTEGRAL2A"))
            return INTEGRAL2A;
        else if (type_string.equals("MULTIPLETLIST1A"))
            return MULTIPLETLIST1A;
        else if (type_string.equals("LINK"))
            return LINK;
        return UNDEF_TYPE;
    }

    public static String getTypeString(int field_type) {

        // getType(getTypeString(t)) gives back t for every listed type. -1 and unknown codes give
        // "UNDEF_TYPE", which getType maps back to -1.
        switch (field_type) {
            case TEXT:
                return "TEXT";
            case MARKUPTEXT:
                return "MARKUPTEXT";
            case NUMERIC:
                return "NUMERIC";
            case INTEGER:
                return "INTEGER";
            case DATETIME:
                return "DATETIME";
            case SVGPICT:
                return "SVGPICT";
            case BINARY:
                return "BINARY";
            case CHEMSTRC:
                return "CHEMSTRC";
            case MOLFORM:
                return "MOLFORM";
            case ASGN:
                return "ASGN";
            case PEAKLIST1A:
                return "PEAKLIST1A";
            case PEAKLIST1AGSD:
                return "PEAKLIST1AGSD";
            case PEAKLIST2A:
                return "PEAKLIST2A";
            case POINTS1D:
                return "POINTS1D";
            case POINTS2D:
                return "POINTS2D";
            case PEAKLIST1B:
                return "PEAKLIST1B";
            case PEAKLIST1C:
                return "PEAKLIST1C";
            case INTEGRAL1A:
                return "INTEGRAL1A";
            case INTEGRAL2A:
                return "INTEGRAL2A";
            case PEAKLIST_UVIR:
                return "PEAKLISTELVIS";
            case MULTIPLETLIST1A:
                return "MULTIPLETLIST1A";
            case LINK:
                return "LINK";
            default:
                return "UNDEF_TYPE";
        }
    }

    @Override
    public String toString() {
        StringBuilder rv = new StringBuilder(100);
        rv.append(String.format("FIELD: Type = %d (%s) Id = %d Name = %s\n", type, getTypeString(type), id, name));
        for (DbData dbd : db_data) {
            // Null entries are printed as "(null)" and not dereferenced.
            rv.append((dbd==null) ? "(null)" : dbd.toString());
        }

        return rv.toString();
    }
}
