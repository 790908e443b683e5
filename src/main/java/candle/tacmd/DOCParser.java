package candle.tacmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DOCParser {
	private static Logger logger = Logger.getLogger("reader");
	private ModifiedTable[] modifiedTables = null;

	/**
	 * A table name plus its column pairs. columnNamePairs stays null until addColumns gets at
	 * least one name.
	 */
	public static class ModifiedTable {
		public String tableName = null;
		public String[][] columnNamePairs = null;

		public ModifiedTable(String tableName) {
			DOCParser.logger.entering("ModifiedTable", "constructor");
			DOCParser.logger.info(tableName);
			this.tableName = tableName;
			DOCParser.logger.exiting("ModifiedTable", "constructor");
		}

		// Each element in this vector is the name of a unicode column; a pair is built from
		// the name and the name without its first character.
		public void addColumns(Vector columnNames, boolean reverseOutput) {
			DOCParser.logger.entering("ModifiedTable", "addColumns");

			if( (columnNames == null) || (columnNames.size() <= 0) ) {
				DOCParser.logger.exiting("ModifiedTable", "addColumns");
				return;
			}

			// Replaces any earlier pairs. substring(1) drops the first character whatever it is,
			// so an empty name throws here.
			this.columnNamePairs = new String[columnNames.size()][2];

			for(int index=0; index < columnNames.size(); index++) {
				// For "#DATEODA_U", the pair is {"DATEODA_U", "#DATEODA_U"}. With reverseOutput
				// the two entries swap places.
				if( !reverseOutput ) {
					columnNamePairs[index][1] = columnNames.elementAt(index).toString();
					columnNamePairs[index][0] = columnNamePairs[index][1].substring(1);  // remove # symbol
				} else {
					columnNamePairs[index][0] = columnNames.elementAt(index).toString();
					columnNamePairs[index][1] = columnNamePairs[index][0].substring(1);  // remove # symbol
				}

				DOCParser.logger.info(columnNamePairs[index][0] + " / " + columnNamePairs[index][1]);
			}
			DOCParser.logger.exiting("ModifiedTable", "addColumns");
		}
	}

	/**
	 * Builds the list of tables holding _U columns by walking the file line by line. Any exception
	 * ends the parse and is only printed. In that case getModifiedTables returns null, even for
	 * tables already seen.
	 */
	public DOCParser(File file, boolean reverseOutput) {
		logger.entering("DOCParser", "constructor");
		logger.info(file.getName());
		Vector modifiedTables = new Vector();

		Vector<String> unicodeColumns = null;
		ModifiedTable table = null;
		String columnAttr = null;
		String columnName = null;

		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String lineFromFile = null;

			while( (lineFromFile = in.readLine()) != null ) {
				// new activity is detected when *ACTIVITY: starts a line
				if(lineFromFile.startsWith("*ACTIVITY:")) {
					// put current table in the vector if it has a set of unicode columns (this could be null
					// if this is the first activity of the doc, so check this)
					if( (table != null) && (unicodeColumns.size() > 0) ) {
						// Checking only table is enough, since the *TABLE: branch always sets
						// unicodeColumns together with table.
						modifiedTables.addElement(table);
						table.addColumns(unicodeColumns, reverseOutput);
					}

					// An activity boundary closes the current table. Columns are collected again
					// only once the next *TABLE: line is read.
					table = null;
				}

				// new table is signaled by *TABLE:  in the line
				if(lineFromFile.startsWith("*TABLE:")) {
					// put current table in the vector if it has a set of unicode columns (this could be null
					// if this is the first table of the activity after a change of activity)
					if( (table != null) && (unicodeColumns.size() > 0) ) {
						modifiedTables.addElement(table);
						table.addColumns(unicodeColumns, reverseOutput);
					}

					String tableName = actualName(lineFromFile);
					table = new ModifiedTable(tableName);
					// A fresh vector for each table, so columns never carry over from the previous
					// one.
					unicodeColumns = new Vector();
				}

				if(lineFromFile.startsWith("*ATTR:")) {
					columnAttr = actualName(lineFromFile);
				}

				if(lineFromFile.startsWith("*COLUMN:")) {
					columnName = actualName(lineFromFile);
				}

				// A column is recorded once both its *ATTR: and *COLUMN: lines are seen, in either
				// order. If one of them repeats before the other appears, the later value wins.
				if( (columnAttr != null) && (columnName != null) ) {
					// an attribute ending in _U marks a unicode column; pairs outside a table are skipped
					if( (table != null) && columnAttr.endsWith("_U") ) {
						// The name from the *COLUMN: line is stored, not the attribute.
						unicodeColumns.addElement(columnName);
						logger.info(columnName + " added to table " + table.tableName);
					}

					// clear out variables
					columnAttr = null;
					columnName = null;
				}
			} // while -- there are more lines in the file

			// add the last table created from lines above if it has columns
			if( (table != null) && (unicodeColumns.size() > 0) ) {
				modifiedTables.addElement(table);
				table.addColumns(unicodeColumns, reverseOutput);
			}

			// The field is left null when no table had _U columns.
			if(modifiedTables.size() > 0) {
				logger.info("tables.size() = " + Integer.toString(modifiedTables.size()));
				this.modifiedTables = new ModifiedTable[modifiedTables.size()];
				for( int index = 0; index < modifiedTables.size(); index++ ) {
					this.modifiedTables[index] = (ModifiedTable)modifiedTables.elementAt(index);
				}
			}

			in.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		logger.exiting("DOCParser", "constructor");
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
			// "*ATTR:  DELTADAL_U" has its first space at 6, giving "DELTADAL_U" after trim.
			// "*COLUMN:#X" has no space, so i becomes 7+1=8, giving "#X".
			int i = lineFromFile.indexOf(' ');

			// i below 1 also covers a line whose first character is a space.
			if(i < 1) {
				i = lineFromFile.indexOf(':') + 1;
			}

			actualName = lineFromFile.substring(i).trim();
		} catch(Exception e) {
			logger.info("*** EXCEPTION ***");
			logger.info(e.toString());
			logger.info("*** EXCEPTION ***");
			QueryHelper.updateErrorCount();
		}

		return actualName;
	}

	public static void main(String[] args) {
		// Log records then go only to the handlers TraceControl installs, not to the root console
		// handler.
		logger.setUseParentHandlers(false);
		TraceControl.setupLogger(logger, "QueryHelper.log", "QueryHelper.trace", Level.ALL);

		// Go through the contents of the DOC file to find all of the tables with columns
		// that are being used that have a corresponding unicode value.  We will
		// process through all of the MODIFICATIONS.

		File docFile = new File("DOCKCF");
		DOCParser docParser = new DOCParser(docFile, true);
		ModifiedTable[] tables = docParser.getModifiedTables();	

		for(int tableIndex=0; (tables != null) && (tableIndex<tables.length); tableIndex++) {
			System.out.println("\n" + tables[tableIndex].tableName);

			for(int columnIndex=0; (tables[tableIndex].columnNamePairs != null) && (columnIndex<tables[tableIndex].columnNamePairs.length); columnIndex++) {
				System.out.println("    " + tables[tableIndex].columnNamePairs[columnIndex][0] + " ==> " + tables[tableIndex].columnNamePairs[columnIndex][1]);
			}
		}

		// The exit status is 0 whatever the parse found.
		System.exit(0);
	}
}
