package candle.fw.model;

import java.sql.Connection;
import java.sql.DriverManager;

/*
 * Stand-in for the query server's query model manager, which can't be had: it opens the query
 * store, an H2 database at the URL in the system property cnps.url (by default the store "cnps"
 * in the working directory), and throws when the store can't be opened.
 */
public class QueryModelMgr
{
  private static QueryModelMgr lastMade = null;
  Connection connection = null;

  public QueryModelMgr() throws Exception
  {
    connection = DriverManager.getConnection(System.getProperty("cnps.url", "jdbc:h2:./cnps;IFEXISTS=TRUE"));
    lastMade = this;
  }

  public static QueryModelMgr make() throws Exception
  {
    if (lastMade == null)
      return new QueryModelMgr();
    return lastMade;
  }
}
