package com.galmevik.mndb.server.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TreeSimilarity1D {

	private static Logger logger = LogManager.getLogger(TreeSimilarity1D.class.getSimpleName());

	/**
	 * A node covers a window of the curve, and left and right cover the parts below and above
	 * center. A null child means that part was too narrow or held too little.
	 */
	public static class SimilarityTree {
		public double sum;				// Area under the curve
		public double center;			// Center of gravity
		public SimilarityTree left;
		public SimilarityTree right;

		public SimilarityTree(double sum, double center, SimilarityTree left, SimilarityTree right) {
			this.sum = sum;
			this.center = center;
			this.left = left;
			this.right = right;
		}

		@Override
		public String toString() {
			return TreeSimilarity1D.toJSON(this);
		}
	}

	/**
	 * Points sit at x = 1..n, so the root window runs from 1 to n.
	 */
	static SimilarityTree createTree(float[] points) {
		int[] x = new int[points.length];

		for (int i=0; i<points.length; i++) {
			x[i] = i+1;
		}

		float minWindow = (float) 0.16;
		float threshold = (float) 0.01;
		int from = x[0];
		int to = x[x.length-1];

		return createTree(x, points, from, to, minWindow, threshold);
	}

	/**
	 * Windows are half-open: points at from are summed and points at to are not.
	 */
	static SimilarityTree createTree(int[] X, float[] Y, double from, double to, float minWindow, float threshold) {
		if ((to - from) < minWindow ) {
			return null;
		}

		int start = binarySearch(X,from);  
		// ~start turns -(insertion + 1) into the insertion point, for example -3 into 2.
		if (start < 0) start = start^-1;

		double sum = 0.0;
		double center = 0.0;
		int i;

		for (i=start; i<X.length; ++i) {
			if (X[i]>=to) break;
			sum +=Y[i];
			center += X[i]*Y[i];
		}

		if (sum < threshold) {
			return null;
		}

		center /= sum;

		// A center on an edge would recurse into the same window without end.
		if (center - from < 1e-6) {
			return null;
		}

		if (to - center < 1e-6) {
			return null;
		}

		// A center too close to one edge makes no node, and only the larger side is searched.
		if (center-from < minWindow/4) {
			return createTree(X, Y, center, to, minWindow, threshold);
		}

		if (to - center < minWindow/4) {
			return createTree(X, Y, from, center, minWindow, threshold);
		}

		return new SimilarityTree (
				sum, 
				center, 
				createTree(X, Y, from  , center, minWindow, threshold),
				createTree(X, Y, center, to   , minWindow, threshold)
				);
	}

	/**
	 * Searches the specified array for the specified value using the binary
	 * search algorithm. The array must be sorted into ascending order.
	 *
	 * @param a         sorted array of ints to be searched
	 * @param key       value to search for
	 * @return          Index of the array containing the key, or (-(lowPosition + 1))
	 *                  if key is not in the array.
	 */
	public static int binarySearch(int[] a, double key) {
		int low = 0;
		int high = a.length - 1;

		while (low <= high) //continue looking while the low searching position is less or equal to the high position
		{
			// Using >>> 1 keeps the midpoint correct when low + high overflows.
			int mid = (low + high) >>> 1; //index of the middle of the list
			int midVal = a[mid]; //get the middle value to compare
			
			if (midVal < key)
				low = mid + 1;  
			else if (midVal > key) 
				high = mid - 1; 
			else return mid; // key found
		}
		
		return -(low + 1);  // key not found
	}

	public static double getSimilarity(SimilarityTree a, SimilarityTree b) {
		// A missing subtree on either side contributes 0.
		if (a==null || b==null) return 0.0;

		double alpha = 0.10;
		double beta = 0.33;
		double gamma = 0.001;

		// C is 10% area ratio and 90% closeness of centers. For example, centers 100 apart give
		// exp(-0.1) = 0.905.
		double C = alpha*Math.min(a.sum,b.sum)/Math.max(a.sum,b.sum) + (1-alpha)*Math.exp(-gamma*Math.abs(a.center-b.center));

		// Each level keeps 33% and passes 67% to the mean of its children. Two identical single
		// nodes score 0.33, and the result stays below 1.
		return beta*C + (1-beta)*(getSimilarity(a.left,b.left)+getSimilarity(a.right,b.right))/2;
	}

	public static double getSimilarity(SimilarityTree a, float[] b) {
		return getSimilarity(a,createTree(b));
	}
	
	public static double getSimilarity(float[] a, SimilarityTree b) {
		return getSimilarity(createTree(a),b);
	}

	public static double getSimilarity(float[] a, float[] b) {
		return getSimilarity(createTree(a),createTree(b));
	}

	/**
	 * Convert "anything" to its representation in JSON
	 * @param anything
	 * @return the JSON string
	 */
	private static <T> String toJSON(T anything) {
		// Returns an empty string if serialization fails.
		String result = "";
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(anything);
		} catch (JsonProcessingException ex) {
			logger.error(ex);
		}
		return result;
	}

	public static void main(String[] args) {
		System.out.println("Hello world");

		float[] ay = new float[] {0.3f, 0.7f, 4.0f, 0.3f, 0.2f, 5.0f, 0.3f};
		float[] by = new float[] {0.3f, 4.0f, 0.7f, 0.3f, 5.0f, 0.2f, 0.3f};

		System.out.println("ay = " + toJSON(ay));
		System.out.println("by = " + toJSON(by));

		SimilarityTree A = createTree(ay);
		SimilarityTree B = createTree(by);

		System.out.println("A = " + A.toString());
		System.out.println("B = " + B.toString());

		double ans = getSimilarity(A, by);
		System.out.println("Answer is " + ans);
	}
}
