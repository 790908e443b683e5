/*
 * Checks the two query rewriters on small inputs: SQLBreaker for plain SQL text and QueryBreaker
 * for '@'-separated key=value text. Each test builds a breaker from one query, calls match with a
 * table name and column pairs, then reads the rewritten text, the report or the parse status.
 */
package candle.tacmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BreakerTest
{
  /**
   * Each pair is {old name, new name}, and match puts the second in place of the first.
   */
  static final String[][] PAIRS = {{"DELTADAL", "#DELTADAL"}};

  @Test
  void sqlBreakerReplacesEachNameForm()
  {
    SQLBreaker breaker = new SQLBreaker("select CNPS.ULLEVTSYND.DELTADAL, ULLEVTSYND.deltadal, DELTADAL from ULLEVTSYND");
    // A table name the query does not mention leaves the query unmodified.
    breaker.match("OTHER", PAIRS);
    assertFalse(breaker.isQueryModified());
    breaker.match("ULLEVTSYND", PAIRS);
    // Plain, table-qualified and schema-qualified forms are all rewritten, and lowercase
    // "deltadal" is matched as well; the three replacements give three report entries.
    assertEquals("select CNPS.ULLEVTSYND.#DELTADAL, ULLEVTSYND.#DELTADAL, #DELTADAL from ULLEVTSYND", breaker.getChangedQuery());
    assertEquals(3, breaker.getReport().size());
  }

  @Test
  void sqlBreakerReportsParseProblems()
  {
    assertFalse(new SQLBreaker("UPDATE T SET A=1").isOk());
    assertEquals("query does not start with 'SELECT'", new SQLBreaker("UPDATE T SET A=1").getParseProblem());
    assertEquals("query does not have 'FROM' clause", new SQLBreaker("SELECT 1").getParseProblem());
  }

  @Test
  void queryBreakerChecksTableNumber()
  {
    // The column is rewritten only under table2, the number whose name is ULLEVTSYND; table1's
    // DELTADAL belongs to OTHER and stays.
    QueryBreaker breaker = new QueryBreaker("tableCount=2@table1.name=OTHER@table2.name=ULLEVTSYND@table1.column1.name=DELTADAL@table2.column1.name=DELTADAL@");
    assertTrue(breaker.isOk());
    breaker.match("ULLEVTSYND", PAIRS);
    assertEquals("tableCount=2@table1.name=OTHER@table2.name=ULLEVTSYND@table1.column1.name=DELTADAL@table2.column1.name=#DELTADAL@", breaker.getChangedQuery());
  }

  @Test
  void queryBreakerRejectsPieceWithoutEqualSign()
  {
    // One piece without '=' makes the whole text fail to parse.
    assertFalse(new QueryBreaker("tableCount=1@garbage@").isOk());
  }
}
