/*
 * Tests the peak filtering, query conversion, distance metric, probability mapping and comparison
 * scoring of StanSimPeakSearch against fixed spectra. Each TestSpectrum holds the same points
 * three ways: a peak-list text parsed through LibReader, a query text parsed through PeaksQuery,
 * and mnova_x/mnova_y arrays listing the points expected to survive filtering. testSpectrum checks
 * that these three views agree in count and position. testStansMetricAB,
 * testStansMetricProbability and testCompare then pin numeric results for chosen pairs of spectra.
 * The fixtures are built once into static final fields when the class is initialized, and every
 * test and main share them.
 */
package com.galmevik.mndb.server.search;

import com.galmevik.mndb.common.spectrumdef.Peak1a;
import com.galmevik.mndb.common.spectrumdef.PeaksQuery;
import com.galmevik.mndb.common.spectrumdef.QueryPeak;
import com.galmevik.mndb.server.db.LibReader;

import java.util.Arrays;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The class has no instance fields, so the separate instances JUnit creates for each test and the
 * single instance built in main all read the same static fixtures. The factory methods only assign
 * literals and do no parsing, so a malformed peak or query text does not surface at class
 * initialization; it surfaces later, when a test calls getPeaks or getQuery.
 */
public class StanSimPeakSearchTest {
	/**
	 * Used only to scale the mnova_y values of the two trivial spectra. Its value is about 1.5708,
	 * so 2*PI_HALF is about 3.1416 and PI_HALF/4 is about 0.3927.
	 */
	static final double PI_HALF = (Math.PI/2);

	/**
	 * Mutable holder that the factory methods and testEmptySpectrum fill field by field. Nothing
	 * is checked when a field is assigned. testSpectrum enforces the invariants afterwards:
	 * num_points equals both array lengths, equals the number of parsed query peaks, and equals
	 * the number of peaks and query peaks left after filter_peaks.
	 */
	static public class TestSpectrum {
		public String name;
		/**
		 * Expected count of peaks after filtering. It must be zero or more, and the checks in
		 * testSpectrum, testQueryPeaksToPeaks and testFiltering compare it against five other
		 * counts, so changing a fixture means updating all of them together.
		 */
		public int num_points;
		/**
		 * Positions expected to survive filter_peaks, in the same order as the filtered array.
		 * testFiltering compares element i with filtered peak i using exact equality, so each
		 * literal must parse to the same double as the position written in str_peaks.
		 */
		public double[] mnova_x;
		/**
		 * Values paired index by index with mnova_x. StansMetricAB receives them together with
		 * mnova_x, and no test compares them with the peak text. In the real fixtures they differ
		 * from the fourth number of the peak lines; the first MeOD point, for example, has
		 * 0.0960724 here against 8.54009 in str_peaks.
		 */
		public double[] mnova_y;
		public String str_peaks;
		public String str_query;
		/**
		 * Leaves every field null or zero. All six fields must be set before testSpectrum runs,
		 * because getQuery calls split on str_query and testSpectrum reads name and both array
		 * lengths directly.
		 */
		public TestSpectrum() {};

		public Peak1a[] getPeaks() {
			// Prepends a fixed token and a space to the peak text and passes the two int arguments
			// as they stand. The returned array is cast to Peak1a[], which throws
			// ClassCastException if its runtime type is a different array type. The text is parsed
			// again on every call; one run of testSpectrum parses it three times, once here and
			// once in each helper.
			return (Peak1a[]) LibReader.readPeaks(21, -1, "2018 " +str_peaks).getPeaks();
		}
		public PeaksQuery getQuery() {
			// String.split drops trailing empty strings, so a final newline would add no blank
			// line to the list. Each remaining element is one header or query line.
			return PeaksQuery.readQuery(Arrays.asList(str_query.split("\n")));
		}
		public QueryPeak[] getQueryPeaks() {
			// Parses the query text again through getQuery on every call; the holder caches
			// nothing, so each caller gets the result of its own parse.
			return getQuery().getQPeaks();
		}
	}

    /**
     * Example 1. Trivial spectrum
     * 5 points at x = 1, 2, 3, 4, 5
     */
	public static TestSpectrum createSpectrum_TestSpectrum1() {
		// Smallest fixture: five points, all labelled Compound. In line with that, the tests
		// expect filtering to drop nothing, so the raw peak count, the query count and num_points
		// are all 5.
		TestSpectrum spec = new TestSpectrum();
		spec.name = "Trivial 1";
    	spec.num_points = 5;
		spec.mnova_x = new double[] { 1, 2, 3, 4, 5 };
		// Each value is PI_HALF times the fourth number on the matching peak line: 1.0 gives
		// 1.5708, 2.0 gives 3.1416, 0.5 gives 0.7854, 0.25 gives 0.3927, and 1.0 again gives
		// 1.5708.
		spec.mnova_y = new double[] { PI_HALF, (2*PI_HALF), (PI_HALF/2), (PI_HALF/4), PI_HALF };

		// Positions 1.0 through 5.0 equal mnova_x, which testFiltering requires exactly. The
		// header 5 matches the five lines that follow.
		spec.str_peaks = String.join("\n",
	    			"5",
	    			"1     1.0     1.0      1.0   Compound None None",
	    			"2     2.0     1.0      2.0   Compound None None",
	    			"3     3.0     1.0      0.5   Compound None None",
	    			"4     4.0     1.0      0.25  Compound None None",
	    			"5     5.0     1.0      1.0   Compound None None\n"
	    			);
		spec.str_query = String.join("\n",
	    			"5 MODE: MIXTURE",
	    			"1     Px: 1.0 1.0    Wx: 1.0 1.0    I: 1.0 1.0",
	    			"2     Px: 2.0 2.0    Wx: 1.0 1.0    I: 2.0 2.0",
	    			"3     Px: 3.0 3.0    Wx: 1.0 1.0    I: 0.5 0.5",
	    			"4     Px: 4.0 4.0    Wx: 1.0 1.0    I: 0.25 0.25",
	    			"5     Px: 5.0 5.0    Wx: 1.0 1.0    I: 1.0 1.0"
	    			);
		return spec;
	}

    /**
     * Example 2. Trivial spectrum
     * 5 points at x = 101, 102, 103, 104, 105
     */
	public static TestSpectrum createSpectrum_TestSpectrum2() {
		// Same shape as the first trivial spectrum, with every position shifted up by 100. The
		// closest pair across the two, 5 and 101, is 96 apart, far beyond the xtol of 0.01 the
		// tests use.
		TestSpectrum spec = new TestSpectrum();
		spec.name = "Trivial 2";
    	spec.num_points = 5;
		spec.mnova_x = new double[] { 101, 102, 103, 104, 105 };
		// The y values are identical to Spectrum1. The expected metric of 1.0 and the expected
		// score of 0 between the two trivial spectra therefore come from the positions alone.
		spec.mnova_y = new double[] { PI_HALF, (2*PI_HALF), (PI_HALF/2), (PI_HALF/4), PI_HALF };

		spec.str_peaks = String.join("\n",
	    			"5",
	    			"1     101.0     1.0      1.0   Compound None None",
	    			"2     102.0     1.0      2.0   Compound None None",
	    			"3     103.0     1.0      0.5   Compound None None",
	    			"4     104.0     1.0      0.25  Compound None None",
	    			"5     105.0     1.0      1.0   Compound None None"
	    			);
		spec.str_query = String.join("\n",
	    			"5 MODE: MIXTURE",
	    			"1  Px: 101.0 101.0 Wx: 0.0040 0.0040 I: 8.5401 8.5401",
	    			"2  Px: 102.0 102.0 Wx: 0.0029 0.0029 I: 5.3461 5.3461",
	    			"3  Px: 103.0 103.0 Wx: 0.0042 0.0042 I: 10.2603 10.2603",
	    			"4  Px: 104.0 104.0 Wx: 0.0042 0.0042 I: 10.2603 10.2603",
	    			"5  Px: 105.0 105.0 Wx: 0.0042 0.0042 I: 10.2603 10.2603"
					);
		return spec;
	}

	/**
	 * Static initializers run in textual order, so these two fields are set before the
	 * real-spectrum fields further down. The factories read no static field except the constant
	 * PI_HALF and each returns a new TestSpectrum, so the order does not change any fixture and no
	 * two fields share an object.
	 */
	static final TestSpectrum Spectrum1 = createSpectrum_TestSpectrum1();
	static final TestSpectrum Spectrum2 = createSpectrum_TestSpectrum2();

