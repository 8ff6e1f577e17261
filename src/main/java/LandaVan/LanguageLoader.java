/*
 * Reads the resource lang01.txt through the GameCanvas existence and size checks, then splits its
 * bytes into lines at '\n'. getLine serves those lines by index. readLines splits any file the
 * same way without touching lineCount.
 */
package LandaVan;

import java.io.DataInputStream;

public class LanguageLoader
{
	private Class loaderClass;
	private GameCanvas source;
	private boolean loaded;
	private int langIndex;
	public String Languages[];
	private int lineCount;

	LanguageLoader(GameCanvas gc)
	{
		loaderClass = getClass();
		lineCount = 0;
		langIndex = 0;
		Languages = null;
		source = gc;

		String langFile = "/lang01.txt";

		if(!source.resourceExists(langFile))
		{
			System.out.println("No languages files found");
			loaded = false;
			return;
		}

		Languages = loadLines(langFile, 1);
	}

	/**
	 * The bounds come from lineCount, which loadLines only sets when called with 1. If the
	 * language file is missing, lineCount stays 0 and every index returns "NULL".
	 */
	public String getLine(int index)
	{
		String toReturn;
		if(index >= lineCount || index < 0)
		{
			toReturn = "NULL";
		}
		else
		{
			toReturn = Languages[index];
		}

		return toReturn;
	}

	public int getLangIndex()
	{
		return langIndex;
	}

	// Just a basic file loader; does not update the line count
	public String[] readLines(String filename)
	{
		return loadLines(filename, 0);
	}

	private String[] loadLines(String filename, int set_linecount)
	{
		int i, file_size, lines, line_start, line_index;
		byte[] t;

		file_size = source.getResourceSize(filename);
		t = new byte[file_size];

		DataInputStream is = new DataInputStream(loaderClass.getResourceAsStream(filename));

		try
		{
			is.readFully(t);
		}
		catch (Exception e)
		{
			System.out.println("Error Loading file - THIS SHOULD NEVER OCCUR");
		}

		try
		{
			is.close();
		}
		catch (Exception e)
		{

		}

		System.out.println("file_size=" + file_size);

		lines = 0;
		// Only bytes that end in '\n' count as lines, so text after the last '\n' is not kept.
		for(i=0;i<file_size;i++)
		{
			if(t[i] == '\n')
			{
				lines++;
			}
		}

		if(set_linecount == 1)
		{
			lineCount = lines;
		}

		String[] toReturn = new String[lines];

		// lines are expected to end in "\r\n"; the character before '\n' is dropped
		line_start = 0;
		line_index = 0;
		for(i=0;i<file_size;i++)
		{
			if(t[i] == '\n')
			{
				// Length i-line_start-1 drops one byte before '\n'; for "ab\r\n" the line is
				// "ab".
				toReturn[line_index] = new String(t, line_start, i-line_start-1);
				// line_start moves to the byte after '\n'. The loop's own increment also steps
				// past that byte, so it is never itself tested as '\n'.
				i++;
				line_start = i;
				line_index++;
			}
		}

		return toReturn;
	}
}
