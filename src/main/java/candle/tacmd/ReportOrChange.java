package candle.tacmd;

/*
 * This is the interface for the actual "work horses" of QueryHelper which are
 * responsible for doing the report or making the modifications.
 */
public interface ReportOrChange
{
  public boolean isOk();


  /**
   * This is called once per changed table, in turn, before isQueryModified() and getChangedQuery()
   * are read.
   */
  public void match(String aName, String[][] columns);

  public boolean isQueryModified();

  public void report();

  public int reportErrors();

  public String getChangedQuery();

  public void writeProblemMessages();
}