    /**
     * Spectrum 1. Real spectrum
     * file 2C-C-NBOMe-MeOD.1.fid
     */
	public static TestSpectrum createSpectrum_SIMILARITY_2C_C_NBOMe_MeOD_1_fid() {
		// Real fixture with 147 listed peaks, of which 105 are expected to survive filtering.
		// num_points, both arrays and the query header all carry 105.
		TestSpectrum spec = new TestSpectrum();
		spec.name = "2C-C-NBOMe-MeOD.1.fid";
    	spec.num_points = 105;
		// Positions descend in the same order as the peak lines. Because testFiltering pairs
		// element i with filtered peak i, the test passes only if filter_peaks keeps the input
		// order.
		spec.mnova_x = new double[] {7.65537 , 7.63593 , 7.59901 , 7.58051 , 7.50419 , 7.47702 , 7.47271 , 7.46902 , 7.46533 , 7.45820 , 7.45599 , 7.45378 , 7.45181 , 7.44405 , 7.43748 , 7.43320 , 7.40674 , 7.40234 , 7.38795 , 7.38365 , 7.37279 , 7.36833 , 7.30017 , 7.27928 , 7.24229 , 7.22655 , 7.20647 , 7.19458 , 7.18743 , 7.10351 , 7.10090 , 7.08275 , 7.08023 , 7.04361 , 7.04099 , 7.02503 , 7.02210 , 7.00617 , 7.00361 , 6.99814 , 6.93466 , 6.92678 , 6.92142 , 6.90594 , 6.90358 , 6.89704 , 6.87951 , 6.84667 , 6.83892 , 6.81781 , 6.81062 , 6.79837 , 4.42844 , 4.25011 , 4.23777 , 4.07037 , 4.06677 , 4.01637 , 3.96198 , 3.90918 , 3.89170 , 3.88150 , 3.83838 , 3.82282 , 3.80742 , 3.78393 , 3.77834 , 3.76958 , 3.74754 , 3.70794 , 3.65543 , 3.60091 , 3.58390 , 3.42047 , 3.40153 , 3.38131 , 3.24175 , 3.23506 , 3.22411 , 3.21792 , 3.21584 , 3.20321 , 3.19638 , 3.15896 , 3.11413 , 3.09606 , 3.08972 , 3.05171 , 3.03788 , 3.03083 , 3.01306 , 3.00629 , 2.98908 , 2.90252 , 2.88768 , 2.86731 , 2.84868 , 2.34571 , 2.15236 , 1.29422 , 1.28499 , 0.897546 , 0.105449 , 0.0941281 , 0.0649205 };
		// These are not the fourth numbers of the peak lines (the first is 0.0960724 against
		// 8.54009). Of the methods here, only StansMetricAB reads them.
		spec.mnova_y = new double[] {0.0960724 , 0.0244715 , 0.0933675 , 0.122824 , 0.0351953 , 3.47431 , 3.84169 , 0.308093 , 0.195706 , 3.23087 , 4.25911 , 4.07136 , 4.1347 , 0.12479 , 3.88129 , 4.54669 , 7.7577 , 6.84374 , 10.5421 , 6.25862 , 0.380674 , 0.504848 , 0.0965348 , 0.125044 , 0.247144 , 0.302623 , 0.133388 , 0.190115 , 0.106414 , 8.12296 , 9.16005 , 6.23299 , 9.03632 , 4.58674 , 4.28950 , 43.1906 , 2.96525 , 5.78402 , 2.42897 , 28.4911 , 0.121032 , 0.607821 , 0.337304 , 0.537661 , 0.702493 , 0.119288 , 0.119989 , 0.477558 , 0.799281 , 2.65446 , 0.633708 , 0.203228 , 0.374166 , 59.2613 , 4.07935 , 0.590370 , 0.214048 , 0.430504 , 0.311939 , 1.65633 , 89.1324 , 5.65658 , 89.6069 , 0.973974 , 0.625770 , 87.4638 , 6.16864 , 2.58942 , 5.75116 , 0.431167 , 0.459853 , 0.540504 , 0.199003 , 0.0726805 , 0.201253 , 0.0855641 , 11.3929 , 0.887297 , 22.8531 , 7.66569 , 2.46230 , 19.0465 , 0.723442 , 0.0937591 , 0.348136 , 0.337266 , 0.127239 , 17.7968 , 7.71646 , 25.6466 , 12.7516 , 0.999031 , 0.852946 , 0.495613 , 0.101099 , 0.216132 , 0.0892743 , 0.0189624 , 0.470906 , 0.720621 , 0.627994 , 0.0372630 , 0.596161 , 0.0413695 , 0.0344301 };
		// Of the 147 lines, the 42 whose first label is Artifact or Solvent are absent from
		// mnova_x and from the query, and 147 − 42 = 105. Impurity lines, and Compound lines also
		// marked C13Satellite, are among those kept.
		spec.str_peaks = String.join("\n",
				"147",
				"   1 7.65537 0.00402665 8.54009 Compound C13Satellite None",
				"   2 7.63593 0.00289351 5.34609 Impurity None None",
				"   3 7.59901 0.00416009 10.2603 Impurity None None",
				"   4 7.58051 0.00398370 10.8702 Compound C13Satellite None",
				"   5 7.50419 0.00627213 13.4252 Impurity None None",
				"   6 7.47702 0.00286468 907.989 Compound None None",
				"   7 7.47271 0.00266154 1070.41 Compound None None",
				"   8 7.46902 0.00321429 65.8267 Impurity None None",
				"   9 7.46533 0.00380111 36.2253 Impurity None None",
				"  10 7.45820 0.00279761 933.832 Compound None None",
				"  11 7.45599 0.00329341 990.748 Compound None None",
				"  12 7.45378 0.00290251 1027.99 Compound None None",
				"  13 7.45181 0.00289883 1122.82 Compound None None",
				"  14 7.44405 0.00361804 26.5815 Impurity None None",
				"  15 7.43748 0.00271806 1076.68 Compound None None",
				"  16 7.43320 0.00271032 1284.97 Compound None None",
				"  17 7.42146 0.00288561 21.5108 Artifact None None",
				"  18 7.40674 0.00359275 1699.60 Compound None None",
				"  19 7.40234 0.00360023 1449.85 Compound None None",
				"  20 7.38795 0.00374577 2055.71 Compound None None",
				"  21 7.38365 0.00334600 1503.96 Compound None None",
				"  22 7.37279 0.00370985 150.872 Impurity None None",
				"  23 7.36833 0.00343341 110.368 Impurity None None",
				"  24 7.30017 0.00622155 13.4612 Compound C13Satellite None",
				"  25 7.27928 0.00634834 12.6415 Compound C13Satellite None",
				"  26 7.24229 0.0101858 8.80816 Impurity None None",
				"  27 7.22655 0.00397249 45.8703 Impurity None None",
				"  28 7.20647 0.00494623 12.9802 Compound C13Satellite None",
				"  29 7.19458 0.00402604 29.2004 Compound C13Satellite None",
				"  30 7.18743 0.00496198 10.3433 Compound C13Satellite None",
				"  31 7.13679 0.00643656 14.7663 Artifact None None",
				"  32 7.12725 0.00303811 14.9374 Artifact None None",
				"  33 7.10351 0.00344026 1739.06 Compound None None",
				"  34 7.10090 0.00348019 1908.42 Compound None None",
				"  35 7.08275 0.00309343 1479.00 Compound None None",
				"  36 7.08023 0.00371933 1828.26 Compound None None",
				"  37 7.06152 0.00986795 31.4571 Artifact None None",
				"  38 7.04361 0.00278117 1281.16 Compound None None",
				"  39 7.04099 0.00269404 1178.85 Compound None None",
				"  40 7.03694 0.00218980 67.8520 Artifact None None",
				"  41 7.03424 0.00326424 81.7260 Artifact None None",
				"  42 7.02503 0.00335059 9827.89 Compound None None",
				"  43 7.02210 0.00196991 1112.20 Compound None None",
				"  44 7.00617 0.00350187 1205.30 Compound None None",
				"  45 7.00361 0.00235601 786.750 Compound None None",
				"  46 6.99814 0.00376328 6423.09 Compound None None",
				"  47 6.98622 0.00406121 64.1266 Artifact None None",
				"  48 6.94239 0.00338122 14.3899 Artifact None None",
				"  49 6.93466 0.00420772 22.8317 Impurity None None",
				"  50 6.92678 0.00378084 126.156 Impurity None None",
				"  51 6.92142 0.00686150 32.2702 Impurity None None",
				"  52 6.90594 0.00315841 139.886 Impurity None None",
				"  53 6.90358 0.00314627 159.253 Impurity None None",
				"  54 6.89704 0.00396531 23.9156 Compound C13Satellite None",
				"  55 6.87951 0.00627213 13.6409 Compound C13Satellite None",
				"  56 6.84667 0.00283584 130.505 Impurity None None",
				"  57 6.83892 0.00293044 225.513 Compound None None",
				"  58 6.81781 0.00426113 471.024 Compound None None",
				"  59 6.81062 0.00496967 81.1209 Compound None None",
				"  60 6.79837 0.00386596 36.7471 Compound C13Satellite None",
				"  61 4.83347 0.00907388 6565.14 Solvent Solvent2ary None",
				"  62 4.61877 0.00426888 10.8968 Artifact None None",
				"  63 4.42844 0.00416866 60.7032 Compound C13Satellite None",
				"  64 4.28935 0.00334528 21.8533 Artifact None None",
				"  65 4.27374 0.00345539 60.8373 Artifact None None",
				"  66 4.26215 0.00375217 97.0476 Artifact None None",
				"  67 4.25011 0.00356357 12486.0 Compound None None",
				"  68 4.23777 0.00379131 791.954 Compound None None",
				"  69 4.07037 0.00297954 145.844 Compound C13Satellite None",
				"  70 4.06677 0.00326636 43.7644 Compound C13Satellite None",
				"  71 4.01637 0.00265817 137.767 Compound C13Satellite None",
				"  72 3.97528 0.00350949 7.30932 Artifact None None",
				"  73 3.96198 0.00283450 130.875 Compound C13Satellite None",
				"  74 3.93923 0.00212179 7.89133 Artifact None None",
				"  75 3.92409 0.00294639 68.3959 Artifact None None",
				"  76 3.91558 0.00145867 9.22198 Artifact None None",
				"  77 3.90918 0.00319272 356.969 Compound None None",
				"  78 3.90516 0.00194147 37.8638 Artifact None None",
				"  79 3.89170 0.00253505 26713.0 Compound None None",
				"  80 3.88150 0.00250885 1870.70 Compound None None",
				"  81 3.87541 0.00396687 117.927 Artifact None None",
				"  82 3.86450 0.00507236 49.3090 Artifact None None",
				"  83 3.85285 0.00226805 69.3323 Artifact None None",
				"  84 3.85032 0.00344850 76.1694 Artifact None None",
				"  85 3.83838 0.00208689 27637.5 Compound None None",
				"  86 3.83239 0.00149346 70.6684 Artifact None None",
				"  87 3.82282 0.00332877 208.370 Compound None None",
				"  88 3.81948 0.00409806 86.2639 Artifact None None",
				"  89 3.81230 0.00303051 29.8503 Artifact None None",
				"  90 3.80742 0.00244306 250.149 Impurity None None",
				"  91 3.79648 0.00514540 70.2046 Artifact None None",
				"  92 3.78393 0.00250699 26396.9 Compound None None",
				"  93 3.77834 0.00239842 2028.24 Compound None None",
				"  94 3.76958 0.00356705 494.423 Compound None None",
				"  95 3.75758 0.00355450 21.8568 Artifact None None",
				"  96 3.74754 0.00226746 2029.89 Compound None None",
				"  97 3.73244 0.00929236 9.21616 Artifact None None",
				"  98 3.70794 0.00256702 135.342 Compound C13Satellite None",
				"  99 3.69898 0.00260131 41.6052 Artifact None None",
				" 100 3.65543 0.00249645 135.922 Compound C13Satellite None",
				" 101 3.60091 0.00274287 132.579 Compound C13Satellite None",
				" 102 3.58390 0.00280381 53.1651 Impurity None None",
				" 103 3.56571 0.00282246 10.6458 Artifact None None",
				" 104 3.48668 0.00253087 9.34294 Solvent C13Satellite None",
				" 105 3.48253 0.00185473 13.9529 Solvent C13Satellite None",
				" 106 3.47800 0.00386178 16.7706 Solvent C13Satellite None",
				" 107 3.42047 0.00442420 11.1409 Impurity None None",
				" 108 3.40153 0.00698005 16.4050 Impurity None None",
				" 109 3.38131 0.00425079 13.6442 Impurity None None",
				" 110 3.31855 0.00225755 1047.06 Solvent None None",
				" 111 3.31438 0.00230135 2154.38 Solvent None None",
				" 112 3.31023 0.00228328 3255.00 Solvent None None",
				" 113 3.30614 0.00224235 2107.66 Solvent None None",
				" 114 3.30207 0.00230809 1038.71 Solvent None None",
				" 115 3.26916 0.00539238 12.5024 Artifact None None",
				" 116 3.25263 0.00402343 23.7858 Artifact None None",
				" 117 3.24175 0.00460405 1926.56 Compound None None",
				" 118 3.23506 0.00416385 152.160 Compound None None",
				" 119 3.22411 0.00469319 3359.43 Compound None None",
				" 120 3.21792 0.00334471 1419.02 Compound None None",
				" 121 3.21584 0.00318844 629.129 Compound None None",
				" 122 3.20321 0.00426290 3187.15 Compound None None",
				" 123 3.19638 0.00318640 190.618 Compound None None",
				" 124 3.15896 0.00271806 22.7021 Impurity None None",
				" 125 3.13355 0.00620724 28.5901 Solvent C13Satellite None",
				" 126 3.12916 0.00194147 11.5699 Solvent C13Satellite None",
				" 127 3.11413 0.00707158 22.3674 Impurity None None",
				" 128 3.09606 0.00458773 23.9090 Impurity None None",
				" 129 3.08972 0.00443239 19.9771 Impurity None None",
				" 130 3.05171 0.00450496 2856.75 Compound None None",
				" 131 3.03788 0.00531839 1134.94 Compound None None",
				" 132 3.03083 0.00554221 3125.92 Compound None None",
				" 133 3.01306 0.00501771 1916.95 Compound None None",
				" 134 3.00629 0.00399327 195.163 Compound None None",
				" 135 2.98908 0.00481707 139.349 Impurity None None",
				" 136 2.90252 0.00271806 132.981 Impurity None None",
				" 137 2.88768 0.00427327 14.3990 Impurity None None",
				" 138 2.86731 0.00736093 16.4840 Impurity None None",
				" 139 2.84868 0.00481586 12.4696 Impurity None None",
				" 140 2.34571 0.00285163 5.57860 Impurity None None",
				" 141 2.15236 0.00196235 192.466 Impurity None None",
				" 142 1.29422 0.00194119 243.673 Impurity None None",
				" 143 1.28499 0.00632409 68.3038 Impurity None None",
				" 144 0.897546 0.00278631 9.25810 Impurity None None",
				" 145 0.105449 0.00334528 118.307 Impurity None None",
				" 146 0.0941281 0.00292442 10.7169 Impurity None None",
				" 147 0.0649205 0.00224624 10.8459 Impurity None None"
		);
		spec.str_query = String.join("\n",
				"105 MODE: STANSIM",
				"1  Px: 7.65537 7.65537 Wx: 0.00402665 0.00402665 I: 8.54009 8.54009",
				"2  Px: 7.63593 7.63593 Wx: 0.00289351 0.00289351 I: 5.34609 5.34609",
				"3  Px: 7.59901 7.59901 Wx: 0.00416009 0.00416009 I: 10.2603 10.2603",
				"4  Px: 7.58051 7.58051 Wx: 0.0039837 0.0039837 I: 10.8702 10.8702",
				"5  Px: 7.50419 7.50419 Wx: 0.00627213 0.00627213 I: 13.4252 13.4252",
				"6  Px: 7.47702 7.47702 Wx: 0.00286468 0.00286468 I: 907.989 907.989",
				"7  Px: 7.47271 7.47271 Wx: 0.00266154 0.00266154 I: 1070.41 1070.41",
				"8  Px: 7.46902 7.46902 Wx: 0.00321429 0.00321429 I: 65.8267 65.8267",
				"9  Px: 7.46533 7.46533 Wx: 0.00380111 0.00380111 I: 36.2253 36.2253",
				"10  Px: 7.4582 7.4582 Wx: 0.00279761 0.00279761 I: 933.832 933.832",
				"11  Px: 7.45599 7.45599 Wx: 0.00329341 0.00329341 I: 990.748 990.748",
				"12  Px: 7.45378 7.45378 Wx: 0.00290251 0.00290251 I: 1027.99 1027.99",
				"13  Px: 7.45181 7.45181 Wx: 0.00289883 0.00289883 I: 1122.82 1122.82",
				"14  Px: 7.44405 7.44405 Wx: 0.00361804 0.00361804 I: 26.5815 26.5815",
				"15  Px: 7.43748 7.43748 Wx: 0.00271806 0.00271806 I: 1076.68 1076.68",
				"16  Px: 7.4332 7.4332 Wx: 0.00271032 0.00271032 I: 1284.97 1284.97",
				"17  Px: 7.40674 7.40674 Wx: 0.00359275 0.00359275 I: 1699.6 1699.6",
				"18  Px: 7.40234 7.40234 Wx: 0.00360023 0.00360023 I: 1449.85 1449.85",
				"19  Px: 7.38795 7.38795 Wx: 0.00374577 0.00374577 I: 2055.71 2055.71",
				"20  Px: 7.38365 7.38365 Wx: 0.003346 0.003346 I: 1503.96 1503.96",
				"21  Px: 7.37279 7.37279 Wx: 0.00370985 0.00370985 I: 150.872 150.872",
				"22  Px: 7.36833 7.36833 Wx: 0.00343341 0.00343341 I: 110.368 110.368",
				"23  Px: 7.30017 7.30017 Wx: 0.00622155 0.00622155 I: 13.4612 13.4612",
				"24  Px: 7.27928 7.27928 Wx: 0.00634834 0.00634834 I: 12.6415 12.6415",
				"25  Px: 7.24229 7.24229 Wx: 0.0101858 0.0101858 I: 8.80816 8.80816",
				"26  Px: 7.22655 7.22655 Wx: 0.00397249 0.00397249 I: 45.8703 45.8703",
				"27  Px: 7.20647 7.20647 Wx: 0.00494623 0.00494623 I: 12.9802 12.9802",
				"28  Px: 7.19458 7.19458 Wx: 0.00402604 0.00402604 I: 29.2004 29.2004",
				"29  Px: 7.18743 7.18743 Wx: 0.00496198 0.00496198 I: 10.3433 10.3433",
				"30  Px: 7.10351 7.10351 Wx: 0.00344026 0.00344026 I: 1739.06 1739.06",
				"31  Px: 7.1009 7.1009 Wx: 0.00348019 0.00348019 I: 1908.42 1908.42",
				"32  Px: 7.08275 7.08275 Wx: 0.00309343 0.00309343 I: 1479 1479",
				"33  Px: 7.08023 7.08023 Wx: 0.00371933 0.00371933 I: 1828.26 1828.26",
				"34  Px: 7.04361 7.04361 Wx: 0.00278117 0.00278117 I: 1281.16 1281.16",
				"35  Px: 7.04099 7.04099 Wx: 0.00269404 0.00269404 I: 1178.85 1178.85",
				"36  Px: 7.02503 7.02503 Wx: 0.00335059 0.00335059 I: 9827.89 9827.89",
				"37  Px: 7.0221 7.0221 Wx: 0.00196991 0.00196991 I: 1112.2 1112.2",
				"38  Px: 7.00617 7.00617 Wx: 0.00350187 0.00350187 I: 1205.3 1205.3",
				"39  Px: 7.00361 7.00361 Wx: 0.00235601 0.00235601 I: 786.75 786.75",
				"40  Px: 6.99814 6.99814 Wx: 0.00376328 0.00376328 I: 6423.09 6423.09",
				"41  Px: 6.93466 6.93466 Wx: 0.00420772 0.00420772 I: 22.8317 22.8317",
				"42  Px: 6.92678 6.92678 Wx: 0.00378084 0.00378084 I: 126.156 126.156",
				"43  Px: 6.92142 6.92142 Wx: 0.0068615 0.0068615 I: 32.2702 32.2702",
				"44  Px: 6.90594 6.90594 Wx: 0.00315841 0.00315841 I: 139.886 139.886",
				"45  Px: 6.90358 6.90358 Wx: 0.00314627 0.00314627 I: 159.253 159.253",
				"46  Px: 6.89704 6.89704 Wx: 0.00396531 0.00396531 I: 23.9156 23.9156",
				"47  Px: 6.87951 6.87951 Wx: 0.00627213 0.00627213 I: 13.6409 13.6409",
				"48  Px: 6.84667 6.84667 Wx: 0.00283584 0.00283584 I: 130.505 130.505",
				"49  Px: 6.83892 6.83892 Wx: 0.00293044 0.00293044 I: 225.513 225.513",
				"50  Px: 6.81781 6.81781 Wx: 0.00426113 0.00426113 I: 471.024 471.024",
				"51  Px: 6.81062 6.81062 Wx: 0.00496967 0.00496967 I: 81.1209 81.1209",
				"52  Px: 6.79837 6.79837 Wx: 0.00386596 0.00386596 I: 36.7471 36.7471",
				"53  Px: 4.42844 4.42844 Wx: 0.00416866 0.00416866 I: 60.7032 60.7032",
				"54  Px: 4.25011 4.25011 Wx: 0.00356357 0.00356357 I: 12486 12486",
				"55  Px: 4.23777 4.23777 Wx: 0.00379131 0.00379131 I: 791.954 791.954",
				"56  Px: 4.07037 4.07037 Wx: 0.00297954 0.00297954 I: 145.844 145.844",
				"57  Px: 4.06677 4.06677 Wx: 0.00326636 0.00326636 I: 43.7644 43.7644",
				"58  Px: 4.01637 4.01637 Wx: 0.00265817 0.00265817 I: 137.767 137.767",
				"59  Px: 3.96198 3.96198 Wx: 0.0028345 0.0028345 I: 130.875 130.875",
				"60  Px: 3.90918 3.90918 Wx: 0.00319272 0.00319272 I: 356.969 356.969",
				"61  Px: 3.8917 3.8917 Wx: 0.00253505 0.00253505 I: 26713 26713",
				"62  Px: 3.8815 3.8815 Wx: 0.00250885 0.00250885 I: 1870.7 1870.7",
				"63  Px: 3.83838 3.83838 Wx: 0.00208689 0.00208689 I: 27637.5 27637.5",
				"64  Px: 3.82282 3.82282 Wx: 0.00332877 0.00332877 I: 208.37 208.37",
				"65  Px: 3.80742 3.80742 Wx: 0.00244306 0.00244306 I: 250.149 250.149",
				"66  Px: 3.78393 3.78393 Wx: 0.00250699 0.00250699 I: 26396.9 26396.9",
				"67  Px: 3.77834 3.77834 Wx: 0.00239842 0.00239842 I: 2028.24 2028.24",
				"68  Px: 3.76958 3.76958 Wx: 0.00356705 0.00356705 I: 494.423 494.423",
				"69  Px: 3.74754 3.74754 Wx: 0.00226746 0.00226746 I: 2029.89 2029.89",
				"70  Px: 3.70794 3.70794 Wx: 0.00256702 0.00256702 I: 135.342 135.342",
				"71  Px: 3.65543 3.65543 Wx: 0.00249645 0.00249645 I: 135.922 135.922",
				"72  Px: 3.60091 3.60091 Wx: 0.00274287 0.00274287 I: 132.579 132.579",
				"73  Px: 3.5839 3.5839 Wx: 0.00280381 0.00280381 I: 53.1651 53.1651",
				"74  Px: 3.42047 3.42047 Wx: 0.0044242 0.0044242 I: 11.1409 11.1409",
				"75  Px: 3.40153 3.40153 Wx: 0.00698005 0.00698005 I: 16.405 16.405",
				"76  Px: 3.38131 3.38131 Wx: 0.00425079 0.00425079 I: 13.6442 13.6442",
				"77  Px: 3.24175 3.24175 Wx: 0.00460405 0.00460405 I: 1926.56 1926.56",
				"78  Px: 3.23506 3.23506 Wx: 0.00416385 0.00416385 I: 152.16 152.16",
				"79  Px: 3.22411 3.22411 Wx: 0.00469319 0.00469319 I: 3359.43 3359.43",
				"80  Px: 3.21792 3.21792 Wx: 0.00334471 0.00334471 I: 1419.02 1419.02",
				"81  Px: 3.21584 3.21584 Wx: 0.00318844 0.00318844 I: 629.129 629.129",
				"82  Px: 3.20321 3.20321 Wx: 0.0042629 0.0042629 I: 3187.15 3187.15",
				"83  Px: 3.19638 3.19638 Wx: 0.0031864 0.0031864 I: 190.618 190.618",
				"84  Px: 3.15896 3.15896 Wx: 0.00271806 0.00271806 I: 22.7021 22.7021",
				"85  Px: 3.11413 3.11413 Wx: 0.00707158 0.00707158 I: 22.3674 22.3674",
				"86  Px: 3.09606 3.09606 Wx: 0.00458773 0.00458773 I: 23.909 23.909",
				"87  Px: 3.08972 3.08972 Wx: 0.00443239 0.00443239 I: 19.9771 19.9771",
				"88  Px: 3.05171 3.05171 Wx: 0.00450496 0.00450496 I: 2856.75 2856.75",
				"89  Px: 3.03788 3.03788 Wx: 0.00531839 0.00531839 I: 1134.94 1134.94",
				"90  Px: 3.03083 3.03083 Wx: 0.00554221 0.00554221 I: 3125.92 3125.92",
				"91  Px: 3.01306 3.01306 Wx: 0.00501771 0.00501771 I: 1916.95 1916.95",
				"92  Px: 3.00629 3.00629 Wx: 0.00399327 0.00399327 I: 195.163 195.163",
				"93  Px: 2.98908 2.98908 Wx: 0.00481707 0.00481707 I: 139.349 139.349",
				"94  Px: 2.90252 2.90252 Wx: 0.00271806 0.00271806 I: 132.981 132.981",
				"95  Px: 2.88768 2.88768 Wx: 0.00427327 0.00427327 I: 14.399 14.399",
				"96  Px: 2.86731 2.86731 Wx: 0.00736093 0.00736093 I: 16.484 16.484",
				"97  Px: 2.84868 2.84868 Wx: 0.00481586 0.00481586 I: 12.4696 12.4696",
				"98  Px: 2.34571 2.34571 Wx: 0.00285163 0.00285163 I: 5.5786 5.5786",
				"99  Px: 2.15236 2.15236 Wx: 0.00196235 0.00196235 I: 192.466 192.466",
				"100  Px: 1.29422 1.29422 Wx: 0.00194119 0.00194119 I: 243.673 243.673",
				"101  Px: 1.28499 1.28499 Wx: 0.00632409 0.00632409 I: 68.3038 68.3038",
				"102  Px: 0.897546 0.897546 Wx: 0.00278631 0.00278631 I: 9.2581 9.2581",
				"103  Px: 0.105449 0.105449 Wx: 0.00334528 0.00334528 I: 118.307 118.307",
				"104  Px: 0.0941281 0.0941281 Wx: 0.00292442 0.00292442 I: 10.7169 10.7169",
				"105  Px: 0.0649205 0.0649205 Wx: 0.00224624 0.00224624 I: 10.8459 10.8459"
				);
		return spec;
	}

