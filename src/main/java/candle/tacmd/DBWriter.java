/*
 * Sends a "SetQuery" report request that stores new SQL text under a query id, reporting success
 * as a boolean instead of throwing.
 */
package candle.tacmd;

import candle.fw.model.PBasedRequest;
import candle.fw.model.PropertySet;
import candle.fw.model.RequestFactory;

import java.util.logging.Logger;

public class DBWriter {
    private static final String copyright = "\n"
            + "Licensed Materials - Property of Example Corp.\n"
            + "5724-C04\n"
            + "Copyright Example Corp. 2005 All Rights Reserved\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "Example Corp.\n";

	public static String versionNumber = "1.3";
    private static Logger logger = Logger.getLogger("reader");

    public static boolean replaceSQL(String queryId, String query) {
		logger.entering("DBWriter", "replaceSQL");
		logger.info("queryId = " + queryId);
		boolean worked = false;

		try {
			PBasedRequest request = RequestFactory.makeRequest("REPORT", 1, "REPORT", "SetQuery");
			PropertySet props = new PropertySet();
			props.putProperty("QUERY", query);
			props.putProperty("ID", queryId);

			// Both values travel as constraints under the keys QUERY and ID, added before execute
			// so the request carries them.
			request.addConstraints(props);
			request.execute();

			// Reached only when building and executing the request threw nothing; any exception
			// leaves worked false and is just logged.
			worked = true;
		} catch (Exception e) {
			logger.info(e.toString());
			logger.info("request to update failed");
		}

		logger.info("worked = " + worked);
		logger.exiting("DBWriter", "replaceSQL");
		return worked;
	}
}
