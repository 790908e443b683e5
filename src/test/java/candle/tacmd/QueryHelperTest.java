/*
 * Each test fills a fresh temporary directory, runs QueryHelper with one request flag in a child
 * process, and then checks the exit code, the report file and the console output. It reads QUERIES
 * back over JDBC to see what the child wrote. Rows are read in ID order, so index i holds row ID
 * i+1: row 3 is updated by ID 3 and read as get(2).
 */
package candle.tacmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * Runs QueryHelper as a user does, in a child JVM whose working directory holds the example's dock
 * file, a second table after it, and a store made from the example's SQL.
 */
class QueryHelperTest
{
  /**
   * Row 1 exactly as the script loads it; -report must leave it unchanged.
   */
  static final String ORIGINAL_SELECT = "SELECT DELTADAL, ORIGINNODE FROM ULLEVTSYND WHERE ORIGINNODE = 'Primary:HUB'";
  /**
   * Row 3 as loaded, which -revert must restore.
   */
  static final String ORIGINAL_EMBEDDED = "tableCount=0@sql=SELECT DELTADAL FROM ULLEVTSYND@";

  @TempDir
  Path dir;

  @BeforeEach
  void setUp() throws Exception
  {
    // Appends a KRASYS table with a NODE to #NODE pair to the example dock file, so the report
    // covers two tables.
    Files.writeString(dir.resolve("dock01"), Files.readString(Path.of("example/dock01"))
        + "*TABLE: KRASYS\n*ATTR: NODE\n*COLUMN: NODE\n*ATTR: NODE_U\n*COLUMN: #NODE\n");
    // Builds an H2 store named cnps in the temporary directory; the stub QueryModelMgr opens
    // ./cnps by default, and the child's working directory is this directory, so both use the same
    // store.
    RunScript.execute(url(), "", "", "example/queries.sql", null, false);
  }

  String url()
  {
    return "jdbc:h2:" + dir.resolve("cnps");
  }

  int run(String arg) throws Exception
  {
    // Uses the running JVM's java binary and class path, so the child sees the same classes and
    // the H2 driver; stdout and stderr both go to console.txt.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "candle.tacmd.QueryHelper", arg)
        .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
    // The child's exit code, which the tests check against 0 or 8.
    return p.waitFor();
  }

  String report() throws Exception
  {
    return Files.readString(dir.resolve("report_custom_queries.txt"));
  }

  List<String> queries() throws Exception
  {
    List<String> queries = new ArrayList<>();
    try (Connection c = DriverManager.getConnection(url()))
    {
      ResultSet rs = c.createStatement().executeQuery("SELECT QUERY FROM QUERIES ORDER BY ID");
      while (rs.next())
        queries.add(rs.getString(1));
    }
    return queries;
  }

  @Test
  void reportListsChangesAndLeavesStore() throws Exception
  {
    assertEquals(0, run("-report"));
    String report = report();
    assertTrue(report.contains("=          DELTADAL --> #DELTADAL"));
    assertTrue(report.contains("=      KRASYS"));
    assertTrue(report.contains("table1.column1.name=ORIGINNODE should be changed to table1.column1.name=#ORIGINNODE"));
    assertTrue(report.contains("SELECT #DELTADAL, #ORIGINNODE FROM ULLEVTSYND WHERE #ORIGINNODE = 'Primary:HUB'"));
    // Cuts the report from query 3's heading to the next "Original", so the count below covers
    // only that query.
    String embedded = report.substring(report.indexOf("3 / Embedded"), report.indexOf("Original", report.indexOf("3 / Embedded")));
    // With limit -1, split keeps trailing empty pieces, so the number of pieces minus one equals
    // the number of occurrences: exactly one replacement.
    assertEquals(1, embedded.split("Replaced 'DELTADAL' with '#DELTADAL'", -1).length - 1);
    assertTrue(report.contains("=  3 queries need to be upgraded"));
    // -report writes nothing back to the store, so no query counts as upgraded.
    assertTrue(report.contains("=  0 queries were upgraded"));
    assertTrue(report.contains("=  Information:  1 queries were not parsed"));
    assertTrue(Files.readString(dir.resolve("console.txt")).contains("Run completed successfully"));
    assertEquals(ORIGINAL_SELECT, queries().get(0));
  }

  @Test
  void upgradeWritesRevisedQueriesExceptBlocked() throws Exception
  {
    // The block file lists ID 2, so -upgrade skips that row; rows 1 and 3 are rewritten and row 2
    // stays as loaded.
    Files.writeString(dir.resolve("report_custom_queries.block"), "2\n");
    assertEquals(0, run("-upgrade"));
    List<String> queries = queries();
    assertEquals("SELECT #DELTADAL, #ORIGINNODE FROM ULLEVTSYND WHERE #ORIGINNODE = 'Primary:HUB'", queries.get(0));
    assertEquals("tableCount=1@table1.name=ULLEVTSYND@table1.column1.name=ORIGINNODE@", queries.get(1));
    assertEquals("tableCount=0@sql=SELECT #DELTADAL FROM ULLEVTSYND@", queries.get(2));
    assertTrue(report().contains("=  2 queries were upgraded"));
    assertTrue(report().contains("=  1 queries were blocked"));
  }

  @Test
  void revertRestoresOriginalNames() throws Exception
  {
    try (Connection c = DriverManager.getConnection(url()))
    {
      // Puts the revised form into row 3 first, so -revert has a #DELTADAL to turn back.
      c.createStatement().executeUpdate("UPDATE QUERIES SET QUERY = 'tableCount=0@sql=SELECT #DELTADAL FROM ULLEVTSYND@' WHERE ID = 3");
    }
    assertEquals(0, run("-revert"));
    assertEquals(ORIGINAL_EMBEDDED, queries().get(2));
    assertTrue(report().contains("=          #DELTADAL --> DELTADAL"));
    assertTrue(report().contains("=  1 queries were restored"));
  }

  @Test
  void wrongRequestExitsWith8() throws Exception
  {
    // An unknown flag ends the child with exit code 8 and names the allowed requests on the
    // console.
    assertEquals(8, run("-other"));
    assertTrue(Files.readString(dir.resolve("console.txt")).contains("Request must be either -upgrade, -report or -revert, not -other"));
  }
}