    /**
     * Spectrum 2. Real spectrum
     * file 2C-I-NBOMe-CDCl3.2.fid
     */
	public static TestSpectrum createSpectrum_SIMILARITY_2C_I_NBOMe_CDCl3_2_fid() {
		// Second real fixture: 117 listed peaks, of which 73 are expected after filtering.
		TestSpectrum spec = new TestSpectrum();
		spec.name = "2C-I-NBOMe-CDCl3.2.fid";
    	spec.num_points = 73;
		// The positions descend and end with two small values, 0.126206 and 0.062907, which belong
		// to Impurity lines and are therefore expected to survive filtering.
		spec.mnova_x = new double[] {7.591, 7.57409, 7.49538, 7.39747, 7.39325, 7.37895, 7.37473, 7.34672, 7.31945, 7.31538, 7.30067, 7.29886, 7.29639, 7.29468, 7.27992, 7.27595, 7.14511, 7.03363, 6.97022, 6.94303, 6.9403, 6.92431, 6.9218, 6.90572, 6.90315, 6.83833, 6.83585, 6.81737, 6.81491, 6.77383, 6.63611, 6.61509, 6.58253, 6.57425, 6.24189, 4.69049, 4.56514, 4.53306, 4.36776, 4.28751, 4.11064, 3.99269, 3.94328, 3.92918, 3.8143, 3.79118, 3.76459, 3.62929, 3.58104, 3.44679, 3.0843, 3.07412, 3.06501, 3.06071, 3.04683, 2.63031, 2.35334, 2.00314, 1.42345, 1.33476, 1.28512, 1.27216, 1.25615, 1.23868, 1.23301, 1.22137, 1.21518, 1.20663, 1.19989, 0.879803, 0.839712, 0.126206, 0.062907 };
		spec.mnova_y = new double[] {0.111189, 0.144691, 0.0825315, 6.28644, 8.06807, 7.05826, 9.09955, 0.173384, 2.9425, 3.83362, 2.62003, 5.42908, 3.22227, 4.23923, 4.86576, 3.36819, 30.6686, 0.149723, 0.18464, 3.02319, 5.35325, 6.72212, 9.02444, 3.27667, 4.08591, 6.14981, 9.81416, 7.79854, 7.08676, 30.4974, 0.088046, 0.172212, 0.0636039, 0.179403, 0.0355967, 0.0318651, 0.0681677, 0.0628808, 0.154405, 0.364626, 59.4747, 0.526516, 0.519468, 0.333897, 92.5955, 0.798312, 92.8087, 92.5384, 0.682327, 0.491941, 10.9752, 100.029, 6.30644, 3.7954, 1.22986, 0.167978, 0.0580813, 0.0635119, 0.0710626, 0.127277, 0.189198, 0.043663, 1.40172, 0.0744719, 0.0385201, 0.0653413, 0.142862, 0.0313961, 0.131288, 0.0771658, 1.30747, 0.0311257, 0.0276284 };
		// The 44 lines absent from mnova_x are those labelled Artifact, Solvent or CS_Ref, and 117
		// − 44 = 73. The five CS_Ref lines hold the only negative positions, -0.00812491 and
		// -0.149106, so no position below zero is expected after filtering.
		spec.str_peaks = String.join("\n",
				"117",
				"   1 7.59100 0.00638883 10.7991 Impurity None None",
				"   2 7.57409 0.00836430 10.7896 Impurity None None",
				"   3 7.53086 0.00191051 28.6457 Solvent C13Satellite None",
				"   4 7.49538 0.00922588 7.49784 Impurity None None",
				"   5 7.39747 0.00400805 1165.34 Compound None None",
				"   6 7.39325 0.00409301 1396.56 Compound None None",
				"   7 7.37895 0.00394234 1262.57 Compound None None",
				"   8 7.37473 0.00439497 1460.98 Compound None None",
				"   9 7.34672 0.00341296 34.6143 Impurity None None",
				"  10 7.31945 0.00285782 841.106 Compound None None",
				"  11 7.31538 0.00322689 852.721 Compound None None",
				"  12 7.30067 0.00268653 741.753 Compound None None",
				"  13 7.29886 0.00372347 1095.07 Compound None None",
				"  14 7.29639 0.00316339 722.187 Compound None None",
				"  15 7.29468 0.00352552 897.147 Compound None None",
				"  16 7.27992 0.00326059 1105.37 Compound None None",
				"  17 7.27595 0.00277445 858.160 Compound None None",
				"  18 7.27203 0.00171472 4957.52 Solvent None None",
				"  19 7.22412 0.00936033 9.82151 Artifact None None",
				"  20 7.21197 0.00439049 9.35322 Artifact None None",
				"  21 7.20736 0.00313753 19.9662 Artifact None None",
				"  22 7.19550 0.0116655 10.4537 Artifact None None",
				"  23 7.17770 0.00712995 11.5000 Artifact None None",
				"  24 7.15592 0.00126044 10.7529 Artifact None None",
				"  25 7.14511 0.00282859 8120.23 Compound None None",
				"  26 7.13839 0.00619139 46.9349 Artifact None None",
				"  27 7.12593 0.00362499 27.9178 Artifact None None",
				"  28 7.12220 0.00337774 29.0998 Artifact None None",
				"  29 7.03363 0.00680416 14.6933 Compound C13Satellite None",
				"  30 7.00803 0.00229566 31.6923 Solvent C13Satellite None",
				"  31 6.97022 0.00538457 24.4507 Compound C13Satellite None",
				"  32 6.94303 0.00265804 854.602 Compound None None",
				"  33 6.94030 0.00278574 1217.56 Compound None None",
				"  34 6.92431 0.00297022 1637.15 Compound None None",
				"  35 6.92180 0.00320251 1900.73 Compound None None",
				"  36 6.90572 0.00278574 796.701 Compound None None",
				"  37 6.90315 0.00301219 909.188 Compound None None",
				"  38 6.86409 0.00629533 13.7754 Artifact None None",
				"  39 6.83833 0.00291786 1647.92 Compound None None",
				"  40 6.83585 0.00353307 2057.92 Compound None None",
				"  41 6.81737 0.00341296 1729.47 Compound None None",
				"  42 6.81491 0.00339482 1554.76 Compound None None",
				"  43 6.78557 0.00369426 51.4214 Artifact None None",
				"  44 6.77383 0.00404017 5344.18 Compound None None",
				"  45 6.71797 0.00797559 15.5511 Artifact None None",
				"  46 6.63611 0.00556105 12.5148 Compound C13Satellite None",
				"  47 6.61509 0.00712130 18.3444 Impurity None None",
				"  48 6.58253 0.00274064 14.2880 Impurity None None",
				"  49 6.57425 0.00508201 22.5387 Compound C13Satellite None",
				"  50 6.24189 0.00258985 8.75768 Impurity None None",
				"  51 4.69049 0.00272326 7.65424 Impurity None None",
				"  52 4.56514 0.00514670 7.86918 Impurity None None",
				"  53 4.53306 0.00380808 9.49454 Impurity None None",
				"  54 4.36776 0.00572005 16.1038 Impurity None None",
				"  55 4.28751 0.00683432 34.9018 Compound C13Satellite None",
				"  56 4.17436 0.00653434 17.4723 Artifact None None",
				"  57 4.11064 0.00538017 7840.79 Compound None None",
				"  58 3.99269 0.00278574 114.091 Impurity None None",
				"  59 3.94328 0.00341296 100.785 Compound C13Satellite None",
				"  60 3.93669 0.00228848 27.5103 Artifact None None",
				"  61 3.92918 0.00608093 35.2784 Compound C13Satellite None",
				"  62 3.90866 0.00313607 11.5308 Artifact None None",
				"  63 3.87703 0.00339001 47.1094 Artifact None None",
				"  64 3.86790 0.00215055 12.1079 Artifact None None",
				"  65 3.86445 0.00266430 48.3568 Artifact None None",
				"  66 3.82673 0.00315497 116.756 Artifact None None",
				"  67 3.81430 0.00275489 23726.9 Compound None None",
				"  68 3.79823 0.00320010 22.9172 Artifact None None",
				"  69 3.79118 0.00331251 172.956 Impurity None None",
				"  70 3.77690 0.00391926 47.7927 Artifact None None",
				"  71 3.76459 0.00312609 20642.3 Compound None None",
				"  72 3.74824 0.00168155 10.4112 Artifact None None",
				"  73 3.73880 0.00291011 104.983 Artifact None None",
				"  74 3.72769 0.00564833 14.1349 Artifact None None",
				"  75 3.72364 0.00276921 58.6085 Artifact None None",
				"  76 3.70670 0.00341296 19.3304 Artifact None None",
				"  77 3.70467 0.00228078 8.68824 Artifact None None",
				"  78 3.69228 0.00294687 49.2907 Artifact None None",
				"  79 3.64145 0.00134535 23.0881 Artifact None None",
				"  80 3.62929 0.00273170 23988.0 Compound None None",
				"  81 3.60015 0.00344087 47.4462 Artifact None None",
				"  82 3.58104 0.00382291 103.777 Compound C13Satellite None",
				"  83 3.56926 0.00408067 19.9719 Artifact None None",
				"  84 3.44679 0.00302747 112.488 Impurity None None",
				"  85 3.24541 0.0288037 21.4284 Artifact None None",
				"  86 3.10203 0.00576391 113.748 Artifact None None",
				"  87 3.08430 0.00809746 891.092 Compound None None",
				"  88 3.07412 0.0103174 6630.30 Compound None None",
				"  89 3.06501 0.00535531 789.891 Compound None None",
				"  90 3.06071 0.00585640 426.767 Compound None None",
				"  91 3.04683 0.00518462 146.978 Compound None None",
				"  92 2.91892 0.0142268 8.48464 Artifact None None",
				"  93 2.89877 0.00929851 12.3045 Artifact None None",
				"  94 2.87844 0.0177112 18.6933 Artifact None None",
				"  95 2.63031 0.00608320 18.0633 Impurity None None",
				"  96 2.35334 0.00542485 9.13647 Impurity None None",
				"  97 2.00314 0.00217587 19.7895 Impurity None None",
				"  98 1.42345 0.00419235 10.7911 Impurity None None",
				"  99 1.33476 0.00246290 34.9378 Impurity None None",
				" 100 1.28512 0.00223454 47.1302 Impurity None None",
				" 101 1.27216 0.00179966 16.4053 Impurity None None",
				" 102 1.25615 0.00865643 80.5695 Impurity None None",
				" 103 1.23868 0.00205504 25.7484 Impurity None None",
				" 104 1.23301 0.00230185 10.7668 Impurity None None",
				" 105 1.22137 0.00261219 14.0430 Impurity None None",
				" 106 1.21518 0.00206766 48.5797 Impurity None None",
				" 107 1.20663 0.00205960 10.2540 Impurity None None",
				" 108 1.19989 0.00203412 45.6216 Impurity None None",
				" 109 0.879803 0.00400009 11.4659 Impurity None None",
				" 110 0.839712 0.0366547 24.1406 Impurity None None",
				" 111 0.146327 0.00278574 20.4078 CS_Ref C13Satellite None",
				" 112 0.126206 0.00193237 10.6857 Impurity None None",
				" 113 0.0629070 0.00202863 8.78055 Impurity None None",
				" 114 0.00838544 0.00187179 128.200 CS_Ref None None",
				" 115 0.000229268 0.00166374 5405.19 CS_Ref None None",
				" 116 -0.00812491 0.00198403 131.528 CS_Ref None None",
				" 117 -0.149106 0.00230802 21.0459 CS_Ref C13Satellite None"
				);
		spec.str_query = String.join("\n",
				"73 MODE: STANSIM",
				"1  Px: 7.591 7.591 Wx: 0.00638883 0.00638883 I: 10.7991 10.7991",
				"2  Px: 7.57409 7.57409 Wx: 0.0083643 0.0083643 I: 10.7896 10.7896",
				"3  Px: 7.49538 7.49538 Wx: 0.00922588 0.00922588 I: 7.49784 7.49784",
				"4  Px: 7.39747 7.39747 Wx: 0.00400805 0.00400805 I: 1165.34 1165.34",
				"5  Px: 7.39325 7.39325 Wx: 0.00409301 0.00409301 I: 1396.56 1396.56",
				"6  Px: 7.37895 7.37895 Wx: 0.00394234 0.00394234 I: 1262.57 1262.57",
				"7  Px: 7.37473 7.37473 Wx: 0.00439497 0.00439497 I: 1460.98 1460.98",
				"8  Px: 7.34672 7.34672 Wx: 0.00341296 0.00341296 I: 34.6143 34.6143",
				"9  Px: 7.31945 7.31945 Wx: 0.00285782 0.00285782 I: 841.106 841.106",
				"10  Px: 7.31538 7.31538 Wx: 0.00322689 0.00322689 I: 852.721 852.721",
				"11  Px: 7.30067 7.30067 Wx: 0.00268653 0.00268653 I: 741.753 741.753",
				"12  Px: 7.29886 7.29886 Wx: 0.00372347 0.00372347 I: 1095.07 1095.07",
				"13  Px: 7.29639 7.29639 Wx: 0.00316339 0.00316339 I: 722.187 722.187",
				"14  Px: 7.29468 7.29468 Wx: 0.00352552 0.00352552 I: 897.147 897.147",
				"15  Px: 7.27992 7.27992 Wx: 0.00326059 0.00326059 I: 1105.37 1105.37",
				"16  Px: 7.27595 7.27595 Wx: 0.00277445 0.00277445 I: 858.16 858.16",
				"17  Px: 7.14511 7.14511 Wx: 0.00282859 0.00282859 I: 8120.23 8120.23",
				"18  Px: 7.03363 7.03363 Wx: 0.00680416 0.00680416 I: 14.6933 14.6933",
				"19  Px: 6.97022 6.97022 Wx: 0.00538457 0.00538457 I: 24.4507 24.4507",
				"20  Px: 6.94303 6.94303 Wx: 0.00265804 0.00265804 I: 854.602 854.602",
				"21  Px: 6.9403 6.9403 Wx: 0.00278574 0.00278574 I: 1217.56 1217.56",
				"22  Px: 6.92431 6.92431 Wx: 0.00297022 0.00297022 I: 1637.15 1637.15",
				"23  Px: 6.9218 6.9218 Wx: 0.00320251 0.00320251 I: 1900.73 1900.73",
				"24  Px: 6.90572 6.90572 Wx: 0.00278574 0.00278574 I: 796.701 796.701",
				"25  Px: 6.90315 6.90315 Wx: 0.00301219 0.00301219 I: 909.188 909.188",
				"26  Px: 6.83833 6.83833 Wx: 0.00291786 0.00291786 I: 1647.92 1647.92",
				"27  Px: 6.83585 6.83585 Wx: 0.00353307 0.00353307 I: 2057.92 2057.92",
				"28  Px: 6.81737 6.81737 Wx: 0.00341296 0.00341296 I: 1729.47 1729.47",
				"29  Px: 6.81491 6.81491 Wx: 0.00339482 0.00339482 I: 1554.76 1554.76",
				"30  Px: 6.77383 6.77383 Wx: 0.00404017 0.00404017 I: 5344.18 5344.18",
				"31  Px: 6.63611 6.63611 Wx: 0.00556105 0.00556105 I: 12.5148 12.5148",
				"32  Px: 6.61509 6.61509 Wx: 0.0071213 0.0071213 I: 18.3444 18.3444",
				"33  Px: 6.58253 6.58253 Wx: 0.00274064 0.00274064 I: 14.288 14.288",
				"34  Px: 6.57425 6.57425 Wx: 0.00508201 0.00508201 I: 22.5387 22.5387",
				"35  Px: 6.24189 6.24189 Wx: 0.00258985 0.00258985 I: 8.75768 8.75768",
				"36  Px: 4.69049 4.69049 Wx: 0.00272326 0.00272326 I: 7.65424 7.65424",
				"37  Px: 4.56514 4.56514 Wx: 0.0051467 0.0051467 I: 7.86918 7.86918",
				"38  Px: 4.53306 4.53306 Wx: 0.00380808 0.00380808 I: 9.49454 9.49454",
				"39  Px: 4.36776 4.36776 Wx: 0.00572005 0.00572005 I: 16.1038 16.1038",
				"40  Px: 4.28751 4.28751 Wx: 0.00683432 0.00683432 I: 34.9018 34.9018",
				"41  Px: 4.11064 4.11064 Wx: 0.00538017 0.00538017 I: 7840.79 7840.79",
				"42  Px: 3.99269 3.99269 Wx: 0.00278574 0.00278574 I: 114.091 114.091",
				"43  Px: 3.94328 3.94328 Wx: 0.00341296 0.00341296 I: 100.785 100.785",
				"44  Px: 3.92918 3.92918 Wx: 0.00608093 0.00608093 I: 35.2784 35.2784",
				"45  Px: 3.8143 3.8143 Wx: 0.00275489 0.00275489 I: 23726.9 23726.9",
				"46  Px: 3.79118 3.79118 Wx: 0.00331251 0.00331251 I: 172.956 172.956",
				"47  Px: 3.76459 3.76459 Wx: 0.00312609 0.00312609 I: 20642.3 20642.3",
				"48  Px: 3.62929 3.62929 Wx: 0.0027317 0.0027317 I: 23988 23988",
				"49  Px: 3.58104 3.58104 Wx: 0.00382291 0.00382291 I: 103.777 103.777",
				"50  Px: 3.44679 3.44679 Wx: 0.00302747 0.00302747 I: 112.488 112.488",
				"51  Px: 3.0843 3.0843 Wx: 0.00809746 0.00809746 I: 891.092 891.092",
				"52  Px: 3.07412 3.07412 Wx: 0.0103174 0.0103174 I: 6630.3 6630.3",
				"53  Px: 3.06501 3.06501 Wx: 0.00535531 0.00535531 I: 789.891 789.891",
				"54  Px: 3.06071 3.06071 Wx: 0.0058564 0.0058564 I: 426.767 426.767",
				"55  Px: 3.04683 3.04683 Wx: 0.00518462 0.00518462 I: 146.978 146.978",
				"56  Px: 2.63031 2.63031 Wx: 0.0060832 0.0060832 I: 18.0633 18.0633",
				"57  Px: 2.35334 2.35334 Wx: 0.00542485 0.00542485 I: 9.13647 9.13647",
				"58  Px: 2.00314 2.00314 Wx: 0.00217587 0.00217587 I: 19.7895 19.7895",
				"59  Px: 1.42345 1.42345 Wx: 0.00419235 0.00419235 I: 10.7911 10.7911",
				"60  Px: 1.33476 1.33476 Wx: 0.0024629 0.0024629 I: 34.9378 34.9378",
				"61  Px: 1.28512 1.28512 Wx: 0.00223454 0.00223454 I: 47.1302 47.1302",
				"62  Px: 1.27216 1.27216 Wx: 0.00179966 0.00179966 I: 16.4053 16.4053",
				"63  Px: 1.25615 1.25615 Wx: 0.00865643 0.00865643 I: 80.5695 80.5695",
				"64  Px: 1.23868 1.23868 Wx: 0.00205504 0.00205504 I: 25.7484 25.7484",
				"65  Px: 1.23301 1.23301 Wx: 0.00230185 0.00230185 I: 10.7668 10.7668",
				"66  Px: 1.22137 1.22137 Wx: 0.00261219 0.00261219 I: 14.043 14.043",
				"67  Px: 1.21518 1.21518 Wx: 0.00206766 0.00206766 I: 48.5797 48.5797",
				"68  Px: 1.20663 1.20663 Wx: 0.0020596 0.0020596 I: 10.254 10.254",
				"69  Px: 1.19989 1.19989 Wx: 0.00203412 0.00203412 I: 45.6216 45.6216",
				"70  Px: 0.879803 0.879803 Wx: 0.00400009 0.00400009 I: 11.4659 11.4659",
				"71  Px: 0.839712 0.839712 Wx: 0.0366547 0.0366547 I: 24.1406 24.1406",
				"72  Px: 0.126206 0.126206 Wx: 0.00193237 0.00193237 I: 10.6857 10.6857",
				"73  Px: 0.062907 0.062907 Wx: 0.00202863 0.00202863 I: 8.78055 8.78055"
				);
		return spec;
	}

