/*
 * Runs a "GetQueries" report request and copies its table result into a plain row-by-column array
 * of strings for callers. Failures are logged rather than thrown, so callers must be ready for
 * null.
 */
package candle.tacmd;

import candle.fw.model.PBasedRequest;
import candle.fw.model.PBasedTable;
import candle.fw.model.QueryModelMgr;

import java.util.logging.Logger;

public class DBReader {
    private static final String copyright = "\n"
            + "Licensed Materials - Property of Example Corp.\n"
            + "5724-C04\n"
            + "Copyright Example Corp. 2005 All Rights Reserved\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "Example Corp.\n";

	public static String versionNumber = "1.5";
    private static Logger logger = Logger.getLogger("reader");

    /**
     * Returns null when the request throws before the array is allocated, or when its result is
     * not a PBasedTable; a table with zero rows yields an empty array.
     */
    public static Object[][] getQueries() {
		logger.entering("DBReader", "getQueries");
		Object[][] results = null;

		try {
			PBasedRequest request = new PBasedRequest("REPORT", 0, "REPORT", "GetQueries", QueryModelMgr.make());
			request.setPullSize(Integer.MAX_VALUE - 1);
			request.execute();

			Object obj = request.getResult();

			if (obj instanceof PBasedTable) {
				PBasedTable result = (PBasedTable)obj;

				int numRows = result.getRowCount();
				int numCols = result.getColumnCount();
				logger.info("numRows = " + Integer.toString(numRows));
				logger.info("numCols = " + Integer.toString(numCols));

				results = new Object[numRows][numCols];

				for(int rowIndex=0; rowIndex < numRows; rowIndex++) {
					// Only cells 0 to 2 of each row are copied, as strings; any further columns of
					// the array stay null.
					results[rowIndex][0] = result.getCell(rowIndex, 0).toString();
					results[rowIndex][1] = result.getCell(rowIndex, 1).toString();
					results[rowIndex][2] = result.getCell(rowIndex, 2).toString();
				}
			}
		} catch (Exception e) {
			logger.info(e.toString());
		}

		logger.exiting("DBReader", "getQueries");
		return results;
	}
}
