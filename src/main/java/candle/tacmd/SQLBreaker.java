package candle.tacmd;

import java.util.Vector;
import java.util.logging.Logger;

/*
 * This class does the real work.  If you have a query like "SELECT * from ULLEVTSYND" we
 * want to make changes, or at least report on it.
 */
public class SQLBreaker implements ReportOrChange
{
  private static Logger logger = Logger.getLogger("reader");
  private String originalSQL = null;
  private String changedSQL = null;
  private String tableName = null;
  private boolean parsed = true;
  private String parseProblem = null;
  private Vector changed = new Vector();

  /**
   * We take the table name from the current query.  The table name is
   * the text between the keyword 'from' and the next space.
   * @param originalQuery original SQL query desired for testing
   */
  public SQLBreaker(String originalQuery)
  {
    logger.entering("SQLBreaker","constructor");
    logger.info(originalQuery);
    originalSQL = originalQuery;
    changedSQL = originalQuery;
    // Everything is parsed from an uppercased copy, so tableName comes out in uppercase.
    String tmpQuery = originalSQL.toUpperCase();
    if (!tmpQuery.startsWith("SELECT"))
    {
      parsed = false;
      parseProblem = "query does not start with 'SELECT'";
      logger.info(parseProblem);
      logger.exiting("SQLBreaker","constructor");
      return;
    }
    // FROM is found only with a single space on each side, so a FROM preceded by a newline or tab
    // is not seen. Only the first FROM is used.
    int posn = tmpQuery.indexOf(" FROM ");
    if (posn < 0)
    {
      parsed = false;
      parseProblem = "query does not have 'FROM' clause";
      logger.info(parseProblem);
      logger.exiting("SQLBreaker","constructor");
      return;
    }
    // posn+5 skips " FROM" and trim drops the remaining space. For example, "SELECT * FROM
    // ULLEVTSYND WHERE X=1" gives ULLEVTSYND.
    String transString = tmpQuery.substring(posn+5).trim();
    posn = transString.indexOf(' ');
    if (posn > 0)
      tableName = transString.substring(0,posn);
    else
      tableName = transString;

    logger.info("tableName = '"+tableName+"'");
    logger.exiting("SQLBreaker","constructor");
  }


  /**
   * If we couldn't parse the query, then we have to generate a note to be written to the user.
   */
  public int reportErrors()
  {
    if (parseProblem != null)
    {
      QueryHelper.writeLine("Information:  "+parseProblem);
      QueryHelper.sendLineFeed();
      return 1;
    }
    return 0;
  }


  /**
   * Given table and column names, make the necessary substitutions.
   * @param aName table name to be used as basis for matching names
   * @param columns the "from" and "to" column names (left = 0, right = 1)
   */
  public void match(String aName, String[][] columns)
  {
    logger.entering("SQLBreaker","match");
    String fullName = null;
    String halfName = null;
    String aNameName = null;
    logger.info("tblName = '"+aName+"'");
    logger.info("tableName = '"+tableName+"'");
    // Tokens are split on single spaces only. Runs of spaces produce empty tokens, which the
    // rejoin below turns back into the same runs, except for trailing spaces.
    String[] elements = changedSQL.split(" ");
    // tableName is null when parsing failed, so this method is only usable after isOk() returns
    // true.
    if (tableName.equalsIgnoreCase(aName))
    {
      logger.info("table names matched");
      for (int z=0; z<columns.length; z++)
      {
        fullName = "CNPS"+"."+aName+"."+columns[z][0];
        halfName = aName+"."+columns[z][0];
        aNameName = columns[z][0];
        logger.info("fullName = "+fullName);
        logger.info("halfName = "+halfName);
        logger.info("aName = "+aNameName);
        for (int y=0; y<elements.length; y++)
        {
          boolean stripped = false;
          String chkName = elements[y];
          // Only one trailing comma is recognised. A token like "A,B" never matches.
          if (chkName.length() > 0 && chkName.charAt(chkName.length()-1) == ',')
          {
            chkName = chkName.substring(0,chkName.length()-1);
            stripped = true;
          }
          if (chkName.equalsIgnoreCase(fullName))
          {
            logger.info("full name match");
            changed.addElement("Replaced '"+chkName+"' with 'CNPS."+aName+"."+columns[z][1]+"'");
            // The replacement is spelled with aName as passed in, not with the query's own
            // spelling. The trailing comma is restored below.
            elements[y] = "CNPS"+"."+aName+"."+columns[z][1];
            if (stripped)
              elements[y] = elements[y]+",";
          }
          if (chkName.equalsIgnoreCase(halfName))
          {
            logger.info("half name match");
            changed.addElement("Replaced '"+chkName+"' with '"+aName+"."+columns[z][1]+"'");
            elements[y] = aName+"."+columns[z][1];
            if (stripped)
              elements[y] = elements[y]+",";
          }
          // Later column pairs see tokens that earlier pairs already rewrote, because elements is
          // updated in place.
          if (chkName.equalsIgnoreCase(aNameName))
          {
            logger.info("simple name match");
            changed.addElement("Replaced '"+chkName+"' with '"+columns[z][1]+"'");
            elements[y] = columns[z][1];
            if (stripped)
              elements[y] = elements[y]+",";
          }
        }
      }
    }
    // Here we re-generate the changed SQL
    changedSQL = "";
    for (int w=0; w<elements.length; w++)
    {
      if (w > 0)
        changedSQL = changedSQL + " ";
      changedSQL = changedSQL + elements[w];
    }
    logger.info(changedSQL);
    logger.exiting("SQLBreaker","match");
  }


  /**
   * Generate a report of all of the changes which were made to the queries.
   */
  public void report()
  {
    for (int q=0; q<changed.size(); q++)
    {
      QueryHelper.writeLine(changed.elementAt(q).toString());
      QueryHelper.sendLineFeed();
    }
  }

  /**
   * Just a get method.
   */
  public Vector getReport()
  {
    return changed;
  }

  /**
   * Just a get method.
   */
  public String getChangedQuery()
  {
    return changedSQL;
  }

  /**
   * Just a get method.
   */
  public boolean isOk()
  {
    return parsed;
  }

  /**
   * Just a get method.
   */
  public String getParseProblem()
  {
    return parseProblem;
  }

  /**
   * Write the parse problem, if there is one.
   */
  public void writeProblemMessages()
  {
    if (parseProblem != null)
    {
      QueryHelper.writeLine(parseProblem);
      QueryHelper.sendLineFeed();
    }
  }

  /**
   * Return true if changes were made to a particular query.
   */
  public boolean isQueryModified()
  {
    // This is true as soon as any replacement is recorded, even if the new name equals the old
    // one.
    if (changed.size() > 0)
      return true;
    else
      return false;
  }

}