	/**
	 * Built after the two trivial fixtures and before the two numbered fixtures below. These
	 * factories read no other field, so this order affects only when they run.
	 */
	static final TestSpectrum SIMILARITY_2C_C_NBOMe_MeOD_1 = createSpectrum_SIMILARITY_2C_C_NBOMe_MeOD_1_fid();
	static final TestSpectrum SIMILARITY_2C_I_NBOMe_CDCl3_2 = createSpectrum_SIMILARITY_2C_I_NBOMe_CDCl3_2_fid();

    /**
     * Spectrum 3. Real spectrum
     * file 33.1.fid
     */
	public static TestSpectrum createSpectrum_SIMILARITY_33_1_fid() {
		// Fixture whose 20 kept positions run from 18.3198 to 173.336. All of them lie above the
		// hix of 12.0 that testStansMetricAB, testCompare and most calls in testEmptySpectrum
		// pass.
		TestSpectrum spec = new TestSpectrum();
		spec.name = "33.1.fid";
    	spec.num_points = 20;
		spec.mnova_x = new double[] {173.336, 139.407, 138.271, 137.506, 133.024, 131.031, 130.472, 130.009, 129.803, 128.629, 128.331, 59.0015, 53.3790, 53.3144, 53.0165, 31.4154, 29.3441, 27.9984, 22.9710, 18.3198};
		spec.mnova_y = new double[] {16.4126, 13.2847, 15.9602, 15.4182, 31.0614, 26.9373, 30.6104, 61.3159, 56.1178, 22.76, 32.7818, 33.7920, 33.4514, 34.7207, 31.9535, 32.4364, 31.4877, 29.8347, 29.8488, 28.2618};
		spec.str_peaks = String.join("\n",
				"31",
				"   1 173.336 0.0243880 422.922 Compound None None",
				"   2 139.407 0.0228534 374.470 Compound None None",
				"   3 138.271 0.0246521 398.881 Compound None None",
				"   4 137.506 0.0228757 417.884 Compound None None",
				"   5 133.024 0.0281836 690.705 Compound None None",
				"   6 131.031 0.0247873 680.086 Compound None None",
				"   7 130.472 0.0283509 668.411 Compound None None",
				"   8 130.009 0.0264467 1517.22 Compound None None",
				"   9 129.853 0.0384922 74.9131 Artifact None None",
				"  10 129.803 0.0228757 1470.40 Compound None None",
				"  11 128.629 0.0228757 644.040 Compound None None",
				"  12 128.331 0.0291652 715.565 Compound None None",
				"  13 59.0015 0.0301670 707.070 Compound None None",
				"  14 53.3790 0.0320260 629.835 Compound None None",
				"  15 53.3144 0.0321676 663.035 Compound None None",
				"  16 53.0165 0.0292575 698.904 Compound None None",
				"  17 49.6644 0.0235669 2113.84 Solvent None None",
				"  18 49.5247 0.0476523 115.353 Artifact None None",
				"  19 49.4529 0.0228757 6066.50 Solvent None None",
				"  20 49.3119 0.0250477 74.9876 Artifact None None",
				"  21 49.2394 0.0254073 12695.3 Solvent None None",
				"  22 49.0263 0.0228757 14533.8 Solvent None None",
				"  23 48.8843 0.105525 78.7161 Artifact None None",
				"  24 48.8142 0.0228757 12301.6 Solvent None None",
				"  25 48.6007 0.0246109 6282.34 Solvent None None",
				"  26 48.3885 0.0228757 2002.76 Solvent None None",
				"  27 31.4154 0.0273006 777.207 Compound None None",
				"  28 29.3441 0.0301670 651.605 Compound None None",
				"  29 27.9984 0.0301670 629.607 Compound None None",
				"  30 22.9710 0.0248873 728.289 Compound None None",
				"  31 18.3198 0.0283096 625.374 Compound None None"
		);
		// The only query whose Px pairs differ: each pair is the peak position minus and plus
		// 0.01, e.g. 173.326 and 173.346 around 173.336. testQueryPeaksToPeaks requires the
		// converted position to fall within 1e-7 of 173.336, the midpoint (173.326 + 173.346) / 2.
		// The ids skip 9 and 17 to 19, but the header count of 20 matches the twenty lines. Wx
		// values are the peak widths rounded, e.g. 0.0243880 becomes 0.02439.
		spec.str_query = String.join("\n",
				"20 MODE: STANSIM",
				"1  Px: 173.326 173.346 Wx: 0.02439 0.02439 I: 422.922 422.922",
				"2  Px: 139.397 139.417 Wx: 0.02285 0.02285 I: 374.47 374.47",
				"3  Px: 138.261 138.281 Wx: 0.02465 0.02465 I: 398.881 398.881",
				"4  Px: 137.496 137.516 Wx: 0.02288 0.02288 I: 417.884 417.884",
				"5  Px: 133.014 133.034 Wx: 0.02818 0.02818 I: 690.705 690.705",
				"6  Px: 131.021 131.041 Wx: 0.02479 0.02479 I: 680.086 680.086",
				"7  Px: 130.462 130.482 Wx: 0.02835 0.02835 I: 668.411 668.411",
				"8  Px: 129.999 130.019 Wx: 0.02645 0.02645 I: 1517.22 1517.22",
				"10  Px: 129.793 129.813 Wx: 0.02288 0.02288 I: 1470.4 1470.4",
				"11  Px: 128.619 128.639 Wx: 0.02288 0.02288 I: 644.04 644.04",
				"12  Px: 128.321 128.341 Wx: 0.02917 0.02917 I: 715.565 715.565",
				"13  Px: 58.9915 59.0115 Wx: 0.03017 0.03017 I: 707.07 707.07",
				"14  Px: 53.369 53.389 Wx: 0.03203 0.03203 I: 629.835 629.835",
				"15  Px: 53.3044 53.3244 Wx: 0.03217 0.03217 I: 663.035 663.035",
				"16  Px: 53.0065 53.0265 Wx: 0.02926 0.02926 I: 698.904 698.904",
				"20  Px: 31.4054 31.4254 Wx: 0.0273 0.0273 I: 777.207 777.207",
				"21  Px: 29.3341 29.3541 Wx: 0.03017 0.03017 I: 651.605 651.605",
				"22  Px: 27.9884 28.0084 Wx: 0.03017 0.03017 I: 629.607 629.607",
				"23  Px: 22.961 22.981 Wx: 0.02489 0.02489 I: 728.289 728.289",
				"24  Px: 18.3098 18.3298 Wx: 0.02831 0.02831 I: 625.374 625.374"
		);
		return spec;
	}

