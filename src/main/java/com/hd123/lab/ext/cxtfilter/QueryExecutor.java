/*
 * Runs a definition-driven query and returns the total plus one map per row, keyed by the
 * definition's result names. One variant uses JPA native queries through an EntityManager; the
 * other uses plain JDBC with a Hibernate Dialect for paging. Both resolve the definition path
 * against the servlet context, build a QueryBuilder, and run the count first, skipping the select
 * when the total is zero. Filter parameters are bound by position starting at 1 in both
 * statements.
 */
package com.hd123.lab.ext.cxtfilter;

import com.hd123.lab.ext.type.ExtResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.dialect.Dialect;

/**
 * 执行查询
 *
 */
public class QueryExecutor {

  /**
   * Paging uses setFirstResult/setMaxResults. Row values are matched to result names by position,
   * so the select's column order must follow resultFields.
   */
  public ExtResponse jdbcFilter(EntityManager em, HttpServletRequest req, String qdFileName, String filter, String sort, Integer start,
      Integer limit) throws Exception {
    ExtResponse ret = new ExtResponse();
    ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

    String qdJsFileName = req.getSession().getServletContext().getRealPath(qdFileName);
    QueryBuilder builder = new QueryBuilder().setQdJsFileName(qdJsFileName).setFilter(filter).setSort(sort).build();

    String countSql = builder.getCountSql();
    String selectSql = builder.getSelectSql();
    List<Object> params = builder.getParams();

    Query countQuery = em.createNativeQuery(countSql);
    for (int i = 0; i < params.size(); i++) {
      countQuery.setParameter(i + 1, params.get(i));
    }
    ret.setTotal((Number) countQuery.getSingleResult());

    if (ret.getTotal().longValue() == 0)
      return ret;

    Query selectQuery = em.createNativeQuery(selectSql);
    for (int i = 0; i < params.size(); i++) {
      selectQuery.setParameter(i + 1, params.get(i));
    }
    if (start != null)
      selectQuery.setFirstResult(start);
    if (limit != null)
      selectQuery.setMaxResults(limit);
    List<Object[]> rs = selectQuery.getResultList();
    List<String> alias = builder.getResultNames();
    for (Object[] row : rs) {
      HashMap<String, Object> rec = new HashMap<String, Object>();
      for (int i = 0; i < row.length; i++) {
        // Each column index needs a matching name; a row with more columns than resultFields makes
        // alias.get throw.
        rec.put(alias.get(i), row[i]);
      }
      data.add(rec);
    }
    ret.setData(data);
    return ret;
  }

  /**
   * The dialect rewrites the select with a limit clause, and its limit placeholders are bound
   * after the filter parameters.
   */
  public ExtResponse jdbcFilter(Dialect dialect, Connection conn, HttpServletRequest req, String qdFileName, String filter, String sort, Integer start,
      Integer limit) throws Exception {
    ExtResponse ret = new ExtResponse();
    ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

    String qdJsFileName = req.getSession().getServletContext().getRealPath(qdFileName);
    QueryBuilder builder = new QueryBuilder().setQdJsFileName(qdJsFileName).setFilter(filter).setSort(sort).build();

    String countSql = builder.getCountSql();
    String selectSql = builder.getSelectSql();
    // A null or non-positive limit means no paging, matching the early return in
    // bindLimitParameters, so the SQL and the bound values agree.
    if (limit != null && limit > 0) {
      selectSql = dialect.getLimitString(selectSql, start == null ? 0 : start, limit);
    }
    List<Object> params = builder.getParams();

    ResultSet rs;

    PreparedStatement countQuery = conn.prepareStatement(countSql);
    try {
      for (int i = 0; i < params.size(); i++) {
        countQuery.setObject(i + 1, params.get(i));
      }
      rs = countQuery.executeQuery();
      // The count query is expected to return one row, and its first column is read as an int.
      rs.next();
      ret.setTotal(rs.getInt(1));
    } finally {
      countQuery.close();
    }

    if (ret.getTotal().longValue() == 0)
      return ret;

    PreparedStatement selectQuery = conn.prepareStatement(selectSql);
    try {
      for (int i = 0; i < params.size(); i++) {
        selectQuery.setObject(i + 1, params.get(i));
      }
      // Limit placeholders follow the filter placeholders, so their first index is params.size() +
      // 1.
      bindLimitParameters(selectQuery, params.size() + 1, start, limit, dialect);
      rs = selectQuery.executeQuery();
      int columnCount = rs.getMetaData().getColumnCount();
      List<String> alias = builder.getResultNames();
      while (rs.next()) {
        HashMap<String, Object> rec = new HashMap<String, Object>();
        for (int i = 0; i < columnCount; i++) {
          rec.put(alias.get(i), rs.getObject(i + 1));
        }
        data.add(rec);
      }
    } finally {
      selectQuery.close();
    }
    ret.setData(data);
    return ret;
  }

  /**
   * Binds the dialect's limit placeholders. Example with 3 filter params, start 20, limit 10, a
   * dialect that supports offsets and binds in normal order without useMaxForLimit: firstRow goes
   * to index 4 and limit 10 to index 5. When firstRow is 0 and limits are not forced, only the
   * limit is bound, at index 4. With useMaxForLimit, the last value is limit + firstRow.
   */
  private void bindLimitParameters(PreparedStatement statement, int index, Integer start, Integer limit, Dialect dialect) throws SQLException {
    if (limit == null || limit <= 0)
      return;
    if (start == null)
      start = 0;
    int firstRow = dialect.convertToFirstRowValue(start);
    int lastRow = dialect.useMaxForLimit() ? limit + firstRow : limit;
    boolean hasFirstRow = dialect.supportsLimitOffset() && (firstRow > 0 || dialect.forceLimitUsage());
    boolean reverse = dialect.bindLimitParametersInReverseOrder();
    if (hasFirstRow) {
      statement.setInt(index + (reverse ? 1 : 0), firstRow);
    }
    statement.setInt(index + (reverse || !hasFirstRow ? 0 : 1), lastRow);
  }
}
