package candle.fw.model;

/*
 * Stand-in for the query server's request factory, which can't be had: it makes a request on the
 * query model manager.
 */
public class RequestFactory
{
  public static PBasedRequest makeRequest(String a, int b, String c, String requestName) throws Exception
  {
    return new PBasedRequest(a, b, c, requestName, QueryModelMgr.make());
  }
}
