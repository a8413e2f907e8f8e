/*
 * Holds descriptive fields of a product release and parses the version string into three integers
 * so that versions can be ordered. Every constructor except the copy constructor goes through
 * setProductVersion, the only other place the numbers are set, and compareTo orders by those
 * numbers alone through Jackson's Version class.
 */
package com.galmevik.mndb.server;

import com.fasterxml.jackson.core.Version;

import java.util.Date;
import java.util.UUID;

/**
 * This class stores product version information:
 *     product id, product name, product version, product revision, product build and release date,
 * and allows comparison between versions. 
 */

public class MnProductVersion {
	
	private UUID product_id;
	private String product_name;
	private String product_version;
	private String product_revision;
	private String product_build;
	private Date product_release_date;
	
	/**
	 * Parsed from product_version; -1 marks a part that could not be read, which makes isValid
	 * return false.
	 */
	private int versionNumber;
	private int subVersionNumber;
	private int releaseNumber;

	public MnProductVersion() {
		product_id = null;
		product_name = "";
		setProductVersion("");
		product_revision = "";
		product_build = "";
		product_release_date = null;
	}

	/**
	 * The argument is parsed as the version string while the revision stays empty;
	 * compareTo(String) uses this to build the other side.
	 */
	public MnProductVersion(String aProductRevision) {
		product_id = null;
		product_name = "";
		setProductVersion(aProductRevision);
		product_revision = "";
		product_build = "";
		product_release_date = null;
	}

	public MnProductVersion(UUID aProductId, String aProductName,
			String aProductVersion, String aProductRevision,
			String aProductBuild, Date aProductReleaseDate) {
		product_id = aProductId;
		product_name = aProductName;
		setProductVersion(aProductVersion);
		product_revision = aProductRevision;
		product_build = aProductBuild;
		product_release_date = aProductReleaseDate;
	}

	/**
	 * Copies the parsed numbers directly instead of parsing product_version again.
	 */
	public MnProductVersion(MnProductVersion another) {
		product_id = another.product_id;
		product_name = another.product_name;
		product_version = another.product_version;
		versionNumber = another.versionNumber;
		subVersionNumber = another.subVersionNumber;
		releaseNumber = another.releaseNumber;
		product_revision = another.product_revision;
		product_build = another.product_build;
		product_release_date = another.product_release_date;
	}

	public UUID getProductId() {
		return product_id;
	}

	public String getProductName() {
		return product_name;
	}

	public Date getProductReleaseDate() {
		return product_release_date;
	}

	public String getProductRevision() {
		return product_revision;
	}

	public String getProductBuild() {
		return product_build;
	}

	/**
	 * With true, the version is rebuilt from the parsed numbers and any suffix after an underscore
	 * is dropped: "2.5.13_beta" gives "2.5.13", and a version without three parts gives
	 * "-1.-1.-1".
	 */
	public String getProductVersion(boolean aOnlyDigits) {
		return (aOnlyDigits) ? versionNumber + "." + subVersionNumber + "."
				+ releaseNumber : product_version;
	}

	public String toString() {
		return getProductVersion();
	}

	public String getProductVersion() {
		return getProductVersion(false);
	}

	public boolean isValid() {
		return ((versionNumber >= 0) && (subVersionNumber >= 0) && (releaseNumber >= 0));
	}

	public void setProductId(UUID product_id) {
		this.product_id = product_id;
	}

	public void setProductName(String product_name) {
		this.product_name = product_name;
	}

	/**
	 * Takes the text before the first underscore, or the whole string if there is none, and needs
	 * exactly three dot-separated integers: "2.5.13_beta" yields 2, 5, 13, while "2.5" or a
	 * leading underscore leaves all three at -1. A non-numeric part stops parsing, so "1.x.3"
	 * leaves versionNumber at 1 and the other two at -1.
	 */
	public void setProductVersion(String aProductVersion) {
		product_version = aProductVersion;
		versionNumber = -1;
		subVersionNumber = -1;
		releaseNumber = -1;
		try {
			int pos = product_version.indexOf("_");
			if (pos < 0) {
				pos = product_version.length();
			}
			if (pos > 0) {
				String str = product_version.substring(0, pos);
				String[] parts = str.split("\\.");
				if (parts.length == 3) {
					versionNumber = Integer.parseInt(parts[0]);
					subVersionNumber = Integer.parseInt(parts[1]);
					releaseNumber = Integer.parseInt(parts[2]);
				}
			}
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * Only the three numbers are compared; name, revision, build, date and any suffix play no
	 * part, so "2.5.13_a" and "2.5.13_b" compare equal.
	 */
	public int compareTo(MnProductVersion aVersion) {
		Version v1 = new Version(versionNumber, subVersionNumber,
				releaseNumber, null, null, null);
		Version v2 = new Version(aVersion.versionNumber,
				aVersion.subVersionNumber, aVersion.releaseNumber, null, null,
				null);
		return v1.compareTo(v2);
	}

	public int compareTo(String aVersion) {
		return compareTo(new MnProductVersion(aVersion));
	}

}
