/*
 * Loads a whole CSV source in the constructor: the first non-blank line becomes the header, and
 * every later non-blank line is kept as raw text. Each row is split only when next hands it out as
 * Properties keyed by header name. Callers check hasNext before each next, since next reads the
 * row list by index with no bound check of its own.
 */
package sytaro;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads comma-separated rows under a header line. A value may stand in double quotes and then hold
 * commas. Blank lines are skipped.
 */
public class CSVReader
{
	private List<String> header;
	private List<String> rows = new ArrayList<String>();
	private int rowNo = 0;

	public CSVReader(String filename) throws IOException
	{
		this(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
	}

	public CSVReader(Reader reader) throws IOException
	{
		BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			if (header == null) {
				header = splitLine(line);
			}
			else {
				rows.add(line);
			}
		}
		in.close();
	}

	public boolean hasNext()
	{
		return rowNo < rows.size();
	}

	/**
	 * Maps each header name to the row's value in the same column.
	 */
	public Properties next() throws IOException
	{
		List<String> values = splitLine(rows.get(rowNo++));
		// A row whose quoted commas were left unbalanced splits into a different count, so it
		// fails here too.
		if (values.size() != header.size()) {
			throw new IOException("Not the same number of columns as the header");
		}
		Properties row = new Properties();
		for (int i=0; i<header.size(); i++) {
			row.put(header.get(i), values.get(i));
		}

		return row;
	}

	private static List<String> splitLine(String line)
	{
		List<String> values = new ArrayList<String>();
		StringBuffer value = new StringBuffer();
		boolean quoted = false;
		for (int i=0; i<line.length(); i++) {
			char c = line.charAt(i);
			// A quote only toggles the quoted state and is dropped from the value, so "a,b",c
			// gives a,b and c; a doubled quote adds nothing.
			if (c == '"') {
				quoted = !quoted;
			}
			else if (c == ',' && !quoted) {
				values.add(value.toString());
				value = new StringBuffer();
			}
			else {
				value.append(c);
			}
		}
		// The last value is added after the loop, so a line ending in a comma gives a trailing
		// empty value, and a line without commas gives one value.
		values.add(value.toString());

		return values;
	}
}
