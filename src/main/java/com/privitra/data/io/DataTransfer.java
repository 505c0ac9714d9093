package com.privitra.data.io;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies a table to a text file and back. The file holds the table name, a line of column names
 * and one line per row, fields split by the separator; a backslash escapes the separator,
 * backslash, CR and LF ("\n", "\r"), and "\N" is a null field.
 */
public final class DataTransfer
{
	public static void exportTable(String table, Cursor cursor, String[] columns, File file, char sep) throws IOException
	{
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try
		{
			out.write(table + "\n");
			writeLine(out, columns, sep);
			String[] values = new String[columns.length];
			for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext())
			{
				for (int i = 0; i < columns.length; i++)
					values[i] = cursor.getString(cursor.getColumnIndexOrThrow(columns[i]));
				writeLine(out, values, sep);
			}
		}
		finally
		{
			out.close();
		}
	}

	/** Replaces the rows of the table named in the file with the file's rows, in one transaction. */
	public static void importTable(SQLiteDatabase db, File file, char sep) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try
		{
			String table = in.readLine();
			List<String> columns = split(in.readLine(), sep);
			db.beginTransaction();
			try
			{
				db.delete(table, null, null);
				for (String line = in.readLine(); line != null; line = in.readLine())
				{
					List<String> values = split(line, sep);
					ContentValues cv = new ContentValues();
					for (int i = 0; i < columns.size(); i++)
						cv.put(columns.get(i), values.get(i));
					db.insertOrThrow(table, null, cv);
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
		finally
		{
			in.close();
		}
	}

	private static void writeLine(Writer out, String[] values, char sep) throws IOException
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				b.append(sep);
			String v = values[i];
			if (v == null)
			{
				b.append("\\N");
				continue;
			}
			for (int k = 0; k < v.length(); k++)
			{
				char c = v.charAt(k);
				if (c == '\\' || c == sep)
					b.append('\\').append(c);
				else if (c == '\n')
					b.append("\\n");
				else if (c == '\r')
					b.append("\\r");
				else
					b.append(c);
			}
		}
		out.write(b.append('\n').toString());
	}

	private static List<String> split(String line, char sep)
	{
		List<String> fields = new ArrayList<String>();
		StringBuilder b = new StringBuilder();
		boolean isNull = false;
		for (int k = 0; k <= line.length(); k++)
		{
			char c = k < line.length() ? line.charAt(k) : sep;
			if (c == '\\' && k + 1 < line.length())
			{
				char e = line.charAt(++k);
				isNull |= e == 'N';
				b.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e);
			}
			else if (c == sep)
			{
				fields.add(isNull ? null : b.toString());
				b.setLength(0);
				isNull = false;
			}
			else
				b.append(c);
		}
		return fields;
	}
}
