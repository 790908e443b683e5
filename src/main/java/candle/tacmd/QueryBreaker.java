package candle.tacmd;

import java.util.Vector;
import java.util.logging.Logger;

public class QueryBreaker implements ReportOrChange
{
  private String originalQuery;
  private String[][] results;
  
  private boolean hasEmbedded;
  
  private String[] tableNames;
  private boolean queryModified;  
  private static Logger logger = Logger.getLogger("reader");
  private SQLBreaker[] parsedSQL;
 
  private boolean queryParsedOk;
  private Vector problemMessages;
  private Vector embeddedChanges;

  public QueryBreaker(String qry)
  {
    logger.entering("QueryBreaker", "constructor");
    logger.info(qry); 

    originalQuery = null;
    results = null;
    parsedSQL = null;
    tableNames = null;
    queryModified = false;
    hasEmbedded = false;
    embeddedChanges = new Vector();
    queryParsedOk = true;
    
    problemMessages = new Vector();
    
    try
    {
      originalQuery = qry;
      // String.split drops trailing empty pieces, so the trailing '@' written by getChangedQuery
      // and unparse adds no entry here. An empty piece between two '@' still does, and it is
      // reported below as having no equal sign.
      String[] query = qry.split("@");   
  
      // A null improved value means the entry is unchanged.
      results = new String[query.length][3]; // original, received,improved
      parsedSQL = new SQLBreaker[query.length]; // have a place for each one, in case need it
      for (int i = 0; i < query.length; i++)
      {
        int loc = query[i].indexOf('=');
        // Only the first '=' splits, so a value may itself contain '='. A piece that starts with
        // '=' is treated like one with none.
        if (loc > 0)
        { // there is an equal sign so should be ok
          results[i][0] = query[i].substring(0, loc);
          results[i][1] = query[i].substring(loc + 1);
          results[i][2] = null;
          if (results[i][0].equalsIgnoreCase("tableCount"))
          {
            int howMany = Integer.parseInt(results[i][1]);
            tableNames = new String[howMany];
            logger.info("howMany = " + Integer.toString(howMany));
          }
          if (results[i][0].equalsIgnoreCase("sql"))
          { // this query has embedded sql; have to deal with that
            logger.info("has embedded component");
            hasEmbedded = true;
            parsedSQL[i] = new SQLBreaker(results[i][1]);
          }
        }
        else
        {
          // condition returned is not valid; report and go on
          // make it that condition checks work correctly
          // not sure what problems could occur further along if this happens
          // (this should never happen--weird)
          logger
              .info("ERROR:  no equal sign found in '" + query[i] + "'");
          QueryHelper.updateErrorCount();
          problemMessages.add("ERROR:  no equal sign found in '" + query[i] + "'");
          // Blanks rather than nulls keep the string tests in the second pass and in match from
          // failing on this row.
          results[i][0] = " ";
          results[i][1] = " ";
          results[i][2] = null;
          queryParsedOk = false;                    
        }
      }

      // assumption is that order doesn't matter much, but it does matter
      // for the table***COLUMN***name to know what the column name is

      for (int i = 0; i < results.length; i++)
      // as long as length of tableNames array is correct; ie  tableCount parameter received correctly
        // it will be right now as long as names are of right type (not table***COLUMN***name)
      {
        // This pass has to follow the first one because tableCount may come anywhere in the query,
        // and tableNames is only sized once it has been read.
        if (results[i][0].startsWith("table") 
            && results[i][0].endsWith("name") 
              && results[i][0].toUpperCase().indexOf("COLUMN") < 0)
        { // if here, it is a tableName entry
          // extract that number and save that full table name away
          // have to get rid of 'table' in front, and '.name' on back            
          
          // 5 is length of the word 'table' at the front            
          // 5 is the length of '.name' at the end;
          int thisArrayNumber = Integer.parseInt(results[i][0].substring(5, 
              results[i][0].length()-5));
          // For example, "table12.name" gives 12 and is stored at tableNames[11]. The number is
          // 1-based and must lie within tableCount, and tableCount must have appeared. Otherwise
          // the handler below ends the parse.
          logger.info("tableNames[" + Integer.toString(thisArrayNumber - 1) + "] = "
              + results[i][1]);
          tableNames[thisArrayNumber-1] = results[i][1];
        }
      }            
      
    }
    catch (Exception e)  // if ecounter an exception
    { // this is unlikely; we should never get here?!
      // a stack trace is likely but probably useless, for debug of this utility only maybe
      queryParsedOk = false;
      // Any exception stops parsing at that point, and rows not yet reached stay as they are.
      problemMessages.add("Abend during parse:  " + e.toString());
      StackTraceElement[] traceElements = e.getStackTrace();
      logger.info(e.toString());
      for (int i = 0; i < traceElements.length; i++)
      {
        logger.info(traceElements[i].toString());
      }
    } 
    logger.exiting("QueryBreaker", "constructor");
  }
   
