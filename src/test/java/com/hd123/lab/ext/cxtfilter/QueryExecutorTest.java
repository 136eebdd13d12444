package com.hd123.lab.ext.cxtfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hd123.lab.ext.type.ExtResponse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.dialect.H2Dialect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

/**
 * Both variants read the example's item table through its definition file /qd/items.js.
 */
public class QueryExecutorTest {
  private static final String SORT = "[{\"property\":\"price\",\"direction\":\"desc\"}]";
  private static final String NO_MATCH = "[{\"property\":\"code:=\",\"value\":\"zz\"}]";
  private static EntityManagerFactory emf;
  private MockHttpServletRequest req = new MockHttpServletRequest(new MockServletContext("example/webapp", new FileSystemResourceLoader()));

  @BeforeClass
  public static void open() {
    emf = Persistence.createEntityManagerFactory("example");
  }

  @AfterClass
  public static void close() {
    emf.close();
  }

  private ExtResponse jdbc(String filter, Integer start, Integer limit) throws Exception {
    try (Connection conn = DriverManager.getConnection((String) emf.getProperties().get("javax.persistence.jdbc.url"))) {
      return new QueryExecutor().jdbcFilter(new H2Dialect(), conn, req, "/qd/items.js", filter, SORT, start, limit);
    }
  }

  private ExtResponse jpa(String filter, Integer start, Integer limit) throws Exception {
    EntityManager em = emf.createEntityManager();
    try {
      return new QueryExecutor().jdbcFilter(em, req, "/qd/items.js", filter, SORT, start, limit);
    } finally {
      em.close();
    }
  }

  @Test
  public void jdbcGivesTotalAndPage() throws Exception {
    ExtResponse rsp = jdbc(null, 1, 2);
    assertEquals(4, rsp.getTotal().intValue());
    List<Map<String, Object>> rows = rsp.getData();
    assertEquals(2, rows.size());
    assertEquals("1004", rows.get(0).get("id"));
    assertEquals("Apple", rows.get(1).get("itemName"));
    assertEquals(new HashSet<>(Arrays.asList("id", "code", "itemName", "price", "created")), rows.get(0).keySet());

    rsp = jdbc(NO_MATCH, 0, 2);
    assertEquals(0, rsp.getTotal().intValue());
    assertNull(rsp.getData());
  }

  @Test
  public void jpaGivesTheSameAnswers() throws Exception {
    ExtResponse rsp = jpa(null, 1, 2);
    assertEquals(4, rsp.getTotal().intValue());
    assertEquals(jdbc(null, 1, 2).getData(), rsp.getData());

    rsp = jpa(NO_MATCH, 0, 2);
    assertEquals(0, rsp.getTotal().intValue());
    assertNull(rsp.getData());
  }
}
