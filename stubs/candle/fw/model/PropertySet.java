package candle.fw.model;

import java.util.Hashtable;

/*
 * Stand-in for the query server's property set, which can't be had: named values that go with a
 * request.
 */
public class PropertySet
{
  Hashtable properties = new Hashtable();

  public void putProperty(String key, Object value)
  {
    properties.put(key, value);
  }
}