  public boolean isOk()
  {
    // This object's own parse result decides first. With embedded SQL, the embedded parsers
    // must also be ok.
    if (! hasEmbedded || ! queryParsedOk)
    {
      return queryParsedOk;
    }
    for (int i = 0; i < parsedSQL.length; i++)
    {
      if (parsedSQL[i] != null)
      {
        if (! parsedSQL[i].isOk())
        {
          return false;
        }
      }
    }
    return true;
  }

  public int reportErrors()
  {
    int count = 0;
    // Only errors from the embedded parsers are counted. problemMessages are written by
    // writeProblemMessages instead.
    if (! hasEmbedded)
    {
      return count;
    }
    for (int i = 0; i < parsedSQL.length; i++)
    {
      if (parsedSQL[i] != null)
      {
        count = count + parsedSQL[i].reportErrors();
      }
    }  
    return count;
  }
 
  public void writeProblemMessages()
  { // only for problems parsing query
    for (int i = 0; i < problemMessages.size(); i++)
    {
      QueryHelper.writeLine(problemMessages.elementAt(i).toString());
      QueryHelper.sendLineFeed();
    }  
    if (problemMessages.size() > 0)
    { // add blank line
      QueryHelper.sendLineFeed();
    }
  }
  
  public String[][] getResults()
  {
    // This is the internal array itself, so changes made by the caller show up in report and
    // getChangedQuery.
    return results;
  }
  
  public String[] getTableNames()
  {
    return tableNames;
  }
  
  public boolean isQueryModified()
  {
    return queryModified;
  }
 
  // this next method is called once for each tableName discovered in a query

  public void match(String received_tableName, String[][] dbnamesAndRetrievedNames)
  { 
    // Each row of dbnamesAndRetrievedNames pairs a name known to the database with the retrieved
    // name that replaces it. Embedded SQL is matched before the table entries.
    logger.entering("QueryBreaker","match");
    logger.info("tableName = '" + received_tableName + "'");
    try
    {
    
    if (hasEmbedded)
    { // do embedded first
        logger.info("has embedded");
        for (int i = 0; i < results.length; i++)
        {
          // loop through the query, find SQL entries to resolve
          if (results[i][0].equalsIgnoreCase("sql"))
          { // don't yet know if embeddedSQL has one or two parts (i.e. , or not)
            SQLBreaker parsedEmbedded = parsedSQL[i];
            if (parsedEmbedded.isOk())
            { // make sure didn't get message "NOT A VALID QUERY string"
              // if it did, skip further processing of this piece
              int before = parsedEmbedded.getReport().size();
              parsedEmbedded.match(received_tableName, dbnamesAndRetrievedNames);
              if (parsedEmbedded.isQueryModified())
              {
                logger.info("embedded query was modified");
                queryModified = true;
                // The rewritten SQL goes into the received value, not the improved one. So
                // getChangedQuery emits it, while report lists it only through embeddedChanges.
                results[i][1] = parsedEmbedded.getChangedQuery();
                // save the changes this call added to the embedded change log
                Vector parts = parsedEmbedded.getReport();
                for (int k = before; k < parts.size(); k++)
                {
                  embeddedChanges.addElement(parts.elementAt(k));
                }
              }         
            }
          }
        }
    }
     
    // TABLEn  be a little careful; attempt to match on anything
    // but best to wait till they do a match before changing anything in query
    // do table names first (before attributes)

    for (int i = 0; tableNames != null && i < tableNames.length; i++)
    {
      logger.info("tableNames[" + Integer.toString(i) + "] = '"
          + tableNames[i] + "'");
      // Position i + 1 is the 1-based table number used in tableN names. A slot with no
      // tableN.name entry stays null and matches nothing.
      if (received_tableName.equalsIgnoreCase(tableNames[i]))
      {
        logger.info("matched " + received_tableName + " at position "
            + Integer.toString(i + 1));
        // we did a match  
        // NOW loop through table attribute names to see if we get a match

        for (int j = 0; j < dbnamesAndRetrievedNames.length; j++)
        {
          // need to check both full and simple name
          String full_db_name = received_tableName + "."
              + dbnamesAndRetrievedNames[j][0]; // full name
          String short_db_name = dbnamesAndRetrievedNames[j][0]; // short name

          logger.info("fullName = " + full_db_name);
          logger.info("partialName = " + short_db_name);

          // now, while robustness is very nice, we have to limit the amt
          // of processing here (assuming the user has not set up
          // database, for example, with columns of same name)
          // so how about this: if wrong table name for a column,
          // no match

          for (int k = 0; k < results.length; k++)
          {
            // Query values are compared, ignoring case, both as table.column and as a bare column
            // name.
            if (results[k][1].equalsIgnoreCase(full_db_name)
                || results[k][1].equalsIgnoreCase(short_db_name))
            { // kth name in query matches full or short name retrieved

              logger.info("matched");

              // before doing anything else, make sure the table
              // number for this one (in the name) is the
              // same as the table number that this table is
              // received from jdbc
              boolean matchOk = true;
              // check if using short form for COLUMN
              int whereDot = results[k][0].indexOf('.');
              // For a name like table2.column1.name, the number between 'table' and the first dot,
              // here 2, must equal the matched table's position. Entries not starting with TABLE
              // are accepted for any matched table.
              if (results[k][0].toUpperCase().startsWith("TABLE"))
              {
                // see if table number is different that that
                // of table that it was found in
                int id_table_n = Integer.parseInt(results[k][0]
                      .substring(5, whereDot));
                if ((i + 1) != id_table_n)
                {
                  logger.info("wrong table; no match");
                  matchOk = false;
                }
              }
              if (matchOk)
              { // the table numbers check out

                // add improved stuff to results
                logger.info("match found");
                // This is set for every accepted match, even when the retrieved name equals the
                // value already in the query. A later call may overwrite results[k][2].
                queryModified = true; // keep report
                // The replacement keeps the form found in the query: a qualified value stays
                // qualified and a bare one stays bare.
                if (results[k][1].equalsIgnoreCase(full_db_name))
                {
                  results[k][2] = received_tableName + "."
                      + dbnamesAndRetrievedNames[j][1];
                }
                else
                {
                  results[k][2] = dbnamesAndRetrievedNames[j][1];
                }
                logger.info(results[k][2]);
              }
            } // got a match on the query entry
          } // for loop to check query
        } // for loop to check each received name
      } // tableName did match one in query
    } // nth request from query received from jdbc
  }
  catch (Exception e)  // if ecounter an exception
  { // this is unlikely; we should never get here?!
    // a stack trace is likely but probably useless, for debug of this utility only maybe
    StackTraceElement[] traceElements = e.getStackTrace();
    logger.info(e.toString());
    for (int i = 0; i < traceElements.length; i++)
    {
      logger.info(traceElements[i].toString());
    }
  } 
    logger.exiting("QueryBreaker", "match");
  }

