package candle.tacmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pairs each attribute ending in _U with the attribute of the same name without "_U", using the
 * *COLUMN: names of both. Problems are gathered in exceptions rather than ending the run.
 */
public class DOCParser2 {
	private static Logger logger = Logger.getLogger("reader");
	private ModifiedTable[] modifiedTables = null;
	/**
	 * Both maps are keyed by attribute and hold the column name. They belong to the current table
	 * and are null before the first *TABLE: line and after each *ACTIVITY: line.
	 */
	private Hashtable unicodeColumns = null;
	private Hashtable originalColumns = null;
	private Vector exceptions = new Vector();

	public static class ModifiedTable {
		public String tableName = null;
		public String[][] columnNamePairs = null;

		public ModifiedTable(String tableName) {
			DOCParser2.logger.entering("ModifiedTable", "constructor");
			DOCParser2.logger.info(tableName);
			this.tableName = tableName;
			DOCParser2.logger.exiting("ModifiedTable", "constructor");
		}

		// Each String array in this vector will represent a column.  Position 0 will
		// be the original column name and position 1 will be the unicode column name.
		public void addColumns(Vector columnNames, boolean reverseOutput) {
			DOCParser2.logger.entering("ModifiedTable", "addColumns");

			if( (columnNames == null) || (columnNames.size() <= 0) ) {
				DOCParser2.logger.exiting("ModifiedTable", "addColumns");
				return;
			}

			this.columnNamePairs = new String[columnNames.size()][2];

			for(int index=0; index < columnNames.size(); index++) {
				// Elements are the String[2] arrays built by mergeColumnInformation.
				String[] names = (String[])columnNames.elementAt(index);  // { ORIGINAL_NAME, UNICODE_NAME }

				if( !reverseOutput ) {
					// ORIGINAL_NAME / UNICODE_NAME
					columnNamePairs[index][0] = names[0];
					columnNamePairs[index][1] = names[1];
				} else {
					// UNICODE_NAME / ORIGINAL_NAME
					columnNamePairs[index][0] = names[1];
					columnNamePairs[index][1] = names[0];
				}

				DOCParser2.logger.info(columnNamePairs[index][0] + " / " + columnNamePairs[index][1]);
			}
			DOCParser2.logger.exiting("ModifiedTable", "addColumns");
		}
	}

	/**
	 * If reading fails, the exception is kept in getExceptions and modifiedTables stays null, even
	 * for tables already seen.
	 */
	public DOCParser2(File file, boolean reverseOutput) {
		logger.entering("DOCParser2", "constructor");
		logger.info(file.getName());
		Vector modifiedTables = new Vector();
		Vector tableColumnNames = null;

		ModifiedTable table = null;
		String columnAttr = null;
		String columnName = null;

		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String lineFromFile = null;

			while( (lineFromFile = in.readLine()) != null ) {
				// new activity is detected when *ACTIVITY: starts a line
				if(lineFromFile.startsWith("*ACTIVITY:")) {
					// The maps are merged before the table is closed. A null map, as before the
					// first table, gives null, so nothing is added.
					tableColumnNames = mergeColumnInformation(this.unicodeColumns, this.originalColumns);

					// put current table in the vector if it has a set of unicode columns (this could be null
					// if this is the first activity of the doc, so check this)
					if((table != null) && (tableColumnNames != null) && (tableColumnNames.size() > 0)) {
						modifiedTables.addElement(table);
						table.addColumns(tableColumnNames, reverseOutput);
					}

					table = null;
					this.unicodeColumns = null;
					this.originalColumns = null;
				}

				// new table is signaled by *TABLE:  in the line
				if(lineFromFile.startsWith("*TABLE:")) {
					tableColumnNames = mergeColumnInformation(this.unicodeColumns, this.originalColumns);

					// put current table in the vector if it has a set of unicode columns (this could be null
					// if this is the first table of the activity after a change of activity)
					if((table != null) && (tableColumnNames != null) && (tableColumnNames.size() > 0)) {
						modifiedTables.addElement(table);
						table.addColumns(tableColumnNames, reverseOutput);
					}

					String tableName = actualName(lineFromFile);
					table = new ModifiedTable(tableName);
					// Fresh maps for each table, so attributes never carry over from the previous
					// one.
					this.unicodeColumns = new Hashtable();
					this.originalColumns = new Hashtable();
				}

				if(lineFromFile.startsWith("*ATTR:")) {
					columnAttr = actualName(lineFromFile);
				}

				if(lineFromFile.startsWith("*COLUMN:")) {
					columnName = actualName(lineFromFile);
				}

				// Once both lines are seen the pair is stored. An attribute seen again in the same
				// table replaces its earlier column name.
				if( (columnAttr != null) && (columnName != null) ) {
					// an attribute ending in _U marks a unicode column, any other an original column;
					// pairs outside a table are skipped
					if((table != null) && columnAttr.endsWith("_U")) {
						this.unicodeColumns.put(columnAttr, columnName);
					} else if(table != null) {
						this.originalColumns.put(columnAttr, columnName);
					}

					// clear out variables
					columnAttr = null;
					columnName = null;
				}
			} // while -- there are more lines in the file

			// add the last table created from lines above if it has columns
			tableColumnNames = mergeColumnInformation(this.unicodeColumns, this.originalColumns);

			if((table != null) && (tableColumnNames != null) && (tableColumnNames.size() > 0)) {
				modifiedTables.addElement(table);
				table.addColumns(tableColumnNames, reverseOutput);
			}

			if(modifiedTables.size() > 0) {
				logger.info("tables.size() = " + Integer.toString(modifiedTables.size()));
				this.modifiedTables = new ModifiedTable[modifiedTables.size()];
				for( int index = 0; index < modifiedTables.size(); index++ ) {
					this.modifiedTables[index] = (ModifiedTable)modifiedTables.elementAt(index);
				}
			}

			in.close();

		} catch (Exception e) {
			logger.info("*** EXCEPTION ***");
			logger.info(e.toString());
			logger.info("*** EXCEPTION ***");
			exceptions.add(e);
		}