    /**
     * Spectrum 4. Real spectrum
     * file 33.2.fid
     */
	public static TestSpectrum createSpectrum_SIMILARITY_33_2_fid() {
		// Largest fixture: 233 listed peaks, of which 203 are expected after filtering.
		TestSpectrum spec = new TestSpectrum();
		spec.name = "33.2.fid";
    	spec.num_points = 203;
		// Some y values are negative, such as -0.0298361 and -0.43465, and StansMetricAB receives
		// them as they stand.
		spec.mnova_x = new double[] {7.5832, 7.56092, 7.53963, 7.53648, 7.52162, 7.49663, 7.47959, 7.45599, 7.45084, 7.43901, 7.43736, 7.43561, 7.43203, 7.42338, 7.41964, 7.41467, 7.41063, 7.40543, 7.4016, 7.38699, 7.38248, 7.38032, 7.37625, 7.37496, 7.36624, 7.36286, 7.35841, 7.35624, 7.35197, 7.34767, 7.34485, 7.3419, 7.33826, 7.33262, 7.32722, 7.32511, 7.32254, 7.31426, 7.30484, 7.30022, 7.29099, 7.28839, 7.28306, 7.2793, 7.27616, 7.27009, 7.26334, 7.25673, 7.2526, 7.2488, 7.23976, 7.23571, 7.22069, 7.21664, 7.15781, 7.13963, 7.10598, 7.08883, 7.01965, 6.29927, 5.55386, 5.50807, 4.71435, 4.70459, 4.69487, 4.68398, 4.67417, 4.66445, 4.65353, 4.6438, 4.63403, 4.4895, 4.41074, 3.92335, 3.90452, 3.89391, 3.88381, 3.86475, 3.82483, 3.79243, 3.75186, 3.74523, 3.74131, 3.73952, 3.73488, 3.72834, 3.72018, 3.71376, 3.70766, 3.70325, 3.69698, 3.67684, 3.67032, 3.6658, 3.65974, 3.65307, 3.64523, 3.63896, 3.63428, 3.6283, 3.62164, 3.55813, 3.52445, 3.47294, 3.45176, 3.4395, 3.41881, 3.40685, 3.39894, 3.39378, 3.38632, 3.37657, 3.36449, 3.33978, 3.3183, 3.31459, 3.30778, 3.29472, 3.26239, 3.25135, 3.23552, 3.228, 3.20866, 3.20218, 3.19526, 3.17645, 3.16976, 3.1629, 3.14394, 3.13656, 3.11459, 3.0943, 3.06961, 3.05659, 3.04942, 3.04601, 3.0414, 3.02711, 2.90732, 2.88438, 2.46857, 2.44396, 2.42716, 2.3989, 2.39151, 2.38484, 2.382, 2.37532, 2.36784, 2.36396, 2.35688, 2.35019, 2.34735, 2.34071, 2.31126, 2.21834, 2.20138, 2.17004, 2.15051, 2.10138, 2.09333, 2.08734, 2.08297, 2.07735, 2.07019, 2.06672, 2.06317, 2.05932, 2.05271, 2.04901, 2.04281, 2.03601, 2.02909, 2.02482, 2.01855, 2.01433, 2.00789, 1.99484, 1.98419, 1.95653, 1.94596, 1.93556, 1.91231, 1.82318, 1.75324, 1.74474, 1.73859, 1.72815, 1.70777, 1.70495, 1.6971, 1.69418, 1.67383, 1.67086, 1.66304, 1.66009, 1.63972, 1.62937, 1.59055, 1.43179, 1.3098, 1.25804, 0.920557};
		spec.mnova_y = new double[] {0.0739753, 0.163256, -0.0298361, 0.039795, 0.0753759, 0.161723, 0.0104956, 2.69467, 3.86164, 0.883174, 3.86957, 3.225, 10.2646, 2.96731, 3.22114, 0.344245, 0.363705, 5.97476, 6.06131, 2.84154, 5.31967, 2.20432, 1.61576, 2.73193, 2.12909, 7.68643, 8.83635, 1.64537, 0.347913, 3.55136, 14.9038, 8.36704, 4.21941, 2.98825, 10.6257, 7.53167, 0.952532, 0.765086, 7.68687, 27.1495, 1.06091, 17.8344, 14.2674, 3.75501, 0.892886, 7.87615, 1.47281, 1.56268, 1.3132, 1.06263, 5.98717, 9.01226, 5.73235, 5.24455, 0.131066, 0.125855, 0.30762, 0.578436, 0.0430675, 0.114344, 0.383605, 0.24384, 1.33113, 2.94423, 1.52932, 2.9081, 6.21113, 3.27652, 1.45655, 3.19127, 1.62283, 0.353206, 1.59749, 0.484982, 0.126472, 0.258685, 0.134903, 0.0984135, 1.03083, 1.28738, 0.965117, 2.9945, 0.621242, 2.78972, 3.10528, 1.11757, 0.998037, 3.4004, 5.55028, 2.33209, 1.36089, 0.680301, 2.58754, 3.60712, 3.9547, 0.799361, 1.23284, 2.82198, 3.45266, 3.84477, 0.853357, -0.43465, -0.264376, 0.0627967, 0.232618, 0.243366, 2.38871, 0.961573, 0.0318579, 0.549788, 0.679575, 0.393458, 0.805737, 2.26349, 1.12305, 6.31799, 7.15139, 14.2118, 0.200372, 1.14078, 2.55315, 4.56166, 3.69069, 11.1189, 4.74143, 5.66795, 11.4535, 2.84052, 3.35448, 3.80785, 0.0349351, 0.0747824, 13.8605, 7.47358, 5.36903, 6.75763, 6.72579, 11.2798, 0.0460198, 0.190535, 0.506748, 3.5123, 1.96788, 0.521296, 2.63661, 3.4422, 2.75668, 3.07864, 0.836425, 0.727894, 3.49436, 3.58736, 3.37072, 4.11206, 75.7021, 6.48691, 2.88578, 0.156285, -0.179278, 0.44953, 3.98351, 1.91183, 5.64813, 1.27618, 0.513715, 0.454472, 1.15545, 6.25207, 5.01461, 7.85792, 1.97349, 0.472018, 2.72516, 1.59832, 3.11028, 1.06464, -0.0635936, 1.25265, 1.50679, 0.673848, 0.380288, 0.298408, 0.345972, 0.131689, 71.262, 3.6598, 1.72486, 1.90669, 1.19544, 3.39915, 1.85325, 2.80237, 2.76922, 1.48263, 3.53222, 0.899411, 1.39332, 1.2723, 0.37266, 0.243251, 1.05358, 0.0274547, 0.0408938};
		// The 30 lines absent from mnova_x are all Artifact or Solvent, and 233 − 30 = 203. The
		// Compound lines at 4.41074 and 2.21834 have widths far above their neighbours (0.0575141
		// and 0.0623050) and are still expected to survive.
		spec.str_peaks = String.join("\n",
				"233",
				"   1 7.58320 0.00739575 7.69664 Impurity None None",
				"   2 7.56092 0.00794980 13.2124 Impurity None None",
				"   3 7.53963 0.00606530 52.0199 Impurity None None",
				"   4 7.53648 0.00147834 19.9183 Compound C13Satellite None",
				"   5 7.52162 0.00313607 14.6139 Impurity None None",
				"   6 7.49663 0.0160027 10.8831 Impurity None None",
				"   7 7.47959 0.00514297 13.9904 Impurity None None",
				"   8 7.45599 0.00421762 502.774 Compound None None",
				"   9 7.45084 0.00466621 702.219 Compound None None",
				"  10 7.43901 0.00121744 376.048 Compound None None",
				"  11 7.43736 0.00267671 1001.44 Compound None None",
				"  12 7.43561 0.00335672 615.967 Compound None None",
				"  13 7.43203 0.00476062 1731.13 Compound None None",
				"  14 7.42338 0.00238087 991.069 Compound None None",
				"  15 7.41964 0.00254011 1113.90 Compound None None",
				"  16 7.41467 0.00438137 86.1260 Compound None None",
				"  17 7.41063 0.00332977 59.4433 Compound None None",
				"  18 7.40543 0.00243928 1821.25 Compound None None",
				"  19 7.40160 0.00269689 1818.98 Compound None None",
				"  20 7.38699 0.00208927 949.267 Compound None None",
				"  21 7.38248 0.00289972 1257.74 Compound None None",
				"  22 7.38032 0.00276720 603.572 Compound None None",
				"  23 7.37625 0.00296802 411.073 Compound None None",
				"  24 7.37496 0.00345088 564.367 Compound None None",
				"  25 7.36624 0.00211333 629.016 Compound None None",
				"  26 7.36286 0.00244347 2201.78 Compound None None",
				"  27 7.35841 0.00626194 1150.43 Compound None None",
				"  28 7.35624 0.00372573 319.324 Compound None None",
				"  29 7.35197 0.00225189 111.560 Compound None None",
				"  30 7.34767 0.00200031 1288.89 Compound None None",
				"  31 7.34485 0.00277055 3290.86 Compound None None",
				"  32 7.34190 0.00280446 1873.15 Compound None None",
				"  33 7.33826 0.00495697 543.041 Compound None None",
				"  34 7.33262 0.00240788 886.362 Compound None None",
				"  35 7.32722 0.00237586 3302.74 Compound None None",
				"  36 7.32511 0.00262985 1976.04 Compound None None",
				"  37 7.32254 0.00159552 431.803 Compound None None",
				"  38 7.31848 0.00201139 43.6919 Artifact None None",
				"  39 7.31426 0.00364200 156.199 Compound None None",
				"  40 7.30484 0.00351405 1630.49 Compound None None",
				"  41 7.30022 0.00429988 4567.41 Compound None None",
				"  42 7.29099 0.000918883 617.610 Compound None None",
				"  43 7.28839 0.00864049 1242.73 Compound None None",
				"  44 7.28306 0.00430102 2002.05 Compound None None",
				"  45 7.27930 0.00361305 605.003 Compound None None",
				"  46 7.27616 0.00189400 307.771 Compound None None",
				"  47 7.27009 0.00356213 1683.86 Compound None None",
				"  48 7.26334 0.00262421 358.541 Compound None None",
				"  49 7.25673 0.00275422 303.690 Compound None None",
				"  50 7.25260 0.00250885 545.208 Compound None None",
				"  51 7.24880 0.00268390 269.937 Impurity None None",
				"  52 7.23976 0.00331463 1372.40 Compound None None",
				"  53 7.23571 0.00484210 1389.82 Compound None None",
				"  54 7.22069 0.00326052 1351.31 Compound None None",
				"  55 7.21664 0.00338176 1116.14 Compound None None",
				"  56 7.15781 0.00266381 20.2548 Impurity None None",
				"  57 7.13963 0.00481632 16.3160 Compound C13Satellite None",
				"  58 7.10598 0.0111261 21.6278 Impurity None None",
				"  59 7.08883 0.0109825 27.6043 Impurity None None",
				"  60 7.01965 0.00345653 7.23334 Impurity None None",
				"  61 6.29927 0.00418431 17.7278 Impurity None None",
				"  62 5.55386 0.0215508 11.0622 Impurity None None",
				"  63 5.50807 0.00145572 133.499 Impurity None None",
				"  64 4.91482 0.00231747 19.6475 Artifact None None",
				"  65 4.87016 0.00173339 17.1583 Artifact None None",
				"  66 4.84455 0.00193660 17132.2 Solvent Solvent2ary None",
				"  67 4.82309 0.00269689 20.7831 Artifact None None",
				"  68 4.80647 0.00117071 7.24479 Artifact None None",
				"  69 4.71435 0.00444837 217.100 Compound None None",
				"  70 4.70459 0.00418306 478.236 Compound None None",
				"  71 4.69487 0.00411295 253.817 Compound None None",
				"  72 4.68398 0.00436209 470.917 Compound None None",
				"  73 4.67417 0.00432889 974.728 Compound None None",
				"  74 4.66445 0.00469177 485.713 Compound None None",
				"  75 4.65353 0.00403513 276.098 Compound None None",
				"  76 4.64380 0.00418054 533.040 Compound None None",
				"  77 4.63403 0.00460822 244.044 Compound None None",
				"  78 4.48950 0.0189591 10.7120 Impurity None None",
				"  79 4.41074 0.0575141 17.9468 Compound None None",
				"  80 3.92335 0.00649614 21.9803 Impurity None None",
				"  81 3.90452 0.00467581 16.5568 Impurity None None",
				"  82 3.89391 0.00481205 35.6927 Impurity None None",
				"  83 3.88381 0.00516250 17.1743 Impurity None None",
				"  84 3.86475 0.00349817 18.0572 Impurity None None",
				"  85 3.82483 0.0192174 52.1863 Compound None None",
				"  86 3.79243 0.0209120 61.0591 Compound None None",
				"  87 3.75186 0.00414734 165.633 Compound None None",
				"  88 3.74523 0.00518925 404.930 Compound None None",
				"  89 3.74131 0.00449497 80.5350 Compound None None",
				"  90 3.73952 0.00717010 280.725 Compound None None",
				"  91 3.73488 0.00510445 422.954 Compound None None",
				"  92 3.72834 0.00397548 214.241 Compound None None",
				"  93 3.72018 0.00407381 188.513 Compound None None",
				"  94 3.71376 0.00487729 453.006 Compound None None",
				"  95 3.70766 0.00912133 450.121 Compound None None",
				"  96 3.70325 0.00435647 348.361 Compound None None",
				"  97 3.69698 0.00463926 237.170 Compound None None",
				"  98 3.67684 0.00438521 211.087 Compound None None",
				"  99 3.67032 0.00467892 358.297 Compound None None",
				" 100 3.66580 0.00690449 358.951 Compound None None",
				" 101 3.65974 0.00534045 473.032 Compound None None",
				" 102 3.65307 0.00367142 162.653 Compound None None",
				" 103 3.64523 0.00405974 251.624 Compound None None",
				" 104 3.63896 0.00417340 450.506 Compound None None",
				" 105 3.63428 0.00635653 393.490 Compound None None",
				" 106 3.62830 0.00600900 530.104 Compound None None",
				" 107 3.62164 0.00397672 182.220 Compound None None",
				" 108 3.55813 0.0229055 25.6416 Compound None None",
				" 109 3.52445 0.0315348 43.0102 Compound None None",
				" 110 3.50543 0.00134870 11.7095 Solvent C13Satellite None",
				" 111 3.50128 0.00135406 26.8761 Solvent C13Satellite None",
				" 112 3.49717 0.00147834 15.3850 Solvent C13Satellite None",
				" 113 3.47294 0.00354243 12.8182 Compound C13Satellite None",
				" 114 3.45176 0.00520574 21.9071 Impurity None None",
				" 115 3.43950 0.00552352 14.9484 Compound None None",
				" 116 3.41881 0.0110822 70.9855 Compound None None",
				" 117 3.40685 0.00590698 80.4520 Compound None None",
				" 118 3.39894 0.00155709 13.7300 Impurity None None",
				" 119 3.39378 0.00483023 55.9908 Compound None None",
				" 120 3.38632 0.00637628 78.7220 Compound None None",
				" 121 3.37657 0.00343369 43.5794 Compound None None",
				" 122 3.36449 0.00439049 89.7776 Compound None None",
				" 123 3.35259 0.00188164 16.5905 Solvent None None",
				" 124 3.34871 0.00269689 40.2833 Solvent None None",
				" 125 3.33978 0.00414451 316.299 Compound None None",
				" 126 3.33735 0.00246328 2805.88 Solvent None None",
				" 127 3.33323 0.00172813 4097.20 Solvent None None",
				" 128 3.32911 0.00156207 5849.00 Solvent None None",
				" 129 3.32499 0.00176396 4053.26 Solvent None None",
				" 130 3.32100 0.00288130 2694.59 Solvent None None",
				" 131 3.31830 0.00224980 319.226 Compound None None",
				" 132 3.31459 0.00465374 983.855 Compound None None",
				" 133 3.30778 0.00387803 1236.28 Compound None None",
				" 134 3.29472 0.00395131 2450.33 Compound None None",
				" 135 3.26239 0.00332410 35.1860 Compound None None",
				" 136 3.25135 0.0107557 58.5024 Compound None None",
				" 137 3.23552 0.00620053 302.218 Compound None None",
				" 138 3.22800 0.00780298 429.271 Compound None None",
				" 139 3.20866 0.00750246 306.751 Compound None None",
				" 140 3.20218 0.00776321 1011.16 Compound None None",
				" 141 3.19526 0.00678900 597.391 Compound None None",
				" 142 3.17645 0.00704782 570.375 Compound None None",
				" 143 3.16976 0.00823578 1039.92 Compound None None",
				" 144 3.16290 0.00729689 283.502 Compound None None",
				" 145 3.15187 0.00162596 26.4588 Solvent C13Satellite None",
				" 146 3.14394 0.00607773 390.974 Compound None None",
				" 147 3.13656 0.00732160 339.217 Compound None None",
				" 148 3.11459 0.00458433 30.2574 Compound C13Satellite None",
				" 149 3.09430 0.00455619 28.6840 Impurity None None",
				" 150 3.06961 0.00464630 2259.65 Compound None None",
				" 151 3.05659 0.00436293 1220.28 Compound None None",
				" 152 3.04942 0.00450289 860.842 Compound None None",
				" 153 3.04601 0.00517156 889.610 Compound None None",
				" 154 3.04140 0.00435556 1071.25 Compound None None",
				" 155 3.02711 0.00540794 1528.43 Compound None None",
				" 156 2.90732 0.00390636 9.17582 Impurity None None",
				" 157 2.88438 0.0133507 8.01213 Impurity None None",
				" 158 2.46857 0.00404766 86.8039 Compound C13Satellite None",
				" 159 2.44396 0.00535104 461.769 Compound None None",
				" 160 2.42716 0.00674669 140.261 Compound None None",
				" 161 2.39890 0.00397270 79.2490 Impurity None None",
				" 162 2.39151 0.00524242 333.583 Compound None None",
				" 163 2.38484 0.00586064 352.162 Compound None None",
				" 164 2.38200 0.00533789 316.905 Compound None None",
				" 165 2.37532 0.00590152 377.146 Compound None None",
				" 166 2.36784 0.00439049 148.387 Compound None None",
				" 167 2.36396 0.00324760 119.622 Impurity None None",
				" 168 2.35688 0.00537761 429.599 Compound None None",
				" 169 2.35019 0.00634163 382.528 Compound None None",
				" 170 2.34735 0.00584395 374.986 Compound None None",
				" 171 2.34071 0.00619644 459.376 Compound None None",
				" 172 2.33342 0.00465079 107.385 Artifact None None",
				" 173 2.31126 0.00357254 15368.9 Compound None None",
				" 174 2.27313 0.00354955 11.5518 Artifact None None",
				" 175 2.25923 0.00768526 40.3741 Artifact None None",
				" 176 2.21834 0.0623050 52.2963 Compound None None",
				" 177 2.20138 0.00640603 290.839 Compound None None",
				" 178 2.17004 0.00207114 51.8293 Impurity None None",
				" 179 2.15051 0.00439759 87.6661 Compound C13Satellite None",
				" 180 2.10138 0.00378241 85.0783 Compound None None",
				" 181 2.09333 0.00506950 619.252 Compound None None",
				" 182 2.08734 0.00451088 280.267 Compound None None",
				" 183 2.08297 0.00628972 623.876 Compound None None",
				" 184 2.07735 0.00363659 250.687 Compound None None",
				" 185 2.07019 0.00411332 88.1499 Compound None None",
				" 186 2.06672 0.00370208 93.3928 Compound None None",
				" 187 2.06317 0.00351240 217.611 Compound None None",
				" 188 2.05932 0.00465374 908.171 Compound None None",
				" 189 2.05271 0.00447984 640.805 Compound None None",
				" 190 2.04901 0.00611307 830.345 Compound None None",
				" 191 2.04281 0.00437804 309.593 Compound None None",
				" 192 2.03601 0.00389635 90.7798 Compound None None",
				" 193 2.02909 0.00428460 479.723 Compound None None",
				" 194 2.02482 0.00370068 275.427 Compound None None",
				" 195 2.01855 0.00459158 492.231 Compound None None",
				" 196 2.01433 0.00356953 204.475 Compound None None",
				" 197 2.00789 0.00143558 40.7404 Impurity None None",
				" 198 1.99484 0.00332410 271.846 Compound None None",
				" 199 1.98419 0.00358476 293.958 Compound None None",
				" 200 1.95653 0.00640994 41.9661 Impurity None None",
				" 201 1.94596 0.00648962 37.8651 Impurity None None",
				" 202 1.93556 0.00807268 23.8856 Impurity None None",
				" 203 1.91231 0.00213231 112.754 Compound C13Satellite None",
				" 204 1.89955 0.00415786 7.52803 Artifact None None",
				" 205 1.88980 0.00542537 9.34402 Artifact None None",
				" 206 1.85680 0.00552032 9.28622 Artifact None None",
				" 207 1.82318 0.00269689 39.6631 Impurity None None",
				" 208 1.81469 0.00193846 14.8135 Artifact None None",
				" 209 1.79849 0.00454704 21.7330 Artifact None None",
				" 210 1.77868 0.00192635 20.8821 Artifact None None",
				" 211 1.76040 0.00148053 57.8524 Artifact None None",
				" 212 1.75324 0.00206967 22470.3 Compound None None",
				" 213 1.74474 0.00401056 596.282 Compound None None",
				" 214 1.73859 0.00360314 316.728 Compound None None",
				" 215 1.73196 0.00157660 18.2221 Artifact None None",
				" 216 1.72815 0.00363527 336.797 Compound None None",
				" 217 1.71498 0.00594110 15.9120 Artifact None None",
				" 218 1.70777 0.00339875 232.973 Compound None None",
				" 219 1.70495 0.00412589 564.208 Compound None None",
				" 220 1.69710 0.00347601 358.340 Compound None None",
				" 221 1.69418 0.00397570 512.130 Compound None None",
				" 222 1.67383 0.00397704 491.345 Compound None None",
				" 223 1.67086 0.00355724 303.357 Compound None None",
				" 224 1.66304 0.00449383 569.335 Compound None None",
				" 225 1.66009 0.00339840 176.440 Compound None None",
				" 226 1.63972 0.00332410 287.041 Compound None None",
				" 227 1.62937 0.00360399 237.971 Compound None None",
				" 228 1.59055 0.00232025 115.041 Compound C13Satellite None",
				" 229 1.56451 0.0156418 7.75517 Artifact None None",
				" 230 1.43179 0.00448906 35.4368 Impurity None None",
				" 231 1.30980 0.00525584 67.2183 Impurity None None",
				" 232 1.25804 0.00141604 12.9659 Impurity None None",
				" 233 0.920557 0.00316931 8.34523 Impurity None None"
				);
		// 203 query lines, one per kept peak, in order and with ids 1 to 203. Each pair repeats a
		// single value, as in the other STANSIM queries except 33.1.fid.
		spec.str_query = String.join("\n",
				"203 MODE: STANSIM",
				"1  Px: 7.5832 7.5832 Wx: 0.00739575 0.00739575 I: 7.69664 7.69664",
				"2  Px: 7.56092 7.56092 Wx: 0.0079498 0.0079498 I: 13.2124 13.2124",
				"3  Px: 7.53963 7.53963 Wx: 0.0060653 0.0060653 I: 52.0199 52.0199",
				"4  Px: 7.53648 7.53648 Wx: 0.00147834 0.00147834 I: 19.9183 19.9183",
				"5  Px: 7.52162 7.52162 Wx: 0.00313607 0.00313607 I: 14.6139 14.6139",
				"6  Px: 7.49663 7.49663 Wx: 0.0160027 0.0160027 I: 10.8831 10.8831",
				"7  Px: 7.47959 7.47959 Wx: 0.00514297 0.00514297 I: 13.9904 13.9904",
				"8  Px: 7.45599 7.45599 Wx: 0.00421762 0.00421762 I: 502.774 502.774",
				"9  Px: 7.45084 7.45084 Wx: 0.00466621 0.00466621 I: 702.219 702.219",
				"10  Px: 7.43901 7.43901 Wx: 0.00121744 0.00121744 I: 376.048 376.048",
				"11  Px: 7.43736 7.43736 Wx: 0.00267671 0.00267671 I: 1001.44 1001.44",
				"12  Px: 7.43561 7.43561 Wx: 0.00335672 0.00335672 I: 615.967 615.967",
				"13  Px: 7.43203 7.43203 Wx: 0.00476062 0.00476062 I: 1731.13 1731.13",
				"14  Px: 7.42338 7.42338 Wx: 0.00238087 0.00238087 I: 991.069 991.069",
				"15  Px: 7.41964 7.41964 Wx: 0.00254011 0.00254011 I: 1113.9 1113.9",
				"16  Px: 7.41467 7.41467 Wx: 0.00438137 0.00438137 I: 86.126 86.126",
				"17  Px: 7.41063 7.41063 Wx: 0.00332977 0.00332977 I: 59.4433 59.4433",
				"18  Px: 7.40543 7.40543 Wx: 0.00243928 0.00243928 I: 1821.25 1821.25",
				"19  Px: 7.4016 7.4016 Wx: 0.00269689 0.00269689 I: 1818.98 1818.98",
				"20  Px: 7.38699 7.38699 Wx: 0.00208927 0.00208927 I: 949.267 949.267",
				"21  Px: 7.38248 7.38248 Wx: 0.00289972 0.00289972 I: 1257.74 1257.74",
				"22  Px: 7.38032 7.38032 Wx: 0.0027672 0.0027672 I: 603.572 603.572",
				"23  Px: 7.37625 7.37625 Wx: 0.00296802 0.00296802 I: 411.073 411.073",
				"24  Px: 7.37496 7.37496 Wx: 0.00345088 0.00345088 I: 564.367 564.367",
				"25  Px: 7.36624 7.36624 Wx: 0.00211333 0.00211333 I: 629.016 629.016",
				"26  Px: 7.36286 7.36286 Wx: 0.00244347 0.00244347 I: 2201.78 2201.78",
				"27  Px: 7.35841 7.35841 Wx: 0.00626194 0.00626194 I: 1150.43 1150.43",
				"28  Px: 7.35624 7.35624 Wx: 0.00372573 0.00372573 I: 319.324 319.324",
				"29  Px: 7.35197 7.35197 Wx: 0.00225189 0.00225189 I: 111.56 111.56",
				"30  Px: 7.34767 7.34767 Wx: 0.00200031 0.00200031 I: 1288.89 1288.89",
				"31  Px: 7.34485 7.34485 Wx: 0.00277055 0.00277055 I: 3290.86 3290.86",
				"32  Px: 7.3419 7.3419 Wx: 0.00280446 0.00280446 I: 1873.15 1873.15",
				"33  Px: 7.33826 7.33826 Wx: 0.00495697 0.00495697 I: 543.041 543.041",
				"34  Px: 7.33262 7.33262 Wx: 0.00240788 0.00240788 I: 886.362 886.362",
				"35  Px: 7.32722 7.32722 Wx: 0.00237586 0.00237586 I: 3302.74 3302.74",
				"36  Px: 7.32511 7.32511 Wx: 0.00262985 0.00262985 I: 1976.04 1976.04",
				"37  Px: 7.32254 7.32254 Wx: 0.00159552 0.00159552 I: 431.803 431.803",
				"38  Px: 7.31426 7.31426 Wx: 0.003642 0.003642 I: 156.199 156.199",
				"39  Px: 7.30484 7.30484 Wx: 0.00351405 0.00351405 I: 1630.49 1630.49",
				"40  Px: 7.30022 7.30022 Wx: 0.00429988 0.00429988 I: 4567.41 4567.41",
				"41  Px: 7.29099 7.29099 Wx: 0.000918883 0.000918883 I: 617.61 617.61",
				"42  Px: 7.28839 7.28839 Wx: 0.00864049 0.00864049 I: 1242.73 1242.73",
				"43  Px: 7.28306 7.28306 Wx: 0.00430102 0.00430102 I: 2002.05 2002.05",
				"44  Px: 7.2793 7.2793 Wx: 0.00361305 0.00361305 I: 605.003 605.003",
				"45  Px: 7.27616 7.27616 Wx: 0.001894 0.001894 I: 307.771 307.771",
				"46  Px: 7.27009 7.27009 Wx: 0.00356213 0.00356213 I: 1683.86 1683.86",
				"47  Px: 7.26334 7.26334 Wx: 0.00262421 0.00262421 I: 358.541 358.541",
				"48  Px: 7.25673 7.25673 Wx: 0.00275422 0.00275422 I: 303.69 303.69",
				"49  Px: 7.2526 7.2526 Wx: 0.00250885 0.00250885 I: 545.208 545.208",
				"50  Px: 7.2488 7.2488 Wx: 0.0026839 0.0026839 I: 269.937 269.937",
				"51  Px: 7.23976 7.23976 Wx: 0.00331463 0.00331463 I: 1372.4 1372.4",
				"52  Px: 7.23571 7.23571 Wx: 0.0048421 0.0048421 I: 1389.82 1389.82",
				"53  Px: 7.22069 7.22069 Wx: 0.00326052 0.00326052 I: 1351.31 1351.31",
				"54  Px: 7.21664 7.21664 Wx: 0.00338176 0.00338176 I: 1116.14 1116.14",
				"55  Px: 7.15781 7.15781 Wx: 0.00266381 0.00266381 I: 20.2548 20.2548",
				"56  Px: 7.13963 7.13963 Wx: 0.00481632 0.00481632 I: 16.316 16.316",
				"57  Px: 7.10598 7.10598 Wx: 0.0111261 0.0111261 I: 21.6278 21.6278",
				"58  Px: 7.08883 7.08883 Wx: 0.0109825 0.0109825 I: 27.6043 27.6043",
				"59  Px: 7.01965 7.01965 Wx: 0.00345653 0.00345653 I: 7.23334 7.23334",
				"60  Px: 6.29927 6.29927 Wx: 0.00418431 0.00418431 I: 17.7278 17.7278",
				"61  Px: 5.55386 5.55386 Wx: 0.0215508 0.0215508 I: 11.0622 11.0622",
				"62  Px: 5.50807 5.50807 Wx: 0.00145572 0.00145572 I: 133.499 133.499",
				"63  Px: 4.71435 4.71435 Wx: 0.00444837 0.00444837 I: 217.1 217.1",
				"64  Px: 4.70459 4.70459 Wx: 0.00418306 0.00418306 I: 478.236 478.236",
				"65  Px: 4.69487 4.69487 Wx: 0.00411295 0.00411295 I: 253.817 253.817",
				"66  Px: 4.68398 4.68398 Wx: 0.00436209 0.00436209 I: 470.917 470.917",
				"67  Px: 4.67417 4.67417 Wx: 0.00432889 0.00432889 I: 974.728 974.728",
				"68  Px: 4.66445 4.66445 Wx: 0.00469177 0.00469177 I: 485.713 485.713",
				"69  Px: 4.65353 4.65353 Wx: 0.00403513 0.00403513 I: 276.098 276.098",
				"70  Px: 4.6438 4.6438 Wx: 0.00418054 0.00418054 I: 533.04 533.04",
				"71  Px: 4.63403 4.63403 Wx: 0.00460822 0.00460822 I: 244.044 244.044",
				"72  Px: 4.4895 4.4895 Wx: 0.0189591 0.0189591 I: 10.712 10.712",
				"73  Px: 4.41074 4.41074 Wx: 0.0575141 0.0575141 I: 17.9468 17.9468",
				"74  Px: 3.92335 3.92335 Wx: 0.00649614 0.00649614 I: 21.9803 21.9803",
				"75  Px: 3.90452 3.90452 Wx: 0.00467581 0.00467581 I: 16.5568 16.5568",
				"76  Px: 3.89391 3.89391 Wx: 0.00481205 0.00481205 I: 35.6927 35.6927",
				"77  Px: 3.88381 3.88381 Wx: 0.0051625 0.0051625 I: 17.1743 17.1743",
				"78  Px: 3.86475 3.86475 Wx: 0.00349817 0.00349817 I: 18.0572 18.0572",
				"79  Px: 3.82483 3.82483 Wx: 0.0192174 0.0192174 I: 52.1863 52.1863",
				"80  Px: 3.79243 3.79243 Wx: 0.020912 0.020912 I: 61.0591 61.0591",
				"81  Px: 3.75186 3.75186 Wx: 0.00414734 0.00414734 I: 165.633 165.633",
				"82  Px: 3.74523 3.74523 Wx: 0.00518925 0.00518925 I: 404.93 404.93",
				"83  Px: 3.74131 3.74131 Wx: 0.00449497 0.00449497 I: 80.535 80.535",
				"84  Px: 3.73952 3.73952 Wx: 0.0071701 0.0071701 I: 280.725 280.725",
				"85  Px: 3.73488 3.73488 Wx: 0.00510445 0.00510445 I: 422.954 422.954",
				"86  Px: 3.72834 3.72834 Wx: 0.00397548 0.00397548 I: 214.241 214.241",
				"87  Px: 3.72018 3.72018 Wx: 0.00407381 0.00407381 I: 188.513 188.513",
				"88  Px: 3.71376 3.71376 Wx: 0.00487729 0.00487729 I: 453.006 453.006",
				"89  Px: 3.70766 3.70766 Wx: 0.00912133 0.00912133 I: 450.121 450.121",
				"90  Px: 3.70325 3.70325 Wx: 0.00435647 0.00435647 I: 348.361 348.361",
				"91  Px: 3.69698 3.69698 Wx: 0.00463926 0.00463926 I: 237.17 237.17",
				"92  Px: 3.67684 3.67684 Wx: 0.00438521 0.00438521 I: 211.087 211.087",
				"93  Px: 3.67032 3.67032 Wx: 0.00467892 0.00467892 I: 358.297 358.297",
				"94  Px: 3.6658 3.6658 Wx: 0.00690449 0.00690449 I: 358.951 358.951",
				"95  Px: 3.65974 3.65974 Wx: 0.00534045 0.00534045 I: 473.032 473.032",
				"96  Px: 3.65307 3.65307 Wx: 0.00367142 0.00367142 I: 162.653 162.653",
				"97  Px: 3.64523 3.64523 Wx: 0.00405974 0.00405974 I: 251.624 251.624",
				"98  Px: 3.63896 3.63896 Wx: 0.0041734 0.0041734 I: 450.506 450.506",
				"99  Px: 3.63428 3.63428 Wx: 0.00635653 0.00635653 I: 393.49 393.49",
				"100  Px: 3.6283 3.6283 Wx: 0.006009 0.006009 I: 530.104 530.104",
				"101  Px: 3.62164 3.62164 Wx: 0.00397672 0.00397672 I: 182.22 182.22",
				"102  Px: 3.55813 3.55813 Wx: 0.0229055 0.0229055 I: 25.6416 25.6416",
				"103  Px: 3.52445 3.52445 Wx: 0.0315348 0.0315348 I: 43.0102 43.0102",
				"104  Px: 3.47294 3.47294 Wx: 0.00354243 0.00354243 I: 12.8182 12.8182",
				"105  Px: 3.45176 3.45176 Wx: 0.00520574 0.00520574 I: 21.9071 21.9071",
				"106  Px: 3.4395 3.4395 Wx: 0.00552352 0.00552352 I: 14.9484 14.9484",
				"107  Px: 3.41881 3.41881 Wx: 0.0110822 0.0110822 I: 70.9855 70.9855",
				"108  Px: 3.40685 3.40685 Wx: 0.00590698 0.00590698 I: 80.452 80.452",
				"109  Px: 3.39894 3.39894 Wx: 0.00155709 0.00155709 I: 13.73 13.73",
				"110  Px: 3.39378 3.39378 Wx: 0.00483023 0.00483023 I: 55.9908 55.9908",
				"111  Px: 3.38632 3.38632 Wx: 0.00637628 0.00637628 I: 78.722 78.722",
				"112  Px: 3.37657 3.37657 Wx: 0.00343369 0.00343369 I: 43.5794 43.5794",
				"113  Px: 3.36449 3.36449 Wx: 0.00439049 0.00439049 I: 89.7776 89.7776",
				"114  Px: 3.33978 3.33978 Wx: 0.00414451 0.00414451 I: 316.299 316.299",
				"115  Px: 3.3183 3.3183 Wx: 0.0022498 0.0022498 I: 319.226 319.226",
				"116  Px: 3.31459 3.31459 Wx: 0.00465374 0.00465374 I: 983.855 983.855",
				"117  Px: 3.30778 3.30778 Wx: 0.00387803 0.00387803 I: 1236.28 1236.28",
				"118  Px: 3.29472 3.29472 Wx: 0.00395131 0.00395131 I: 2450.33 2450.33",
				"119  Px: 3.26239 3.26239 Wx: 0.0033241 0.0033241 I: 35.186 35.186",
				"120  Px: 3.25135 3.25135 Wx: 0.0107557 0.0107557 I: 58.5024 58.5024",
				"121  Px: 3.23552 3.23552 Wx: 0.00620053 0.00620053 I: 302.218 302.218",
				"122  Px: 3.228 3.228 Wx: 0.00780298 0.00780298 I: 429.271 429.271",
				"123  Px: 3.20866 3.20866 Wx: 0.00750246 0.00750246 I: 306.751 306.751",
				"124  Px: 3.20218 3.20218 Wx: 0.00776321 0.00776321 I: 1011.16 1011.16",
				"125  Px: 3.19526 3.19526 Wx: 0.006789 0.006789 I: 597.391 597.391",
				"126  Px: 3.17645 3.17645 Wx: 0.00704782 0.00704782 I: 570.375 570.375",
				"127  Px: 3.16976 3.16976 Wx: 0.00823578 0.00823578 I: 1039.92 1039.92",
				"128  Px: 3.1629 3.1629 Wx: 0.00729689 0.00729689 I: 283.502 283.502",
				"129  Px: 3.14394 3.14394 Wx: 0.00607773 0.00607773 I: 390.974 390.974",
				"130  Px: 3.13656 3.13656 Wx: 0.0073216 0.0073216 I: 339.217 339.217",
				"131  Px: 3.11459 3.11459 Wx: 0.00458433 0.00458433 I: 30.2574 30.2574",
				"132  Px: 3.0943 3.0943 Wx: 0.00455619 0.00455619 I: 28.684 28.684",
				"133  Px: 3.06961 3.06961 Wx: 0.0046463 0.0046463 I: 2259.65 2259.65",
				"134  Px: 3.05659 3.05659 Wx: 0.00436293 0.00436293 I: 1220.28 1220.28",
				"135  Px: 3.04942 3.04942 Wx: 0.00450289 0.00450289 I: 860.842 860.842",
				"136  Px: 3.04601 3.04601 Wx: 0.00517156 0.00517156 I: 889.61 889.61",
				"137  Px: 3.0414 3.0414 Wx: 0.00435556 0.00435556 I: 1071.25 1071.25",
				"138  Px: 3.02711 3.02711 Wx: 0.00540794 0.00540794 I: 1528.43 1528.43",
				"139  Px: 2.90732 2.90732 Wx: 0.00390636 0.00390636 I: 9.17582 9.17582",
				"140  Px: 2.88438 2.88438 Wx: 0.0133507 0.0133507 I: 8.01213 8.01213",
				"141  Px: 2.46857 2.46857 Wx: 0.00404766 0.00404766 I: 86.8039 86.8039",
				"142  Px: 2.44396 2.44396 Wx: 0.00535104 0.00535104 I: 461.769 461.769",
				"143  Px: 2.42716 2.42716 Wx: 0.00674669 0.00674669 I: 140.261 140.261",
				"144  Px: 2.3989 2.3989 Wx: 0.0039727 0.0039727 I: 79.249 79.249",
				"145  Px: 2.39151 2.39151 Wx: 0.00524242 0.00524242 I: 333.583 333.583",
				"146  Px: 2.38484 2.38484 Wx: 0.00586064 0.00586064 I: 352.162 352.162",
				"147  Px: 2.382 2.382 Wx: 0.00533789 0.00533789 I: 316.905 316.905",
				"148  Px: 2.37532 2.37532 Wx: 0.00590152 0.00590152 I: 377.146 377.146",
				"149  Px: 2.36784 2.36784 Wx: 0.00439049 0.00439049 I: 148.387 148.387",
				"150  Px: 2.36396 2.36396 Wx: 0.0032476 0.0032476 I: 119.622 119.622",
				"151  Px: 2.35688 2.35688 Wx: 0.00537761 0.00537761 I: 429.599 429.599",
				"152  Px: 2.35019 2.35019 Wx: 0.00634163 0.00634163 I: 382.528 382.528",
				"153  Px: 2.34735 2.34735 Wx: 0.00584395 0.00584395 I: 374.986 374.986",
				"154  Px: 2.34071 2.34071 Wx: 0.00619644 0.00619644 I: 459.376 459.376",
				"155  Px: 2.31126 2.31126 Wx: 0.00357254 0.00357254 I: 15368.9 15368.9",
				"156  Px: 2.21834 2.21834 Wx: 0.062305 0.062305 I: 52.2963 52.2963",
				"157  Px: 2.20138 2.20138 Wx: 0.00640603 0.00640603 I: 290.839 290.839",
				"158  Px: 2.17004 2.17004 Wx: 0.00207114 0.00207114 I: 51.8293 51.8293",
				"159  Px: 2.15051 2.15051 Wx: 0.00439759 0.00439759 I: 87.6661 87.6661",
				"160  Px: 2.10138 2.10138 Wx: 0.00378241 0.00378241 I: 85.0783 85.0783",
				"161  Px: 2.09333 2.09333 Wx: 0.0050695 0.0050695 I: 619.252 619.252",
				"162  Px: 2.08734 2.08734 Wx: 0.00451088 0.00451088 I: 280.267 280.267",
				"163  Px: 2.08297 2.08297 Wx: 0.00628972 0.00628972 I: 623.876 623.876",
				"164  Px: 2.07735 2.07735 Wx: 0.00363659 0.00363659 I: 250.687 250.687",
				"165  Px: 2.07019 2.07019 Wx: 0.00411332 0.00411332 I: 88.1499 88.1499",
				"166  Px: 2.06672 2.06672 Wx: 0.00370208 0.00370208 I: 93.3928 93.3928",
				"167  Px: 2.06317 2.06317 Wx: 0.0035124 0.0035124 I: 217.611 217.611",
				"168  Px: 2.05932 2.05932 Wx: 0.00465374 0.00465374 I: 908.171 908.171",
				"169  Px: 2.05271 2.05271 Wx: 0.00447984 0.00447984 I: 640.805 640.805",
				"170  Px: 2.04901 2.04901 Wx: 0.00611307 0.00611307 I: 830.345 830.345",
				"171  Px: 2.04281 2.04281 Wx: 0.00437804 0.00437804 I: 309.593 309.593",
				"172  Px: 2.03601 2.03601 Wx: 0.00389635 0.00389635 I: 90.7798 90.7798",
				"173  Px: 2.02909 2.02909 Wx: 0.0042846 0.0042846 I: 479.723 479.723",
				"174  Px: 2.02482 2.02482 Wx: 0.00370068 0.00370068 I: 275.427 275.427",
				"175  Px: 2.01855 2.01855 Wx: 0.00459158 0.00459158 I: 492.231 492.231",
				"176  Px: 2.01433 2.01433 Wx: 0.00356953 0.00356953 I: 204.475 204.475",
				"177  Px: 2.00789 2.00789 Wx: 0.00143558 0.00143558 I: 40.7404 40.7404",
				"178  Px: 1.99484 1.99484 Wx: 0.0033241 0.0033241 I: 271.846 271.846",
				"179  Px: 1.98419 1.98419 Wx: 0.00358476 0.00358476 I: 293.958 293.958",
				"180  Px: 1.95653 1.95653 Wx: 0.00640994 0.00640994 I: 41.9661 41.9661",
				"181  Px: 1.94596 1.94596 Wx: 0.00648962 0.00648962 I: 37.8651 37.8651",
				"182  Px: 1.93556 1.93556 Wx: 0.00807268 0.00807268 I: 23.8856 23.8856",
				"183  Px: 1.91231 1.91231 Wx: 0.00213231 0.00213231 I: 112.754 112.754",
				"184  Px: 1.82318 1.82318 Wx: 0.00269689 0.00269689 I: 39.6631 39.6631",
				"185  Px: 1.75324 1.75324 Wx: 0.00206967 0.00206967 I: 22470.3 22470.3",
				"186  Px: 1.74474 1.74474 Wx: 0.00401056 0.00401056 I: 596.282 596.282",
				"187  Px: 1.73859 1.73859 Wx: 0.00360314 0.00360314 I: 316.728 316.728",
				"188  Px: 1.72815 1.72815 Wx: 0.00363527 0.00363527 I: 336.797 336.797",
				"189  Px: 1.70777 1.70777 Wx: 0.00339875 0.00339875 I: 232.973 232.973",
				"190  Px: 1.70495 1.70495 Wx: 0.00412589 0.00412589 I: 564.208 564.208",
				"191  Px: 1.6971 1.6971 Wx: 0.00347601 0.00347601 I: 358.34 358.34",
				"192  Px: 1.69418 1.69418 Wx: 0.0039757 0.0039757 I: 512.13 512.13",
				"193  Px: 1.67383 1.67383 Wx: 0.00397704 0.00397704 I: 491.345 491.345",
				"194  Px: 1.67086 1.67086 Wx: 0.00355724 0.00355724 I: 303.357 303.357",
				"195  Px: 1.66304 1.66304 Wx: 0.00449383 0.00449383 I: 569.335 569.335",
				"196  Px: 1.66009 1.66009 Wx: 0.0033984 0.0033984 I: 176.44 176.44",
				"197  Px: 1.63972 1.63972 Wx: 0.0033241 0.0033241 I: 287.041 287.041",
				"198  Px: 1.62937 1.62937 Wx: 0.00360399 0.00360399 I: 237.971 237.971",
				"199  Px: 1.59055 1.59055 Wx: 0.00232025 0.00232025 I: 115.041 115.041",
				"200  Px: 1.43179 1.43179 Wx: 0.00448906 0.00448906 I: 35.4368 35.4368",
				"201  Px: 1.3098 1.3098 Wx: 0.00525584 0.00525584 I: 67.2183 67.2183",
				"202  Px: 1.25804 1.25804 Wx: 0.00141604 0.00141604 I: 12.9659 12.9659",
				"203  Px: 0.920557 0.920557 Wx: 0.00316931 0.00316931 I: 8.34523 8.34523"
		);
		return spec;
	}

