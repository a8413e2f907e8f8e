package com.galmevik.mndb.common.libdef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for dynamically typed libraries
 */
public class LibDef {

	/**
	 * LibDef: constructor
	 */
	public LibDef(String libName, int id) {
		name = libName;
		lib_id = id;
		methods = new ArrayList<>();
		pages = new ArrayList<>();
		return;
	}

	/**
	 * getLibId: get the id
	 */
	public int getLibId() {
		return lib_id;
	}

	/**
	 * setLibId: change the id
	 */
	public void setLibId(int id) {
		lib_id = id;
	}

	/**
	 * getLibName: get the name
	 */
	public String getLibName() {
		return name;
	}

	/**
	 * getUser: get the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * getDate: get the date
	 */
	public String getDate() {
		return date;
	}

	/**
	 * getCappVsn: get the capp version
	 */
	public String getCappVsn() {
		return capp_vsn;
	}

	/**
	 * getSappVsn: get the server app version
	 */
	public String getSappVsn() {
		return sapp_vsn;
	}

	/**
	 * getComment: get the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * getInternalName: internal name derived from the library id
	 */
	public String getInternalName() {
		// Example: lib_id 7 gives "mn_l7".
		return "mn_l" + lib_id;
	}

	/**
	 * numMethods: get the number of methods
	 */
	public int numMethods() {
		return methods.size();
	}

	/**
	 * numPages: get the number of pages in the meta data BLOB
	 */
	public int numPages() {
		return pages.size();
	}

	/**
	 * setUser: change the user
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * setDate: change the date
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * setCappVsn: change the capp-version
	 */
	public void setCappVsn(String vsn) {
		capp_vsn = vsn;
	}

	/**
	 * setSappVsn: change the server app version
	 */
	public void setSappVsn(String vsn) {
		sapp_vsn = vsn;
	}

	/**
	 * setComment: change the comment
	 */
	public void setComment(String c) {
		comment = c;
	}

	/**
	 * setLibName: change the name
	 */
	public void setLibName(String name) {
		this.name = name;
	}

	/**
	 * differenceTo: returns first difference between the given object and "this",
	 * or null if none
	 */
	public String differenceTo(LibDef ld) {
		String rv;

		// A null name on this side skips the name check; ld itself must not be null.
		if (name != null && !name.equals(ld.name))
			return "library names differ";

		if (numMethods() != ld.numMethods())
			return "different number of methods";

		// Methods are compared by list position, so the same methods in another order count as a
		// difference. Equal counts make ld.getMethod(i) non-null here.
		for (int i = 0; i < numMethods(); i++) {
			MethodDef md = getMethod(i);

			rv = md.differenceTo(ld.getMethod(i));
			if (rv != null)
				return rv;
		}

		return null;
	}

	/**
	 * numFields: number of fields in the library
	 */
	public int numFields() {
		int sum = 0;
		for (int m = 0; m < methods.size(); m++) {
			sum += getMethod(m).numFields();
		}
		return sum;
	}

	/**
	 * addMethod: defines a new method
	 */
	public MethodDef addMethod(int id, String name, int type, String comment) {
		MethodDef md;

		md = new MethodDef(id, this, name, type, comment);
		// No check for a repeated id or name; lookups return the first match.
		methods.add(md);

		return md;
	}

	/**
	 * removeAllMethods: removes all methods
	 */
	public void removeAllMethods() {
		methods = new ArrayList<>();
	}

	/**
	 * removeAllData: removes data of all methods while preserving the methods
	 * definition
	 */
	public void removeAllData() {
		MethodDef md;
		for (int m = 0; m < methods.size(); m++) {
			md = getMethod(m);
			md.removeAllData();
		}
		// Pages are cleared along with the data, while removeAllMethods leaves them in place.
		pages = new ArrayList<>();
	}

	/**
	 * getPage: get page
	 */
	public Page getPage(int index) {
		return pages.get(index);
	}

