/*
 * Runs both executor variants against the H2 database of the persistence unit "example". The
 * factory is opened once per class and set into the controller's private emf by reflection, since
 * no Spring context runs, and it is closed after the last test. Each test gets a new request whose
 * servlet context reads files under example/webapp, so "/qd/items.js" resolves there.
 */
package com.hd123.lab.ext.cxtfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hd123.lab.ext.example.ExampleController;
import com.hd123.lab.ext.type.ExtResponse;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.dialect.H2Dialect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Both variants, called as the example's controller calls them, read its item table through its
 * definition file /qd/items.js.
 */
public class QueryExecutorTest {
  /**
   * Sorting on price descending makes which rows land on a page predictable.
   */
  private static final String SORT = "[{\"property\":\"price\",\"direction\":\"desc\"}]";
  /**
   * Selects no row, to show the empty-result case.
   */
  private static final String NO_MATCH = "[{\"property\":\"code:=\",\"value\":\"zz\"}]";
  private static EntityManagerFactory emf;
  private static ExampleController controller = new ExampleController();
  private MockHttpServletRequest req = new MockHttpServletRequest(new MockServletContext("example/webapp", new FileSystemResourceLoader()));

  @BeforeClass
  public static void open() {
    emf = Persistence.createEntityManagerFactory("example");
    ReflectionTestUtils.setField(controller, "emf", emf);
  }

  @AfterClass
  public static void close() {
    emf.close();
  }

  @Test
  public void jdbcGivesTotalAndPage() throws Exception {
    // With start 1 and limit 2, total still counts all 4 rows. The page holds the second and third
    // rows by price: id 1004 and then Apple. Rows are maps keyed by result names such as itemName,
    // not by column names.
    ExtResponse rsp = controller.list(req, null, SORT, 1, 2);
    assertEquals(4, rsp.getTotal().intValue());
    List<Map<String, Object>> rows = rsp.getData();
    assertEquals(2, rows.size());
    assertEquals("1004", rows.get(0).get("id"));
    assertEquals("Apple", rows.get(1).get("itemName"));
    assertEquals(new HashSet<>(Arrays.asList("id", "code", "itemName", "price", "created")), rows.get(0).keySet());

    // When nothing matches, total is 0 and data is null, not an empty list.
    rsp = controller.list(req, NO_MATCH, SORT, 0, 2);
    assertEquals(0, rsp.getTotal().intValue());
    assertNull(rsp.getData());
  }

  @Test
  public void jdbcClosesItsStatements() throws Exception {
    List<Statement> statements = new ArrayList<>();
    try (Connection conn = DriverManager.getConnection((String) emf.getProperties().get("javax.persistence.jdbc.url"))) {
      // The proxy passes every call to the real connection and records each Statement it returns.
      Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
          (proxy, method, args) -> {
            Object result = method.invoke(conn, args);
            if (result instanceof Statement)
              statements.add((Statement) result);
            return result;
          });
      new QueryExecutor().jdbcFilter(new H2Dialect(), recording, req, "/qd/items.js", null, SORT, 0, 2);
      // The count query and the select query give exactly two statements, and both must be closed
      // before jdbcFilter returns. The connection itself is closed by the outer try.
      assertEquals(2, statements.size());
      for (Statement statement : statements)
        assertTrue(statement.isClosed());
    }
  }

  @Test
  public void jpaGivesTheSameAnswers() throws Exception {
    // The JPA variant must give the same total and the same row maps as the JDBC variant for the
    // same arguments.
    ExtResponse rsp = controller.listJpa(req, null, SORT, 1, 2);
    assertEquals(4, rsp.getTotal().intValue());
    assertEquals(controller.list(req, null, SORT, 1, 2).getData(), rsp.getData());

    rsp = controller.listJpa(req, NO_MATCH, SORT, 0, 2);
    assertEquals(0, rsp.getTotal().intValue());
    assertNull(rsp.getData());
  }
}