  public void report()
  {
    // just report on our own changes
    // let sub-ojbects report on their changes since we call them

    for (int i = 0; i < results.length; i++)
    {
      if (results[i][2] != null)
      {
        // means this condition was changed
        QueryHelper.writeLine(results[i][0] + '='
            + results[i][1] + " should be changed to "
            + results[i][0] + '=' + results[i][2]);
        QueryHelper.sendLineFeed();
      }
    }
    for (int i = 0; i < embeddedChanges.size(); i++)
    {
      QueryHelper.writeLine(embeddedChanges.elementAt(i).toString());
      QueryHelper.sendLineFeed();
    }
  }

  public String getChangedQuery()
  { // must recreate the query from one that was passed in
    logger.entering("QueryBreaker","getChangedQuery");
    String newQuery = "";

    // Pieces are joined with '@' and one trailing '@' is added, which the constructor reads back
    // without an extra entry.
    for (int i = 0; i < results.length; i++)
    {
      if (i > 0)
      {
        newQuery = newQuery + '@';
      }
      // Rows that failed to parse are written back as " = " rather than their original text.
      newQuery = newQuery + results[i][0] + '=';
      if (results[i][2] != null)
      {
        // that piece of query changed so use it
        newQuery = newQuery + results[i][2];
      }
      else
      {
        newQuery = newQuery + results[i][1];
      }
    }
    // add trailing separator
    newQuery = newQuery + '@';
    logger.info(newQuery);
    logger.exiting("QueryBreaker","getChangedQuery");
    return newQuery;
  }

  public static String unparse(String[][] params)
  {
    // Only the first two columns of each row are used. An empty array gives "@".
    String newQuery = "";
    for (int i = 0; i < params.length; i++)
    {
      if (i > 0)
      {
        newQuery = newQuery + '@';
      }
      newQuery = newQuery + params[i][0] + '=' + params[i][1];
    }
    // add trailing separator
    newQuery = newQuery + '@';
    return newQuery;
  }
                 
}