		logger.exiting("DOCParser2", "constructor");
	}

	// Each String array in the return value will have two values: the first one is the original column
	// name and the next one is the uni-code column name
	private Vector mergeColumnInformation(Hashtable columnsFromUnicodeExpressions, Hashtable columnsFromTableDefs) {
		logger.entering("DOCParser2", "mergeColumnInformation");
		Vector outputColumnNames = null;

		// Returns null when either map is null or there is no _U entry. An empty originals map
		// with _U entries still goes on and produces error rows.
		if( (columnsFromUnicodeExpressions == null) ||
		    (columnsFromTableDefs == null) ||
		    (columnsFromUnicodeExpressions.size() < 1) ) {
			logger.info("No columns");
			logger.exiting("DOCParser2", "mergeColumnInformation");
			return outputColumnNames;
		}

		outputColumnNames = new Vector();
		// Hashtable order is not defined, so pairs do not follow the order of the file.
		Enumeration keys = columnsFromUnicodeExpressions.keys();

		while(keys.hasMoreElements()) {
			String unicodeColumn = keys.nextElement().toString();
			// "DELTADAL_U" becomes "DELTADAL". Keys here always end in "_U", so the length is at
			// least 2.
			String columnInTable = unicodeColumn.substring(0, (unicodeColumn.length()-2));

			String[] columnNameParts = new String[2];

			try {
				// original columns (NON-unicode columns)
				columnNameParts[0] = columnsFromTableDefs.get(columnInTable).toString();
				columnNameParts[1] = columnsFromUnicodeExpressions.get(unicodeColumn).toString();
				outputColumnNames.add(columnNameParts);
				logger.info(unicodeColumn + " / " + columnNameParts[0] + " --> " + columnNameParts[1]);
			} catch(Exception e) {
				exceptions.add(e);
				logger.info("*** EXCEPTION ***");
				logger.info(e.toString());

				// The column is still listed, with its _U attribute first and an error text
				// second.
				if(columnsFromTableDefs.get(columnInTable) == null) {
					QueryHelper.updateErrorCount();
					columnNameParts[0] = unicodeColumn;
					columnNameParts[1] = "ERROR:  Does not have corresponding original column name";
					outputColumnNames.add(columnNameParts);
					logger.info(columnInTable + " does not exist in table");
				}

				logger.info("*** EXCEPTION ***");
				QueryHelper.updateErrorCount();
			}
		}

		logger.exiting("DOCParser2", "mergeColumnInformation");
		return outputColumnNames;
	}

	// Returns the tables that have unicode columns, or null if none were found
	public ModifiedTable[] getModifiedTables() {
		return this.modifiedTables;
	}


	// strips characters necessary to get actual value
	// for example, from string "*ATTR:  DELTADAL_U" we would get "DELTADAL_U"
	// for example, from string "*COLUMN:  #DATEODA_U" we would get "#DATEODA_U"
	private String actualName(String lineFromFile) {
		logger.info("lineFromFile = '" + lineFromFile + "'");
		String actualName = null;

		// tokenize on the first ' ' in the line, or after the first ':' when there is no space
		// past the start of the line, since *COLUMN: may not be followed by a space
		try {
			// "*ATTR:  DELTADAL_U" has its first space at 6, giving "DELTADAL_U". "*COLUMN:#X" has
			// no space, so i is 8, giving "#X".
			int i = lineFromFile.indexOf(' ');

			if(i < 1) {
				i = lineFromFile.indexOf(':') + 1;
			}

			actualName = lineFromFile.substring(i).trim();
		} catch(Exception e) {
			exceptions.add(e);
			logger.info("*** EXCEPTION ***");
			logger.info(e.toString());
			logger.info("*** EXCEPTION ***");
			QueryHelper.updateErrorCount();
		}

		return actualName;
	}

	/**
	 * Returns the internal vector itself, so later additions show through it.
	 */
	public Vector getExceptions() {
		return this.exceptions;
	}

	public static void main(String[] args) {
		logger.setUseParentHandlers(false);
		TraceControl.setupLogger(logger, "QueryHelper.log", "QueryHelper.trace", Level.ALL);

		// Go through the contents of the DOC file to find all of the tables with columns
		// that are being used that have a corresponding unicode value.  We will
		// process through all of the MODIFICATIONS.
		
		String sourceDOCFileName = "docklz";

		if (args.length > 0) {
			sourceDOCFileName = args[0];
		}

		File docFile = new File(sourceDOCFileName);
		// With reverseOutput true, each line prints the _U column name first and the original
		// second.
		DOCParser2 docParser = new DOCParser2(docFile, true);
		ModifiedTable[] tables = docParser.getModifiedTables();

		for(int tableIndex=0; (tables != null) && (tableIndex<tables.length); tableIndex++) {
			System.out.println("\n" + tables[tableIndex].tableName);

			for(int columnIndex=0; (tables[tableIndex].columnNamePairs != null) && (columnIndex<tables[tableIndex].columnNamePairs.length); columnIndex++) {
				System.out.println("    " + tables[tableIndex].columnNamePairs[columnIndex][0] + " ==> " + tables[tableIndex].columnNamePairs[columnIndex][1]);
			}
		}

		// The exit status stays 0 even when exceptions were gathered.
		if(docParser.getExceptions().size() > 0) {
			System.out.println("There were exceptions");
		}

		System.exit(0);
	}
}
