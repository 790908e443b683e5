package candle.fw.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Stand-in for the query server's request, which can't be had: it runs the two requests the
 * utility sends against the query store's table QUERIES (ID, NAME, QUERY).  GetQueries reads the
 * rows; SetQuery writes the QUERY constraint to the row of the ID constraint, turning each doubled
 * single quote back into one, as the server does when it puts the text into an SQL literal.
 */
public class PBasedRequest
{
  private String requestName;
  private QueryModelMgr manager;
  private int pullSize = Integer.MAX_VALUE;
  private Hashtable constraints = new Hashtable();
  private Object result = null;

  public PBasedRequest(String a, int b, String c, String requestName, QueryModelMgr manager)
  {
    this.requestName = requestName;
    this.manager = manager;
  }

  public void setPullSize(int pullSize)
  {
    this.pullSize = pullSize;
  }

  public void addConstraints(PropertySet props)
  {
    constraints.putAll(props.properties);
  }

  public void execute() throws Exception
  {
    if (requestName.equals("GetQueries"))
    {
      PreparedStatement stmt = manager.connection.prepareStatement("SELECT ID, NAME, QUERY FROM QUERIES ORDER BY ID");
      ResultSet rs = stmt.executeQuery();
      int columnCount = rs.getMetaData().getColumnCount();
      Vector rows = new Vector();
      while (rows.size() < pullSize && rs.next())
      {
        Object[] row = new Object[columnCount];
        for (int i = 0; i < columnCount; i++)
          row[i] = rs.getObject(i + 1);
        rows.addElement(row);
      }
      stmt.close();
      result = new PBasedTable(rows, columnCount);
    }
    else if (requestName.equals("SetQuery"))
    {
      PreparedStatement stmt = manager.connection.prepareStatement("UPDATE QUERIES SET QUERY = ? WHERE ID = ?");
      stmt.setString(1, constraints.get("QUERY").toString().replace("''", "'"));
      stmt.setString(2, constraints.get("ID").toString());
      int count = stmt.executeUpdate();
      stmt.close();
      if (count == 0)
        throw new Exception("no query with ID " + constraints.get("ID"));
    }
    else
      throw new Exception("unknown request " + requestName);
  }

  public Object getResult()
  {
    return result;
  }
}
