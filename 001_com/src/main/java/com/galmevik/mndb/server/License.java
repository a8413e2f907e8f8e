/*
 * Checks product licences with an external validator and records which products referenced by
 * library methods are unlicensed. validateLicense checks one product against the licence found in
 * the working directory. detectInvalidProducts walks every library and method, collects the
 * spectrum products each method names, and stores the IDs of unlicensed ones in a static list that
 * getInvalidProductIds exposes. That list is rebuilt on each detection run.
 */
package com.galmevik.mndb.server;

import com.galmevik.license.TLicenseValidator;
import com.galmevik.mndb.common.libdef.LibDef;
import com.galmevik.mndb.common.libdef.MethodDef;
import com.galmevik.mndb.server.db.Db;
import com.galmevik.mndb.server.db.LibReader;
import com.galmevik.mndb.server.db.SystemLibrary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class License {

    /**
     * Holds the de-duplicated UUID strings from the last detectInvalidProducts run; it is emptied
     * at the start of each run.
     */
    private static final List<String> invalidProductIds = new ArrayList<>();

    private static final Logger logger = LogManager.getRootLogger();

    /**
     * Returns the live list itself, so callers see later changes to it.
     */
    public static List<String> getInvalidProductIds() {
        return invalidProductIds;
    }

    /**
     * Returns true only when the validator accepts the product's id, version, name and release
     * date; any exception counts as unlicensed.
     */
    public static boolean validateLicense(MnProductVersion aProductVersion) {
        try {
            UUID product_id = aProductVersion.getProductId();
            String product_name = aProductVersion.getProductName();
            Date product_release_date = aProductVersion.getProductReleaseDate();
            String product_version = aProductVersion.getProductVersion(true);
            // The licence is looked up in the process's working directory, so the server must be
            // started from the directory that holds it.
            String licPath = System.getProperty("user.dir");

            logger.info("product name="+product_name);
            logger.info("product id="+product_id);
            logger.info("product date="+new SimpleDateFormat("yyyy-MM-dd").format(product_release_date));
            logger.info("product version = "+product_version);
            logger.info("licence path="+licPath);

            TLicenseValidator validator = new TLicenseValidator(licPath);

            logger.info("host id="+validator.getHostId());

            if (!validator.validateProduct(product_id, product_version, product_name, product_release_date, true)) {
                validator.errorString(aProductVersion.getProductId());
                return false;
            }
            logger.info("License verified.");
            return true;


        } catch (Exception e) {
            logger.error("License error: " + e);
            return false;
        }
    }

    public static boolean detectInvalidProducts(Db db) {
        try {
            // Clearing first means a run that fails partway leaves only the IDs found before the
            // failure.
            invalidProductIds.clear();

            // Iterate through the list of libraries
            List<String> libraries = SystemLibrary.getLibraryList(db, 1);
            for (String lib_name : libraries) {
                LibReader lib_reader = new LibReader(db);
                LibDef ld = lib_reader.readLibraryDefinition(lib_name);
                // A library that cannot be read stops the scan and returns false, leaving the list
                // partial.
                if (ld == null) {
                    logger.warn("ERROR: cannot open library '" + lib_name + "'");
                    return false;
                }
                logger.debug("detectInvalidProducts: use database " + ld.getLibName() + " [" + ld.getInternalName() + "]");
                // This switches the shared Db to the library's database, which stays selected
                // after the method returns.
                db.useDatabase(ld.getInternalName());

                for (int im = 0; im < ld.numMethods(); im++) {
                    MethodDef md = ld.getMethod(im);
                    List<MnProductVersion> specProducts = lib_reader.getSpecProducts(md.getId());

                    // Every method's products are validated again, so a product used by several
                    // methods is checked once for each of them.
                    if (!specProducts.isEmpty()) {
                        List<String> invProducts = getNotLicensedProductsIds(specProducts);
                        for (String invProduct :invProducts) {
                            if (!invalidProductIds.contains(invProduct)) {
                                invalidProductIds.add(invProduct);
                            }
                        }
                    }
                }
                lib_reader.close();
            }
            if (!invalidProductIds.isEmpty()) {
                logger.debug("Not Licensed Spectrum Products:" + invalidProductIds.toString());
            }
            return true;
        } catch (Exception e) {
            logger.error("detectInvalidProducts error: " + e);
            return false;
        }
    }

    private static List<MnProductVersion> getLicensedProducts(List<MnProductVersion> aProducts) {
        List<MnProductVersion> validProducts = new ArrayList<>();

        for (MnProductVersion product: aProducts) {
            if (License.validateLicense(product)) {
                validProducts.add(product);
            }
        }
        return validProducts;
    }

    private static List<MnProductVersion> getNotLicensedProducts(List<MnProductVersion> aProducts) {
        List<MnProductVersion> invalidProducts = new ArrayList<>();
        List<MnProductVersion> validProducts = License.getLicensedProducts(aProducts);

        for (MnProductVersion product: aProducts) {
            // contains uses equals, and validProducts holds the same instances taken from
            // aProducts, so each licensed product is found.
            if (!validProducts.contains(product)) {
                invalidProducts.add(product);
            }
        }
        return  invalidProducts;
    }

    private static List<String> getNotLicensedProductsIds(List<MnProductVersion> aProducts) {
        List<String> invalidProductsUuids = new ArrayList<>();
        List<MnProductVersion> invalidProducts = getNotLicensedProducts(aProducts);

        for (MnProductVersion product: invalidProducts) {
            invalidProductsUuids.add(product.getProductId().toString());
        }
        return  invalidProductsUuids;
    }
}
