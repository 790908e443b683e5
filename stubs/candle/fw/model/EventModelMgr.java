package candle.fw.model;

/*
 * Stand-in for the query server's event model manager, which can't be had: the utility only makes
 * one, so there is nothing for it to do.
 */
public class EventModelMgr
{
  public EventModelMgr()
  {
  }
}