	/**
	 * getMethod: get method
	 */
	public MethodDef getMethod(int index) {
		// Out-of-range indexes give null here, whereas getPage lets the exception through.
		try {
			return methods.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * findMethodId: get method id
	 */
	public int findMethodId(String name, int type) {
		// Returns the position in the method list, not the method's own id; findMethod(int) looks
		// up by id. A type of -1 matches any type, and the first match wins when names repeat.
		for (int i = 0; i < methods.size(); i++) {
			MethodDef md = this.getMethod(i);
			if ((type == -1 || md.getType() == type)
					&& md.getName().equals(name))
				return i;
		}
		return -1;
	}

	/**
	 * findMethod: get method by name (and type)
	 */
	public MethodDef findMethod(String name, int mType) {
		int mid = findMethodId(name, mType);
		if (mid < 0)
			return null;

		return this.getMethod(mid);
	}

	/**
	 * findMethod: get method by id
	 */
	public MethodDef findMethod(int id) {
		for (int m = 0; m < methods.size(); m++) {
			MethodDef md = getMethod(m);
			if (md.getId() == id)
				return md;
		}
		return null;
	}

	/**
	 * findField: get field by id
	 */
	public FieldDef findField(int field_id) {
		for (int i = 0; i < methods.size(); i++) {
			MethodDef md = getMethod(i);
			FieldDef fd = md.findField(field_id);
			if (fd != null)
				return fd;
		}
		return null;
	}

	/**
	 * Searches the field 'fn' amongst the methods of type 'mType'. Names of
	 * methods that are not of this type are not checked
	 */
	public FieldDef findField(String fn, String mn, int mType) {
		MethodDef md = this.findMethod(mn, mType);
		if (md == null)
			return null;

		return md.findField(fn);
	}

	/**
	 * fetchCompoundIds: collects the distinct compound ids of all stored data
	 */
	public List<Integer> fetchCompoundIds() {
		// The set drops a compound id that has data in several fields; the returned order is not
		// defined.
		Set<Integer> cids = new HashSet<>();
		List<DbData> data_vec;

		for (int m = 0; m < this.numMethods(); m++) {
			MethodDef md = this.getMethod(m);
			for (int f = 0; f < md.numFields(); f++) {
				FieldDef fd = md.getIField(f);
				data_vec = fd.getAllData();
				if (data_vec != null) {
					for (DbData data : data_vec) {
						cids.add(data.getCompoundId());
					}
				}
			}
		}
		return new ArrayList<>(cids);
	}

	/**
	 * storeData: stores data value for a given compound id and field id
	 * (-1=error)
	 */
	int storeData(int comp_id, int field_id, int spec_nr, Object data) {

		logger.debug(String.format("storeData: cid=%d, fid=%d, snr=%d",
				comp_id, field_id, spec_nr));
		if (data == null)
			logger.debug("data=null");

		// The field id is searched across all methods and the first match is used. Data is stored
		// even when it is null.
		FieldDef fd = findField(field_id);
		if (fd == null)
			return -1;

		fd.storeData(comp_id, spec_nr, data, false);

		return 0;
	}

	/**
	 * isProtected: whether the library belongs to the vendor
	 */
	public boolean isProtected() {
		// Calling equals on the literal makes a null user return false instead of throwing.
		return "Example Research Co.".equals(this.getUser());
	}

	/**
	 * storePage: store meta data blob page
	 */
	public void storePage(Page page) {
		pages.add(page);
	}

	/**
	 * printContents: get the contents of this library as string
	 */
	public String printContents() {
		StringBuilder rv = new StringBuilder(100);

		rv.append("LIBRARY: Name: ").append(name).append('\n');
		rv.append("   Num. Methods: ").append(methods.size()).append('\n')
				.append('\n');

		for (int i = 0; i < methods.size(); i++) {
			rv.append(this.getMethod(i).toString());
			rv.append('\n');
		}

		return rv.toString();
	}

	public String toString() {
		return printContents();
	}

	/**
	 * Internal variables
	 */

	private int lib_id;

	private String name;
	/**
	 * Metadata strings start empty rather than null; name has no default and may be null.
	 */
	private String user = "";
	private String date = "";
	private String capp_vsn = "";
	private String sapp_vsn = "";
	private String comment = "";

	/**
	 * collection to hold methods
	 */
	private List<MethodDef> methods;

	/**
	 * collection to hold pages
	 */
	private List<Page> pages;
	/**
	 * Logs to the root logger, not a class-specific one.
	 */
	private static final Logger logger = LogManager.getRootLogger();
}