	/**
	 * The last two static fixtures; all six exist before any test method runs, because class
	 * initialization completes before the first test instance is created.
	 */
	static final TestSpectrum SIMILARITY_33_1 = createSpectrum_SIMILARITY_33_1_fid();
	static final TestSpectrum SIMILARITY_33_2 = createSpectrum_SIMILARITY_33_2_fid();



	/**
	 * Runs the structural checks on one fixture and then the two deeper helpers. The first failing
	 * assertion throws, which skips every later check and the final print. The count checks come
	 * before parsing, so a mistyped array is reported without LibReader or PeaksQuery being
	 * involved.
	 */
	static void testSpectrum(TestSpectrum spec) {
		// Checked before isEmpty, so a missing name fails with this message instead of a
		// NullPointerException on the next line.
		Assertions.assertNotNull(spec.name, "Spectrum must have a name");
		Assertions.assertFalse(spec.name.isEmpty(), "Spectrum name must not be empty");
		// Zero is accepted; testEmptySpectrum relies on a fixture with no points.
		Assertions.assertTrue((spec.num_points >= 0), String.format("%s: num_points must be >= 0", spec.name));
		Assertions.assertEquals(spec.mnova_x.length, spec.num_points,
				String.format("%s: num_points = %d but mnova_x.length = %d", spec.name, spec.num_points, spec.mnova_x.length));
		Assertions.assertEquals(spec.mnova_y.length, spec.num_points,
				String.format("%s: num_points = %d but mnova_y.length = %d", spec.name, spec.num_points, spec.mnova_y.length));
		// The raw peak count may exceed num_points because filtering drops lines; the MeOD
		// fixture, for example, has 147 raw peaks against 105 points.
		Peak1a[] peaks = spec.getPeaks();
		Assertions.assertTrue(peaks.length >= spec.num_points,
				String.format("%s: num_points = %d but peaks.length = %d", spec.name, spec.num_points, peaks.length));
		
		// getQuery must yield an object even for a query with no peak lines, as in
		// testEmptySpectrum, whose query text is just 0.
		PeaksQuery query = spec.getQuery();
		Assertions.assertNotNull(query, String.format(
				"Spectrum %s must have a query",
				spec.name));

		QueryPeak[] qpeaks = query.getQPeaks();
		Assertions.assertNotNull(qpeaks,
				String.format("Spectrum %s must have query peaks",
				spec.name));
		// Unlike the peak text, the query must already hold exactly num_points entries before any
		// filtering. testFiltering later requires filtering to keep all of them.
		Assertions.assertEquals(qpeaks.length, spec.num_points,
				String.format("%s: num_points = %d but qpeaks.length = %d", spec.name, spec.num_points, qpeaks.length));
		// Both helpers parse the texts again, so their order only changes which failure is
		// reported first.
		testQueryPeaksToPeaks(spec);
		testFiltering(spec);
		// Reached only when every assertion above has passed for this fixture.
		System.out.println("Spectrum " + spec.name + " is ok.");
	}

