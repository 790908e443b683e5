package candle.tacmd;

import candle.fw.model.EventModelMgr;
import candle.fw.model.QueryModelMgr;
import candle.fw.util.CNPGlobalAppContext;
import candle.kjr.JR_AppContext;
import candle.kjr.trace.Client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This is the 'main' class for the utility.
 */
public class QueryHelper
{
  /**
   * SQLBreaker asks for the same "reader" logger, so the file handlers that main sets up also
   * capture its output.
   */
  private static Logger logger = Logger.getLogger("reader");
  private static String versionNumber = "1.6";
  private static BufferedWriter  outputFile = null;
  /**
   * This must stay at least 99 characters long, because every padded report line takes a substring
   * of it.
   */
  private static String blanks = "                                                                                                                                                                                                                                                                                                                                                                        ";
  private static String equalSigns = "========================================================================================================================================================================================================================================================================================================================================================================";
  /**
   * Report boxes are 100 characters wide. border1 is 100 '=' characters and border2 is '=' + 98
   * blanks + '='.
   */
  private static String border1 = equalSigns.substring(0,100);
  private static String border2 = "="+blanks.substring(0,98)+"=";
  /**
   * Holds the trimmed lines of the optional block file. Entries are compared with query IDs by
   * exact, case-sensitive equality.
   */
  private Vector blockedList = new Vector();
  /**
   * This is static and is never reset, so it counts errors across the whole process run.
   */
  private static int errorCount = 0;

  /**
   * Inner class for finding DOC "dock" files in current directory.
   */
  private static class DOCFilter implements FilenameFilter
  {
    /**
     * Matching ignores case and needs exactly 6 characters, so "dock01" and "DOCKAB" pass but
     * "dock1" and "dock001" do not.
     */
    public boolean accept(File directory, String name)
    { // accept only files named "DOCK<xx>" where <xx> could be any 2 characters
      String tmpName = name.toUpperCase();
      if (tmpName.length()==6 && tmpName.startsWith("DOCK"))
        return true;
      else
        return false;
    }
  }

  // Counts an error for the summary at the end of the run.
  public static void updateErrorCount()
  {
    errorCount += 1;
  }

