/*
 * Exposes the library's helpers as web endpoints. /list and /listJpa both run QueryExecutor over
 * the definition QD_FILE: one over a plain JDBC connection opened from the factory's URL with the
 * H2 dialect, the other through an EntityManager, and each closes what it opened. /qd returns the
 * QueryDefinition that QdHelper builds from the same request parameters. The other endpoints look
 * records up in the sample file SIMDATA through SimDataHelper and mostly wrap the result with
 * makeResponse. The only shared state is the injected emf, which Spring supplies or the tests set
 * by reflection.
 */
package com.hd123.lab.ext.example;

import com.hd123.lab.ext.cxtfilter.QueryExecutor;
import com.hd123.lab.ext.help.QdHelper;
import com.hd123.lab.ext.help.SimDataHelper;
import com.hd123.lab.ext.servlet.BusinessException;
import com.hd123.lab.ext.type.ExtResponse;
import com.hd123.rumba.commons.biz.query.QueryDefinition;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.dialect.H2Dialect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Calls each helper of the library from a request. Lists read the item table through the
 * definition file /qd/items.js, and sample records come from /simdata/items.json.
 */
@RestController
public class ExampleController {
  /**
   * A path inside the web application, not a file system path; the tests' request context is
   * rooted at example/webapp.
   */
  private static final String QD_FILE = "/qd/items.js";
  /**
   * A bare file name: SimDataHelperTest shows "items.json" being read from example/webapp/simdata.
   */
  private static final String SIMDATA = "items.json";

  /**
   * Set by field injection, so a controller made with new has a null emf until something assigns
   * it, as QueryExecutorTest does by reflection.
   */
  @Autowired
  private EntityManagerFactory emf;

  @GetMapping("/list")
  public ExtResponse list(HttpServletRequest req, String filter, String sort, Integer start, Integer limit) throws Exception {
    // The URL comes from the factory's own properties, so this connection reaches the same
    // database the JPA variant reads. The try block closes the connection only after the response
    // is built, so every row must be read before jdbcFilter returns.
    try (Connection conn = DriverManager.getConnection((String) emf.getProperties().get("javax.persistence.jdbc.url"))) {
      return new QueryExecutor().jdbcFilter(new H2Dialect(), conn, req, QD_FILE, filter, sort, start, limit);
    }
  }

  @GetMapping("/listJpa")
  public ExtResponse listJpa(HttpServletRequest req, String filter, String sort, Integer start, Integer limit) throws Exception {
    // Each request gets its own EntityManager, and the finally block closes it even when the query
    // throws.
    EntityManager em = emf.createEntityManager();
    try {
      return new QueryExecutor().jdbcFilter(em, req, QD_FILE, filter, sort, start, limit);
    } finally {
      em.close();
    }
  }

  @GetMapping("/qd")
  public QueryDefinition qd(String filter, String sort, Integer start, Integer limit) throws Exception {
    // The page comes from start and limit: QdHelperTest shows start 40 and limit 20 giving page 2
    // with size 20, and all nulls giving 0 and 0.
    return QdHelper.queryDefintion(filter, sort, start, limit);
  }

  @GetMapping("/echo")
  public void echo(HttpServletRequest req, String name, HttpServletResponse rsp) throws IOException {
    // The file's bytes go straight to the response. A name that leads out of /simdata, such as
    // "../qd/items.js", ends in FileNotFoundException.
    SimDataHelper.echo(req, name, rsp);
  }

  @GetMapping("/item")
  public ExtResponse item(HttpServletRequest req, String id) throws Exception {
    // The id is matched as a prefix, so "100" finds record 1001. A null record becomes a response
    // with success false and empty data.
    return SimDataHelper.makeResponse(SimDataHelper.getById(req, SIMDATA, id));
  }

  @GetMapping("/itemData")
  public ExtResponse itemData(HttpServletRequest req, String id) throws Exception {
    return SimDataHelper.makeResponse(SimDataHelper.getDataById(req, SIMDATA, id));
  }

  /**
   * An empty query would match every record, so it is refused.
   */
  @GetMapping("/suggest")
  public ExtResponse suggest(HttpServletRequest req, String query) throws Exception {
    // The servlet turns this exception into the body {"success":false, "message":"query is
    // required"}.
    if (query == null || query.isEmpty())
      throw new BusinessException("query is required");
    return SimDataHelper.makeResponse(SimDataHelper.suggest(req, SIMDATA, query));
  }

  /**
   * The codes are read from a JSON array in the body, and a malformed body is answered with 400
   * before this method runs. A POST is required, so a GET gets 405.
   */
  @PostMapping("/findMulti")
  public ExtResponse findMulti(HttpServletRequest req, @RequestBody String[] codes) throws Exception {
    return SimDataHelper.makeResponse(SimDataHelper.findMulti(req, SIMDATA, codes));
  }

  /**
   * notFound defaults to an empty array when absent. The result is returned as built, without
   * makeResponse.
   */
  @GetMapping("/findMultiDummy")
  public ExtResponse findMultiDummy(String[] codes, @RequestParam(defaultValue = "") String[] notFound) {
    return SimDataHelper.findMultiDummy(SIMDATA, codes, notFound);
  }
}