	/**
	 * Checks that the query text and the peak text describe the same points. Both are reduced to
	 * Peak1a arrays and filtered, each must end with num_points entries, and the two must agree
	 * position by position within 1e-7.
	 */
	static void testQueryPeaksToPeaks(TestSpectrum spec) {
		Peak1a[] ref_peaks = spec.getPeaks();
		// filter_peaks is called with Peak1a[] here and with QueryPeak[] in testFiltering, and
		// each call returns an array of the argument's element type.
		Peak1a[] ref_peaks_filtered = StanSimPeakSearch.filter_peaks(ref_peaks);
		Assertions.assertEquals(ref_peaks_filtered.length, spec.num_points,
				String.format("%s: num_points = %d but ref_peaks_filtered.length = %d", spec.name, spec.num_points, ref_peaks_filtered.length));

		// Here the query peaks are converted first and then filtered, so filtering sees them as
		// Peak1a. testFiltering filters the QueryPeak form directly, and both paths must end with
		// num_points entries.
		Peak1a[] query_peaks = StanSimPeakSearch.query_peaks_to_peaks(spec.getQueryPeaks());
		Peak1a[] query_peaks_filtered = StanSimPeakSearch.filter_peaks(query_peaks);
		Assertions.assertEquals(query_peaks_filtered.length, spec.num_points,
				String.format("%s: num_points = %d but query_peaks_filtered.length.length = %d", spec.name, spec.num_points, query_peaks_filtered.length));

		final double DELTA = 1e-07; // Maximum delta between two floating-point numbers for which both numbers are considered to be equal
		// Index i pairs the i-th filtered reference peak with the i-th converted query peak, so
		// both arrays must come out of filtering in the same order. For 33.1.fid the first pair
		// must agree at 173.336 even though the query gives only the bounds 173.326 and 173.346.
		for(int i = 0; i < spec.num_points; i++){
			Assertions.assertEquals(ref_peaks_filtered[i].getPosX(), query_peaks_filtered[i].getPosX(), DELTA,
					String.format("%s[%d]: ref pos = %f but query pos = %f", spec.name, i, ref_peaks_filtered[i].getPosX(), query_peaks_filtered[i].getPosX()));
		}
	}

