package candle.fw.model;

import java.util.Vector;

/*
 * Stand-in for the query server's result table, which can't be had: rows of cells.
 */
public class PBasedTable
{
  private Vector rows;
  private int columnCount;

  PBasedTable(Vector rows, int columnCount)
  {
    this.rows = rows;
    this.columnCount = columnCount;
  }

  public int getRowCount()
  {
    return rows.size();
  }

  public int getColumnCount()
  {
    return columnCount;
  }

  public Object getCell(int row, int column)
  {
    return ((Object[])rows.elementAt(row))[column];
  }
}