  /**
   * No line terminator is added; callers pair this with sendLineFeed(). If outputFile is not open,
   * the exception is printed and the line is lost.
   */
  public static void writeLine(String data)
  {
    try
    {
      outputFile.write(data,0,data.length());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void sendLineFeed()
  {
    try
    {
      outputFile.newLine();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * This is the harness for invoking the program from the command line.
   * @param args optional request: -upgrade, -report or -revert
   */
   public static void main(String[] args)
   {
     // We have to set up an application context here so that the 'Client' objects will work correctly.
     JR_AppContext.setApplet(null); // sending null should indicate that we don't have an applet
     CNPGlobalAppContext.make(false, null); // also indicate that the AppContext is not an applet
     CNPGlobalAppContext.putProperty("USER", "");
     Client.initialize(null);  // gets the Client object ready to run in our env which in not an applet.

     try
     {
       // These objects are built only for their side effects and then discarded. If either fails,
       // the run exits with 12 before the log or report file exists.
       new EventModelMgr();
       new QueryModelMgr();
     }
     catch (Exception e)
     {
       e.printStackTrace();
       System.exit(12);
     }

     // Disconnect from the parent handlers and send the logging to our own files.
     try
     {
       // Without this, records would also reach the root console handler as well as the two files.
       logger.setUseParentHandlers(false);
       TraceControl.setupLogger(logger,"QueryHelper.log","QueryHelper.trace",Level.ALL);
       logger.entering("QueryHelper","main");
       logger.info("Version:  " + versionNumber);
       // The report is overwritten on every run and is created in the working directory.
       outputFile = new BufferedWriter(new FileWriter("report_custom_queries.txt"));

       boolean changesRequested = false;
       boolean removalRequested = false;

       // With no argument the run is report-only. Any arguments after the first are ignored.
       if (args.length>0)
       {
         if (!args[0].equalsIgnoreCase("-upgrade") &&
             !args[0].equalsIgnoreCase("-report") &&
             !args[0].equalsIgnoreCase("-revert") )
         {
           logger.info("Request must be either -upgrade, -report or -revert, not "+args[0]);
           logger.exiting("QueryHelper","main");
           System.out.println("Request must be either -upgrade, -report or -revert, not "+args[0]);
           // Exit code 8 marks a bad request, as distinct from 12, which marks a failure during
           // setup or processing.
           System.exit(8);
         }
         if (args[0].equalsIgnoreCase("-upgrade"))
         {
           changesRequested = true;
           removalRequested = false;
         }
         if (args[0].equalsIgnoreCase("-revert"))
         {
           changesRequested = true;
           removalRequested = true;
         }
       }
       // -revert sets both flags, so the removal text overrides the change text.
       String actionRequested = "Running report only";
       if (changesRequested)
         actionRequested = "Making changes to the database";
       if (removalRequested)
         actionRequested = "Removing changes from the database";
       logger.info(actionRequested);

       writeLine(border1);
       sendLineFeed();
       writeLine(border2);
       sendLineFeed();
       String tmpStr = "=  Report_Custom_Queries";
       // The text is padded to 99 characters and then closed with '='. For example, this
       // 24-character string gets 75 blanks. Text longer than 99 characters makes substring throw,
       // which ends the run with exit 12.
       writeLine(tmpStr+blanks.substring(0,100-tmpStr.length()-1)+"=");
       sendLineFeed();
       tmpStr = "=  "+actionRequested;
       writeLine(tmpStr+blanks.substring(0,100-tmpStr.length()-1)+"=");
       sendLineFeed();
       GregorianCalendar tmpCal = new GregorianCalendar();
       tmpStr = "=  "+tmpCal.getTime().toString();
       writeLine(tmpStr+blanks.substring(0,100-tmpStr.length()-1)+"=");
       sendLineFeed();
       writeLine(border2);
       sendLineFeed();
       writeLine(border1);
       sendLineFeed();

       sendLineFeed();

       // All of the work happens in the constructor. outputFile must already be open because every
       // report line goes through it.
       new QueryHelper(changesRequested, removalRequested);
       outputFile.close();
       outputFile = null;
     }
     catch (Exception e)
     {
       // This also catches a substring failure raised while padding an overlong report line.
       if (outputFile != null)
       {
         try { outputFile.close(); } catch (Exception e2) {}
       }
       e.printStackTrace();
       logger.exiting("QueryHelper","main");
       System.exit(12);
     }

     logger.exiting("QueryHelper","main");
     // The exit code is 0 even when errorCount is above zero. Errors only show up in the console
     // text and the report.
     System.exit(0);
   }


   /**
    * This is the actual constructor for the class.  Most of the critical work gets done here.
    * @param changesRequested means that actual changes will be made to the database - be careful using this!!
    * @param removalRequested means undo any changes already made
    */
   public QueryHelper(boolean changesRequested, boolean removalRequested)
   {
     logger.entering("QueryHelper","constructor");
     createBlockList();
     String tmpStr = null;
     // The dock files are listed from user.dir. The relative names are later opened against that
     // same directory.
     String tmpWorkingDirectory = System.getProperty("user.dir");

     // At this point, we need to find all "dock<xx>" files where <xx> could be anything.
     Vector tablesAndColumnsList = new Vector();
     String[] tmpList = new File(tmpWorkingDirectory).list(new DOCFilter());

     // The constructor exits with 12 here, so main never reaches its close of the report file and
     // it is closed here.
     if (tmpList==null || tmpList.length==0)
     {
       System.out.println("\n*** No dock<xx> files in directory ***");
       System.out.println("Copy from the 'cnps' directory in order to run the utility");
       try { outputFile.close(); } catch (Exception e) {}
       System.exit(12);
     }

     // Now we parse each of the files.
     for (int j=0; tmpList != null && j < tmpList.length ; j++)
     {
       writeLine(border1);
       sendLineFeed();
       writeLine(border2);
       sendLineFeed();
       tmpStr = "=  Input file:  " + tmpList[j];
       writeLine(tmpStr+blanks.substring(0,100-tmpStr.length()-1)+"=");
       sendLineFeed();
       DOCParser2 oneParser = new DOCParser2(new File(tmpList[j]),removalRequested);
       DOCParser2.ModifiedTable[] tmpTables = oneParser.getModifiedTables();
       if (tmpTables == null || tmpTables.length == 0)
       {
         tmpStr = "=      No tables with new columns";
         writeLine(tmpStr+blanks.substring(0,100-tmpStr.length()-1)+"=");
         sendLineFeed();
       }
       else
       {
         for (int a=0; a < tmpTables.length; a++)
         {
           // Tables from all dock files are pooled. A table listed in several files is matched
           // once for each entry.
           tablesAndColumnsList.addElement(tmpTables[a]); // save for use later
           tmpStr = "=      "+tmpTables[a].tableName;
           writeLine(tmpStr+blanks.substring(0,100-tmpStr.length()-1)+"=");
           sendLineFeed();
           for (int b=0; b < tmpTables[a].columnNamePairs.length; b++)
           {
             tmpStr = "=          "+tmpTables[a].columnNamePairs[b][0]+" --> "+tmpTables[a].columnNamePairs[b][1];
             writeLine(tmpStr+blanks.substring(0,100-tmpStr.length()-1)+"=");
             sendLineFeed();
           }
         }
       }
       writeLine(border2);
       sendLineFeed();
       writeLine(border1);
       sendLineFeed();

       sendLineFeed();
     }

     // At this point, we should have all of the table names and column names which have to be changed.
     // Now we have to go through the database and
     // (a) find all of the custom queries
     // (b) for each, see if it has any of the table names we've listed as having column name changed
     // (c) if (b) then we must make our changes
     //
     if (tablesAndColumnsList.size() > 0)
     {
       DOCParser2.ModifiedTable[] changedTables = new DOCParser2.ModifiedTable[tablesAndColumnsList.size()];
       for (int tableIndex=0; tableIndex < tablesAndColumnsList.size(); tableIndex++)
       {
         changedTables[tableIndex] = (DOCParser2.ModifiedTable)tablesAndColumnsList.elementAt(tableIndex);
       }
       logger.info("found "+Integer.toString(tablesAndColumnsList.size())+" tables");

       int replacements = 0;
       int blocked = 0;
       int mods = 0;
       int strangeCases = 0;
       // Each row holds ID, NAME and QUERY text in that order. If the result is null, no queries
       // are scanned but the summary is still written with zero counts.
       Object queryResults[][] = DBReader.getQueries();
       if (queryResults != null)
       {
         logger.info("found queries");
         for (int c=0; c<queryResults.length; c++)
         {
           logger.fine("ID = "+queryResults[c][0].toString());
           logger.fine("Name = "+queryResults[c][1].toString());
           logger.fine("QUERY = "+queryResults[c][2].toString());

           ReportOrChange tmpBreaker = null;
           // The check ignores case but not leading whitespace, so " select ..." goes to
           // QueryBreaker.
           if (queryResults[c][2].toString().toUpperCase().startsWith("SELECT"))
             tmpBreaker = new SQLBreaker(queryResults[c][2].toString());
           else
             tmpBreaker = new QueryBreaker(queryResults[c][2].toString());

           if (tmpBreaker.isOk())
           {
             logger.info("query parsed ok");
             // It's pretty simple, we look at each table in the list from the dock's and
             // see if it appears in the query.  If yes, then we make the substitution
             // (or remove it) and report it.  ---  tblName, columnNamePairs
             for (int v=0; v<changedTables.length; v++)
             {
               // Each call starts from the text left by the previous call, so substitutions for
               // different tables accumulate.
               tmpBreaker.match(changedTables[v].tableName, changedTables[v].columnNamePairs);
             }
             if (tmpBreaker.isQueryModified())
             {
               // mods counts every query that needs a change, in every mode. replacements counts
               // only successful database writes.
               mods += 1;

               // These per-query boxes are sized to their own text rather than to the 100-column
               // border.
               tmpStr = "=   "+queryResults[c][0].toString()+" / "+queryResults[c][1].toString()+"   =";
               String tmpStr2 = equalSigns.substring(0,tmpStr.length());
               String tmpStr3 = "="+blanks.substring(0,tmpStr.length()-2)+"=";
               writeLine(tmpStr2);
               sendLineFeed();
               writeLine(tmpStr3);
               sendLineFeed();
               writeLine(tmpStr);
               sendLineFeed();
               writeLine(tmpStr3);
               sendLineFeed();
               writeLine(tmpStr2);
               sendLineFeed();
               sendLineFeed();

               tmpBreaker.report();

               String tmpQuery = tmpBreaker.getChangedQuery();
               sendLineFeed();
               writeLine("Original");
               sendLineFeed();
               dumpLongLine(queryResults[c][2].toString());
               sendLineFeed();
               writeLine("Revised");
               sendLineFeed();
               dumpLongLine(tmpQuery);
               sendLineFeed();

               logger.info("    "+queryResults[c][0]+" -- "+queryResults[c][1]);
               logger.info(queryResults[c][2].toString()+"\n ---"+tmpQuery+"\n");

               if (changesRequested)
               {
                 logger.info("trying to upgrade");
                 if (!checkBlockedList(queryResults[c][0].toString()))
                 {
                   // Quotes are doubled only in the value sent to the database. The report shows
                   // the revised query unescaped.
                   if (DBWriter.replaceSQL(queryResults[c][0].toString(),formatQuery(tmpQuery)))
                   {
                     replacements += 1;

                     tmpStr = "=  Row successfully modified =";
                     tmpStr2 = equalSigns.substring(0,tmpStr.length());
                     tmpStr3 = "="+blanks.substring(0,tmpStr.length()-2)+"=";
                     writeLine(tmpStr2);
                     sendLineFeed();
                     writeLine(tmpStr3);
                     sendLineFeed();
                     writeLine(tmpStr);
                     sendLineFeed();
                     writeLine(tmpStr3);
                     sendLineFeed();
                     writeLine(tmpStr2);
                     sendLineFeed();
                     sendLineFeed();
                   }
                   else
                   {
                     // A failed write raises errorCount, which triggers the console error notice
                     // at the end of the run.
                     updateErrorCount();
                     tmpStr = "=  Error:  query not modified  =";
                     tmpStr2 = equalSigns.substring(0,tmpStr.length());
                     tmpStr3 = "="+blanks.substring(0,tmpStr.length()-2)+"=";
                     writeLine(tmpStr2);
                     sendLineFeed();
                     writeLine(tmpStr3);
                     sendLineFeed();
                     writeLine(tmpStr);
                     sendLineFeed();
                     writeLine(tmpStr3);
                     sendLineFeed();
                     writeLine(tmpStr2);
                     sendLineFeed();
                     sendLineFeed();
                   }
                 }
                 else
                 {
                   blocked += 1;
                   logger.info("upgrade blocked");
                   tmpStr = "=  ID "+queryResults[c][0].toString()+" on blocked list  =";
                   tmpStr2 = equalSigns.substring(0,tmpStr.length());
                   tmpStr3 = "="+blanks.substring(0,tmpStr.length()-2)+"=";
                   writeLine(tmpStr2);
                   sendLineFeed();
                   writeLine(tmpStr3);
                   sendLineFeed();
                   writeLine(tmpStr);
                   sendLineFeed();
                   writeLine(tmpStr3);
                   sendLineFeed();
                   writeLine(tmpStr2);
                   sendLineFeed();
                   sendLineFeed();
                 }
               }
               else
               {
                 // report only: just note that the query is on the blocked list
                 if (checkBlockedList(queryResults[c][0].toString()))
                 {
                   logger.info("upgrade would be blocked, but this is a report");
                   writeLine("*** This query is on the blocked list ***");
                   sendLineFeed();
                   sendLineFeed();
                 }
               }
             }
           }
           else
           {
             tmpStr = "=   "+queryResults[c][0].toString()+" / "+queryResults[c][1].toString()+"   =";
             String tmpStr2 = equalSigns.substring(0,tmpStr.length());
             String tmpStr3 = "="+blanks.substring(0,tmpStr.length()-2)+"=";
             writeLine(tmpStr2);
             sendLineFeed();
             writeLine(tmpStr3);
             sendLineFeed();
             writeLine(tmpStr);
             sendLineFeed();
             writeLine(tmpStr3);
             sendLineFeed();
             writeLine(tmpStr2);
             sendLineFeed();
             sendLineFeed();

             writeLine("Unparsed");
             sendLineFeed();

             tmpBreaker.writeProblemMessages();
             dumpLongLine(queryResults[c][2].toString());
             sendLineFeed();

             strangeCases += tmpBreaker.reportErrors();

             sendLineFeed();
           }
         }
       }

       String tmpString = "=  "+Integer.toString(mods);
       if (!removalRequested)
       {
         tmpString = tmpString+" queries need to be upgraded";
       }
       else
       {
         tmpString = tmpString+" queries need to be restored";
       }
       tmpString = tmpString+blanks.substring(0,100-tmpString.length()-1)+"=";
       sendLineFeed();
       writeLine(border1);
       sendLineFeed();

       writeLine(border2);
       sendLineFeed();

       writeLine(tmpString);
       sendLineFeed();
       String tmpMod = "=  "+Integer.toString(replacements);
       if (!removalRequested)
       {
         tmpMod = tmpMod+" queries were upgraded";
       }
       else
       {
         tmpMod = tmpMod+" queries were restored";
       }
       writeLine(tmpMod+blanks.substring(0,100-tmpMod.length()-1)+"=");
       sendLineFeed();

       if (changesRequested)
       {
         // blocked can only be above zero in change mode, so this line is written only then.
         String blockedMsg = "=  "+Integer.toString(blocked)+" queries were blocked";
         writeLine(blockedMsg+blanks.substring(0,100-blockedMsg.length()-1)+"=");
         sendLineFeed();
       }
       if (strangeCases > 0)
       {
         // This sums reportErrors() over all unparsed queries, and each SQLBreaker contributes at
         // most 1.
         tmpMod = "=  Information:  "+Integer.toString(strangeCases)+" queries were not parsed";
         writeLine(tmpMod+blanks.substring(0,100-tmpMod.length()-1)+"=");
         sendLineFeed();
       }

       writeLine(border2);
       sendLineFeed();
       writeLine(border1);
       sendLineFeed();

       if (errorCount > 0)
       {
         System.out.println("\n\n*** ERRORS DURING RUN ***\n");
         System.out.println("Check 'report_custom_queries.txt' for more details.");
         System.out.println("   (Search for \"ERROR:\" in the file.)");
         System.out.println("The 'QueryHelper.log' may also have information.");
       }
       else
         System.out.println("Run completed successfully");
       logger.exiting("QueryHelper","constructor");
     }
     else
     {
       // In this case the report file holds only the headers, with no summary box.
       logger.info("No tables and columns found");
       logger.exiting("QueryHelper","constructor");
       System.out.println("No new column names found.");
     }
   }


   /**
    * This routine will get the SQL which should not be 'touched'.  It is in a file in the
    * working directory.  We parse the file and put each line into the block list.
    * This file is optional.
    */
   private void createBlockList()
   {
     logger.entering("QueryHelper","createBlockList");
     try
     {
       // The file is looked up in the working directory. If it is absent, nothing is blocked.
       File inputFile = new File("report_custom_queries.block");
       if (inputFile.exists())
       {
         BufferedReader blockFileReader = new BufferedReader(new FileReader(inputFile));
         String tmpLine = null;
         while ((tmpLine = blockFileReader.readLine()) != null)
         {
           // A blank line becomes an empty entry, which can only match an empty ID.
           tmpLine = tmpLine.trim();
           blockedList.addElement(tmpLine);
           logger.info("blocking:  "+tmpLine);
         }
         blockFileReader.close();
       }
     } catch (Exception e
     ) {
       // An unread block list would leave queries unprotected, so the run stops with exit 12.
       throw new RuntimeException(e);
     }
     logger.exiting("QueryHelper","createBlockList");
   }


   /**
    * Check to see if a specific "ID" value is on the blocked list.
    */
   private boolean checkBlockedList(String tmpID)
   {
     for (int m=0; m<blockedList.size(); m++)
     {
       if (tmpID.equals(blockedList.elementAt(m).toString()))
         return true;
     }
     return false;
   }


   /**
    * When we make the update, we have to convert single quotes to double
    * single quotes if they are embedded in the user's query text.
    */
   private String formatQuery(String desiredValue)
   {
     // Single quotes are doubled so the text can be embedded in a quoted SQL literal, for example
     // a'b becomes a''b.
     int position = 0;
     if (desiredValue.indexOf("'") < 0)
       return desiredValue;
     else
     {
       position = desiredValue.indexOf("'");
       while (position >= 0)
       {
         desiredValue = desiredValue.substring(0,position)+"'"+desiredValue.substring(position);
         // Searching from position+2 skips the pair just created, so each original quote is
         // doubled once.
         position = desiredValue.indexOf("'",position+2);
       }
       return desiredValue;
     }
   }


   /**
    * Depending on how we got the SQL, it may be longer than the output report line length.  We
    * need to insert carriage returns in the middle.
    */
   private void dumpLongLine(String tmpQuery)
   {
     // The text is emitted in 100-character pieces. For example, 250 characters give lines of 100,
     // 100 and 50. An empty string still writes one empty line.
     while (tmpQuery.length() > 100)
     {
       writeLine(tmpQuery.substring(0,100));
       sendLineFeed();
       tmpQuery = tmpQuery.substring(100);
     }
     writeLine(tmpQuery);
     sendLineFeed();
   }

}