	/**
	 * Checks filtering on its own. filter_peaks may only shrink an array, must reduce the peak
	 * text to exactly num_points entries at the mnova_x positions, and must keep every query peak.
	 */
	static void testFiltering(TestSpectrum spec) {
		Peak1a[] peaks = spec.getPeaks();
		Assertions.assertTrue(peaks.length >= spec.num_points,
				String.format("%s: num_points = %d but peaks.length = %d", spec.name, spec.num_points, peaks.length));

		// Read in QueryPeak form, without conversion, so that filter_peaks is also exercised on
		// its QueryPeak overload or type parameter.
		QueryPeak[] query_peaks = spec.getQueryPeaks();
		Assertions.assertTrue(query_peaks.length >= spec.num_points,
				String.format("%s: num_points = %d but query_peaks.length = %d", spec.name, spec.num_points, query_peaks.length));

		Peak1a[] peaks_filtered = StanSimPeakSearch.filter_peaks(peaks);
		// Filtering may drop entries but never add them.
		Assertions.assertTrue(peaks_filtered.length <= peaks.length, String.format("%s: peaks_filtered must not be more than peaks", spec.name));
		Assertions.assertEquals(peaks_filtered.length, spec.num_points,
				String.format("%s: num_points = %d but peaks_filtered.length = %d", spec.name, spec.num_points, peaks_filtered.length));

		// Check the filtered peak positions against mnova_x
		// This assumes that mnova_x[] contains peak positions in *filtered* spectrum
		// (=> filtered peaks positions must be same as mnova_x from the original (unfiltered) spectrum)
		for(int i = 0; i < spec.num_points; i++){
			double x = spec.mnova_x[i];
			double y = spec.mnova_y[i];
			Peak1a peak = peaks_filtered[i];

			// This assertEquals has no tolerance, so the filtered position must be the very double
			// that the mnova_x literal produces. This holds for 7.591 against 7.59100 because both
			// strings parse to one value.
			Assertions.assertEquals(x, peak.getPosX(), String.format("%s[%d]: peak pos = %f but mnova_x = %f", spec.name, i, peak.getPosX(), x));
		}

		// Before filtering, the query count already equals num_points, so this check passes only
		// if filter_peaks drops no query peak at all.
		QueryPeak[] query_peaks_filtered = StanSimPeakSearch.filter_peaks(query_peaks);
		Assertions.assertTrue(query_peaks_filtered.length <= query_peaks.length, String.format("%s: query_peaks_filtered must not be more than query_peaks", spec.name));
		Assertions.assertEquals(query_peaks_filtered.length, spec.num_points,
				String.format("%s: num_points = %d but query_peaks_filtered.length = %d", spec.name, spec.num_points, query_peaks_filtered.length));

		// The parenthesised numbers print the filtered lengths. For the MeOD fixture the line
		// would read 105 points, 147 peaks (105 not filtered) and 105 query peaks (105 not
		// filtered).
		System.out.println(String.format("%s: num_points = %d, %d peaks (%d not filtered), %d query peaks (%d not filtered)", spec.name, spec.num_points, peaks.length, peaks_filtered.length, query_peaks.length, query_peaks_filtered.length));
	}

	/**
	 * Each fixture has its own test, so a failure report names the spectrum that broke.
	 */
	@Test
	void testSpectrum_Spectrum1() {
		testSpectrum(Spectrum1);
	}

	@Test
	void testSpectrum_Spectrum2() {
		testSpectrum(Spectrum2);
	}

	@Test
	void testSpectrum_SIMILARITY_2C_C_NBOMe_MeOD_1() {
		testSpectrum(SIMILARITY_2C_C_NBOMe_MeOD_1);
	}

	@Test
	void testSpectrum_SIMILARITY_2C_I_NBOMe_CDCl3_2() {
		testSpectrum(SIMILARITY_2C_I_NBOMe_CDCl3_2);
	}

	@Test
	void testSpectrum_SIMILARITY_33_1() {
		testSpectrum(SIMILARITY_33_1);
	}

	@Test
	void testSpectrum_SIMILARITY_33_2() {
		testSpectrum(SIMILARITY_33_2);
	}

	/**
	 * Calls the six per-spectrum tests in sequence inside one JUnit test; the first failure ends
	 * it, so later spectra go unchecked in that call. Each spectrum still runs as its own test as
	 * well.
	 */
	@Test
	void testAllSpectra() {
		testSpectrum_Spectrum1();
		testSpectrum_Spectrum2();
		testSpectrum_SIMILARITY_2C_C_NBOMe_MeOD_1();
		testSpectrum_SIMILARITY_2C_I_NBOMe_CDCl3_2();
		testSpectrum_SIMILARITY_33_1();
		testSpectrum_SIMILARITY_33_2();
	}

	/**
	 * Gives StansMetricAB the mnova_x/mnova_y arrays of both spectra, i.e. the points expected
	 * after filtering, rather than the parsed peak text. lox, hix, xtol and ythr are passed
	 * through unchanged.
	 */
	static void testStansMetricAB(TestSpectrum A, TestSpectrum B, double lox, double hix, double xtol, double ythr, double expected) {

		double[] xA = A.mnova_x;
		double[] yA = A.mnova_y;
		double[] xB = B.mnova_x;
		double[] yB = B.mnova_y;

		// A tolerance of 1e-5 suits expectations given to five decimal places, such as 0.00783 and
		// 0.06567.
		final double DELTA = 1e-05;
		double distance = StanSimPeakSearch.StansMetricAB(xA, yA, xB, yB, lox, hix, xtol, ythr);
		// The message is built and printed before the assertion, so the computed distance appears
		// in the output even when the assertion then fails.
		String msg = String.format("%s <=> %s lox=%f hix=%f xtol=%f ythr=%f\n\tdistance: %f (expected: %f)", A.name, B.name, lox, hix, xtol, ythr, distance, expected);

		System.out.println(msg);
		Assertions.assertEquals(expected, distance, DELTA, msg);
	}

	/**
	 * Pins distances for fixed pairs, all with range -1.0 to 12.0, xtol 0.01 and ythr 0.01.
	 */
	@Test
	void testStansMetricAB() {
		
		double lox = -1.0;
		double hix = 12.0;
		double xtol = 0.01;
		double ythr = 0.01;
		
		// A spectrum compared with itself is expected at distance 0.0.
		testStansMetricAB(Spectrum1, Spectrum1, -1.0, 12.0, 0.01, 0.01, 0.0);
		testStansMetricAB(Spectrum2, Spectrum2, -1.0, 12.0, 0.01, 0.01, 0.0);
		
		// The disjoint trivial pair is expected at 1.0 in both argument orders, so the metric must
		// give the same result when A and B swap for this pair.
		testStansMetricAB(Spectrum1, Spectrum2, -1.0, 12.0, 0.01, 0.01, 1.0);
		testStansMetricAB(Spectrum2, Spectrum1, -1.0, 12.0, 0.01, 0.01, 1.0);
		
		// The real MeOD fixture against itself is also expected at 0.0, despite its 105 points and
		// uneven y values.
		testStansMetricAB(SIMILARITY_2C_C_NBOMe_MeOD_1, SIMILARITY_2C_C_NBOMe_MeOD_1 , -1.0, 12.0, 0.01, 0.01, 0.0);
		testStansMetricAB(SIMILARITY_2C_C_NBOMe_MeOD_1, SIMILARITY_2C_I_NBOMe_CDCl3_2, -1.0, 12.0, 0.01, 0.01, 0.00783);
		// Every 33.1.fid position is above 12.0, and the expected value is 1.0, the same as for
		// the disjoint trivial pair.
		testStansMetricAB(SIMILARITY_2C_C_NBOMe_MeOD_1, SIMILARITY_33_1               , -1.0, 12.0, 0.01, 0.01, 1.0);
		// The closest real pair here, with the CDCl3 fixture, is expected at 0.00783, and the pair
		// with 33.2.fid at 0.06567.
		testStansMetricAB(SIMILARITY_2C_C_NBOMe_MeOD_1, SIMILARITY_33_2               , -1.0, 12.0, 0.01, 0.01, 0.06567);
	}

	/**
	 * Pins the probability mapping at four inputs. The limits xl 0.025 < xc 0.150 <= xu 0.200
	 * satisfy the conditions stated beside them.
	 */
	@Test
	void testStansMetricProbability() {
		final double xu = 0.200; // Maximum x to consider a peak a null (negligible) peak. Do not use negative values for this parameter!
		final double xc = 0.150; // Cut peak. Must be greater than xl and less or equal to xu
		final double xl = 0.025; // Lowest cut peak. Must be less than xc
		final double DELTA = 0.000001; // Maximum delta between two floating-point numbers for which both numbers are considered to be equal

		// Uses exact equality with no DELTA, so an input of 0 must map to exactly 0.0.
		Assertions.assertEquals(0.000000, StanSimPeakSearch.StansMetricProbability(0.000000, xl, xc, xu));
		Assertions.assertEquals(0.017072, StanSimPeakSearch.StansMetricProbability(0.015206, xl, xc, xu), DELTA);
		// The value 0.999808 reappears in testCompare as sqrt(0.999808), the expected probability
		// for the 33.1.fid pair, whose distance testStansMetricAB pins at 1.0.
		Assertions.assertEquals(0.999808, StanSimPeakSearch.StansMetricProbability(1.000000, xl, xc, xu), DELTA);
		// Across these samples a larger input gives a larger result: 0.015206 maps to 0.017072,
		// 0.066190 to 0.317023, and 1.0 to 0.999808.
		Assertions.assertEquals(0.317023, StanSimPeakSearch.StansMetricProbability(0.066190, xl, xc, xu), DELTA);
	}

	/**
	 * A supplies the query side through getQueryPeaks and B the reference side through getPeaks;
	 * the mnova arrays are not used. Swapping A and B therefore changes which text each spectrum
	 * is read from.
	 */
	static void testComparePeaks(TestSpectrum A, TestSpectrum B, double lox, double hix, double xtol, double ythr, short expected_score) {
		QueryPeak[] query_peaks = A.getQueryPeaks();
		Peak1a[] ref_peaks = B.getPeaks();

		// Both peak lists are filtered the same way
		QueryPeak[] query_peaks_filtered = StanSimPeakSearch.filter_peaks(query_peaks);
		// Filtering both sides here matters for the empty fixture, whose raw peak text has two
		// lines but whose filtered array is expected to be empty.
		Peak1a[] ref_peaks_filtered = StanSimPeakSearch.filter_peaks(ref_peaks);

		// The constant "1H" is passed as it stands, together with the same range and tolerance
		// values that the metric tests use.
		var score = StanSimPeakSearch.compare_peaks_P1a(query_peaks_filtered, ref_peaks_filtered, lox, hix, xtol, ythr, "1H");

		String message = String.format("%s <=> %s  score: %d (expected: %d)", A.name, B.name, score, expected_score);
		System.out.println(message);
		// The score may differ from the expected one by up to 20, which is two percent of the 0 to
		// 1000 range that compare maps probabilities onto.
		final short DELTA = 20;
		Assertions.assertEquals(expected_score, score, DELTA, message);
	}

	/**
	 * Turns an expected probability into an expected score as round((1 − p) × 1000). So p = 0
	 * gives 1000, p = 1 gives 0, and p = 0.25 gives 750.
	 */
	static void compare(TestSpectrum A, TestSpectrum B, double lox, double hix, double xtol, double ythr, double expected_probability) {
		// Keeping p within 0..1 keeps the computed score within 0..1000, which fits in a short
		// without wrapping.
		Assertions.assertTrue(expected_probability >= 0.0);
		Assertions.assertTrue(expected_probability <= 1.0);
		short expected_score = (short)Math.round((1.0 - expected_probability) * 1000.0);
		testComparePeaks(A, B, lox, hix, xtol, ythr, expected_score);
	}

	/**
	 * Expects scores for the same pairs as testStansMetricAB, with each expectation given as a
	 * probability that compare converts into a score.
	 */
	@Test
	void testCompare() {

		double xlo = -1.0;
		double xhi = 12.0;
		double xtol = 0.01;
		double ythr = 0.01;

		// Identical spectra use p = 0, so the expected score is 1000.
		compare(Spectrum1, Spectrum1, xlo, xhi, xtol, ythr, 0.000);
		compare(Spectrum2, Spectrum2, xlo, xhi, xtol, ythr, 0.000);

		// The disjoint trivial pair uses p = 1 in both orders, so the expected score is 0.
		compare(Spectrum1, Spectrum2, xlo, xhi, xtol, ythr, 1.000);
		compare(Spectrum2, Spectrum1, xlo, xhi, xtol, ythr, 1.000);

		// sqrt(0.004177) is about 0.06463, and (1 − 0.06463) × 1000 is about 935.4, which rounds
		// to 935; scores from 915 to 955 pass.
		compare(SIMILARITY_2C_C_NBOMe_MeOD_1, SIMILARITY_2C_I_NBOMe_CDCl3_2, xlo, xhi, xtol, ythr, Math.sqrt(0.004177));
		// sqrt(0.999808) is about 0.999904, giving (1 − 0.999904) × 1000 ≈ 0.096, which rounds to
		// an expected score of 0.
		compare(SIMILARITY_2C_C_NBOMe_MeOD_1, SIMILARITY_33_1               , xlo, xhi, xtol, ythr, Math.sqrt(0.999808));
		// sqrt(0.313745) is about 0.56013, giving (1 − 0.56013) × 1000 ≈ 439.9, which rounds to
		// 440; scores from 420 to 460 pass.
		compare(SIMILARITY_2C_C_NBOMe_MeOD_1, SIMILARITY_33_2               , xlo, xhi, xtol, ythr, Math.sqrt(0.313745));
	}

	/**
	 * Exercises a spectrum whose peak text lists only a Solvent line and an Artifact line, first
	 * through the structural checks and then in comparisons against itself and the real fixtures.
	 */
	@Test
	void testEmptySpectrum() {

		// Define an empty spectrum
		TestSpectrum spec = new TestSpectrum();
		spec.name = "Empty Spectrum";
    	// Zero points with empty arrays means testSpectrum expects filter_peaks to remove both
    	// peak lines and the query to parse into a zero-length array.
    	spec.num_points = 0;
		spec.mnova_x = new double[] { };
		spec.mnova_y = new double[] { };

		// Peaks of an empty spectrum (solvent and artifact only) and an empty query
		spec.str_peaks = String.join("\n",
	    			"2",
	    			"   1 4.78998 0.00863470 1726.43 Solvent None None",
	    			"   2 -8.98671 0.654258 0.245133 Artifact None None"
	    			);
		// The query is a header holding only the count 0, with no MODE token and no peak lines.
		spec.str_query = String.join("\n",
	    			"0"
	    			);

		// Built locally rather than as a static field, so only this test uses the empty fixture.
		testSpectrum(spec);

		double xlo = -1.0;
		double xhi = 12.0;
		double xtol = 0.01;
		double ythr = 0.01;

		// Empty against empty is expected at 1000, the same score compare assigns identical
		// spectra through p = 0.
		testComparePeaks(spec, spec, xlo, xhi, xtol, ythr, (short)1000);

		// Expected at 0 in both directions: with one side empty and the MeOD fixture, whose peaks
		// lie within -1..12, on the other, the score is the lowest whichever side is empty.
		testComparePeaks(SIMILARITY_2C_C_NBOMe_MeOD_1, spec, xlo, xhi, xtol, ythr, (short)0000);
		testComparePeaks(spec, SIMILARITY_2C_C_NBOMe_MeOD_1, xlo, xhi, xtol, ythr, (short)0000);

		// 33.1.fid against the empty fixture is expected at 1000 in both directions, like the
		// empty fixture against itself. All its positions, 18.3198 to 173.336, lie above hix 12.0.
		testComparePeaks(SIMILARITY_33_1, spec, xlo, xhi, xtol, ythr, (short)1000);
		testComparePeaks(spec, SIMILARITY_33_1, xlo, xhi, xtol, ythr, (short)1000);

		// hix is raised to 250 for 33.2.fid, whose positions, 0.920557 to 7.5832, already fall
		// inside -1..12; the expected score is 0 in both directions.
		testComparePeaks(SIMILARITY_33_2, spec, xlo, 250, xtol, ythr, (short)0000);
		testComparePeaks(spec, SIMILARITY_33_2, xlo, 250, xtol, ythr, (short)0000);
	}

	/**
	 * Runs four of the test methods on one instance outside JUnit, in a fixed order. The first
	 * failing assertion throws out of main, and the printed lines show how far the run got.
	 */
	public static void main(String[] args) {
		StanSimPeakSearchTest test = new StanSimPeakSearchTest();
		
		test.testAllSpectra();
		test.testStansMetricAB();
		test.testStansMetricProbability();
		test.testCompare();
	}
}
