package com.galmevik.license;

import java.util.Date;
import java.util.UUID;

/**
 * STAND-IN for the maker's licence library, which cannot be had. It validates nothing and
 * refuses every product, so License keeps every licensed product marked as unlicensed.
 */
public class TLicenseValidator
{
	private final String licPath;

	public TLicenseValidator(String licPath) {
		this.licPath = licPath;
	}

	public String getHostId() {
		return "unknown";
	}

	public boolean validateProduct(UUID id, String version, String name, Date releaseDate, boolean check) {
		return false;
	}

	public String errorString(UUID id) {
		return "No licence for product " + id + " (licence library not available, path " + licPath + ")";
	}
}
