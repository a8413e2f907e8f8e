package com.galmevik.mndb.common.libdef;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits local XCHG files into chunks of compounds, each chunk
 * preceded by the header lines of the file.
 */
public class XchgSplitter
{
	String filename;
	BufferedReader br = null;
	List<String> header_lines = new ArrayList<>();
	String last_line;


	public XchgSplitter (String fileName)
	{
		filename = fileName;
	}

	/**
	 * Fetch the lines belonging to one or more compounds.
	 * <p>If the argument is zero, only the header lines are returned.
	 * Otherwise the header lines followed by the lines of the given
	 * number of compounds are returned, or null once no compounds are left.</p>
	 * @param num	number of compound chunks
	 * @return	a list of lines
	 */

	public List<String> nextChunk (int num) throws FileNotFoundException, IOException {
		// The file is opened on the first call, and the header is read once and reused for every
		// chunk.
		if (br == null) {
			br = new BufferedReader (new FileReader(filename));
			readHeader();
		}

		// last_line holds the "#C" line read ahead that opens the next compound, or null at end of
		// file. So null means no compounds are left. A header-only request (num 0) is still
		// answered after the end.
		if (last_line == null && num != 0) {
			return null;
		}

		List<String> lines = new ArrayList<>();
		for (int i = 0; i < header_lines.size(); i++) {
			lines.add(header_lines.get(i));
		}

		if (num == 0) {
			return lines;
		}

		int count = 1;
		// The loop starts at 1 because the read-ahead "#C" line already opens the first compound
		// of this chunk.
		lines.add (last_line);

		String line;
		while ((line = br.readLine()) != null) {
			if (line.startsWith("#C")) {
				count++;
			}
			// The (num+1)th "#C" line ends the chunk and is kept in last_line for the next call.
			// For example, with num 2 the third "#C" stops the loop.
			if (count > num) {
				break;
			}
			lines.add(line);
		}

		last_line = line;
		return lines;
	}

	private void readHeader() throws IOException 
	{
		String line;
		while ((line = br.readLine()) != null) {
			if (line.startsWith("#C")) {
				break;
			}
			header_lines.add(line);
		}
		// This is the first "#C" line, or null if the file holds no compounds.
		last_line = line;
	}

	public void close () throws IOException {
		br.close();
	}
}
