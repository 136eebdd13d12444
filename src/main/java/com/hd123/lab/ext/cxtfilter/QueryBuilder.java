/*
 * Turns a filter string, a sort string and a query definition (a JSON object taken from a file or
 * from given source text) into a count SQL, a select SQL and an ordered list of bind parameters.
 * Callers set the inputs through the chained setters and then call build(); every getter reads
 * state that build() creates, so it must run first. build() groups the filters by property, wraps
 * each filter in an Expression, nests these as or-groups under one and-clause, and renders the
 * tree into a where text with ? placeholders that is substituted into the definition's templates.
 * QueryDefinition wraps the parsed JSON and turns each filter string into a typed bind value
 * according to the field's type.
 */
package com.hd123.lab.ext.cxtfilter;

import com.hd123.lab.ext.type.FilterParam;
import com.hd123.lab.ext.type.ListRequest;
import com.hd123.lab.ext.type.SortParam;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.tapestry5.json.JSONArray;
import org.apache.tapestry5.json.JSONObject;
import org.springframework.util.StreamUtils;

/**
 * 组装通用查询sql
 *
 */
public class QueryBuilder {

  public String getCountSql() {
    return countSql;
  }

  public String getSelectSql() {
    return selectSql;
  }

  public List<Object> getParams() {
    return params;
  }

  /**
   * Names come from the definition's resultFields in their declared order, which is the order
   * callers use to label result columns.
   */
  public List<String> getResultNames() {
    return qd.getResultNames();
  }

  /**
   * A missing or whitespace-only beforeSql is reported as null, so callers need only one null
   * check.
   */
  public String getBeforeSql() {
    String s = qd.getBeforeSql();
    if (s == null)
      return null;
    if (s.trim().length() == 0)
      return null;
    return s;
  }

  public String getAfterSql() {
    String s = qd.getAfterSql();
    if (s == null)
      return null;
    if (s.trim().length() == 0)
      return null;
    return s;
  }

  public Integer getStart() {
    return request.getStart();
  }

  public Integer getLimit() {
    return request.getLimit();
  }

  private String filter;
  private String sort;
  private String qdJsFileName;
  private String qdJsSource;

  private String countSql;
  private String selectSql;
  /**
   * After build() this holds the root clause's parameters, in the same order as the ? placeholders
   * in the where text.
   */
  private ArrayList<Object> params = new ArrayList<>();

  public QueryBuilder setFilter(String filter) {
    this.filter = filter;
    return this;
  }

  public QueryBuilder setSort(String sort) {
    this.sort = sort;
    return this;
  }

  public QueryBuilder setQdJsFileName(String qdJsFileName) {
    this.qdJsFileName = qdJsFileName;
    return this;
  }

  public QueryBuilder setQdJsSource(String qdJsSource) {
    this.qdJsSource = qdJsSource;
    return this;
  }

  private QueryDefinition qd;
  private ListRequest request;

  /**
   * When both are set, qdJsSource wins over qdJsFileName.
   */
  public QueryBuilder build() throws Exception {
    qd = new QueryDefinition();
    if (qdJsSource != null)
      qd.parseSource(qdJsSource);
    else
      qd.parseJsFile(qdJsFileName);

    request = new ListRequest(filter, sort, null, null);

    // 生成过滤条件
    // 将filters中属性名相同(属性名:操作符的列表)相同的过滤条件放到一个子节点中，形成两级结构
    List<FilterParam> filterParams = request.getFilters();
    // Sorting on the whole "name:op" property puts equal properties next to each other, so one
    // pass can group them. Example: a:=, b:like, a:= sorts to a:=, a:=, b:like, giving (a = ? or a
    // = ?) and (b like ?).
    Collections.sort(filterParams, new Comparator<FilterParam>() {
      @Override
      public int compare(FilterParam o1, FilterParam o2) {
        return o1.getProperty().compareToIgnoreCase(o2.getProperty());
      }
    });
    Clause andClause = new Clause("and");
    Clause orClause = null;
    FilterParam lastFp = null;
    // A new or-group starts whenever the property differs from the first property of the current
    // group.
    for (FilterParam fp : filterParams) {
      if (lastFp == null) {
        orClause = new Clause("or");
        lastFp = fp;
      } else {
        if (lastFp.getProperty().equals(fp.getProperty()) == false) {
          andClause.add(orClause);
          orClause = new Clause("or");
          lastFp = fp;
        }
      }
      Expression expression = new Expression(qd, fp);
      orClause.add(expression);
    }
    // The last group is added after the loop; with no filters orClause stays null, the and-clause
    // has no children, and where becomes "".
    if (orClause != null)
      andClause.add(orClause);
    // Building is post-order, so parameters collect in the same left-to-right order as their
    // placeholders.
    andClause.build();

    String where = andClause.getSql();

    // 生成sort
    StringBuilder sb = new StringBuilder();
    // With no sorters, the definition's defaultOrder is appended as written.
    if (request.getSorters().size() == 0) {
      String defaultOrder = qd.getDefaultOrder();
      if (defaultOrder != null) {
        sb.append(" order by ");
        sb.append(defaultOrder);
      }
    } else {
      String deli = " order by ";
      for (SortParam sp : request.getSorters()) {
        sb.append(deli);
        deli = ", ";
        // Sort names are mapped to result-field columns; an unknown name throws in getResultField,
        // so only columns declared in resultFields reach the order clause.
        sb.append(qd.getResultField(sp.getProperty()).getField());
        sb.append(" ");
        // String.valueOf turns a null direction into "null", which then fails the asc/desc check.
        String direction = String.valueOf(sp.getDirection()).trim();
        if ("asc".equalsIgnoreCase(direction) == false && "desc".equalsIgnoreCase(direction) == false)
          throw new Exception("不允许排序方向" + direction);
        sb.append(direction);
      }
    }
    String order = sb.toString();

    countSql = qd.getCountTpl();
    // Each placeholder gets the where text with its own leading keyword, or disappears when there
    // is no filter. Example: where "(a = ?)" turns "${where filter}" into "where (a = ?)".
    countSql = countSql.replace("${and filter}", where.length() == 0 ? "" : "and " + where);
    countSql = countSql.replace("${or filter}", where.length() == 0 ? "" : "or " + where);
    countSql = countSql.replace("${where filter}", where.length() == 0 ? "" : "where " + where);

    selectSql = qd.getSqlTpl();
    selectSql = selectSql.replace("${and filter}", where.length() == 0 ? "" : "and " + where);
    selectSql = selectSql.replace("${or filter}", where.length() == 0 ? "" : "or " + where);
    selectSql = selectSql.replace("${where filter}", where.length() == 0 ? "" : "where " + where);

    // The order clause goes on the select only, since the count needs none.
    selectSql += order;

    params = andClause.getParams();
    return this;
  }

  /**
   * A node of the where tree. Its type, "and" or "or", joins its children, and or-nodes are
   * wrapped in parentheses. sql and params stay empty until build() runs.
   */
  class Clause {
    String type;
    ArrayList<Clause> clauses = new ArrayList<Clause>();
    String sql;
    ArrayList<Object> params = new ArrayList<Object>();

    Clause(String type) {
      this.type = type;
    }

    void add(Clause clause) {
      clauses.add(clause);
    }

    /**
     * Children are built first. A child with empty SQL is skipped together with its params, so no
     * connective is left dangling and the placeholder count still matches.
     */
    void build() throws Exception {
      for (Clause clause : clauses)
        clause.build();

      StringBuilder sb = new StringBuilder();
      if ("or".equals(type))
        sb.append("(");
      boolean first = true;
      for (Clause clause : clauses) {
        if (clause.getSql().length() == 0)
          continue;
        if (first)
          first = false;
        else {
          sb.append(" ");
          sb.append(type);
          sb.append(" ");
        }
        sb.append(clause.getSql());
        params.addAll(clause.getParams());
      }
      if ("or".equals(type))
        sb.append(")");
      sql = sb.toString();
    }

    String getSql() {
      // An or-node whose children all rendered empty produces "()"; reporting it as "" lets the
      // parent skip it, for example a scope filter with both bounds null.
      return "()".equals(sql) ? "" : sql;
    }

    ArrayList<Object> getParams() {
      return params;
    }
  }

  /**
   * Leaf clause for a single filter. Its property has the form "name:op", and its value is either
   * a plain string or a JSON array holding two bounds.
   */
  class Expression extends Clause {

    private QueryDefinition qd;
    private FilterParam param;
    private String name;
    private String op;
    private ArrayList<String> values = new ArrayList<String>();

    public Expression(QueryDefinition qd, FilterParam param) throws Exception {
      super("");
      this.qd = qd;
      this.param = param;

      // The property must contain a colon; without one, parts[1] throws
      // ArrayIndexOutOfBoundsException.
      String[] parts = param.getProperty().split(":");
      name = parts[0];
      op = parts[1];

      // An array value such as ["1", null] yields the two bounds "1" and null; a plain value
      // yields a one-element list.
      if (param.getValue().startsWith("[")) {
        JSONArray ja = new JSONArray(param.getValue());
        values.add(ja.isNull(0) ? null : ja.getString(0));
        values.add(ja.isNull(1) ? null : ja.getString(1));
      } else {
        values.add(param.getValue());
      }
    }

    /**
     * Replaces Clause.build without calling it: it looks up the field's configuration, writes sql
     * with placeholders, and adds params in placeholder order.
     */
    @Override
    public void build() throws Exception {
      StringBuilder sb = new StringBuilder();
      FilterField field = qd.getFilterField(name);
      String type = field.getType();
      // Scope fields allow only between, mapping from to startField >= ? and to to endField <= ?.
      // If both are null the condition is empty and left out of the where.
      if ("scope".equalsIgnoreCase(type)) {
        if ("between".equalsIgnoreCase(op) == false)
          throw new Exception(field.toString() + "不允许比较符" + op + ". 输入为" + param);
        // Example: bounds ["1","5"] on a scope field with startField s and endField e give "s >= ?
        // and e <= ?" with both values translated; the upper bound is translated with toDateEnd
        // true.
        if (values.get(0) != null) {
          sb.append(field.getStartField());
          sb.append(" >= ?");
          params.add(qd.translateFilterValue(name, values.get(0), false));
        }
        if (values.get(1) != null) {
          if (values.get(0) != null) {
            sb.append(" and ");
          }
          sb.append(field.getEndField());
          sb.append(" <= ?");
          params.add(qd.translateFilterValue(name, values.get(1), true));
        }
      } else if ("fields".equalsIgnoreCase(type)) {
        // The same comparison is applied to each listed column and joined with or, with one
        // parameter added per column. Example: fields [a,b], op "=", value x gives "a = ? or b =
        // ?" with params x, x; the enclosing or-group's parentheses keep it together.
        String deli = "";
        for (String f : field.getFields()) {
          sb.append(deli);
          deli = " or ";
          sb.append(f);
          sb.append(buildNormalType());
        }
      } else if ("tpl".equalsIgnoreCase(type)) {
        // The rendered comparison replaces ${exp} inside the field's tpl, so the template decides
        // the surrounding SQL.
        StringBuilder eb = new StringBuilder();
        eb.append(field.getField());
        eb.append(buildNormalType());
        String tpl = field.getTpl();
        tpl = tpl.replace("${exp}", eb.toString());
        sb.append(tpl);
      } else {
        sb.append(field.getField());
        sb.append(buildNormalType());
      }
      sql = sb.toString();
    }

    /**
     * Returns " <operator> ?" text and appends its parameters in placeholder order.
     */
    private StringBuilder buildNormalType() throws Exception {
      StringBuilder sb = new StringBuilder();
      sb.append(" ");
      // A between with one null bound becomes a one-sided comparison: ["1", null] gives ">= ?"
      // with param 1.
      if ("between".equalsIgnoreCase(op)) {
        if (values.get(0) == null) {
          sb.append("<= ?");
          params.add(qd.translateFilterValue(name, values.get(1), true));
        } else if (values.get(1) == null) {
          sb.append(">= ?");
          params.add(qd.translateFilterValue(name, values.get(0), false));
        } else {
          sb.append("between ? and ?");
          params.add(qd.translateFilterValue(name, values.get(0), false));
          params.add(qd.translateFilterValue(name, values.get(1), true));
        }
      } else if ("%s%".equalsIgnoreCase(op)) {
        sb.append("like");
        sb.append(" ?");
        params.add("%" + qd.translateFilterValue(name, values.get(0), false) + "%");
      } else if ("%s".equalsIgnoreCase(op)) {
        sb.append("like");
        sb.append(" ?");
        params.add("%" + qd.translateFilterValue(name, values.get(0), false));
      } else if ("s%".equalsIgnoreCase(op)) {
        sb.append("like");
        sb.append(" ?");
        params.add(qd.translateFilterValue(name, values.get(0), false) + "%");
      } else {
        String operator = op.trim();
        // Any other operator must be one or two of < > = !, or like / not like (case-insensitive).
        // So ">=", "<>" and "NOT LIKE" pass, while "in" is rejected.
        if (operator.matches("[<>=!]{1,2}|(?i)(not\\s+)?like") == false)
          throw new Exception("不允许比较符" + op + ". 输入为" + param);
        sb.append(operator);
        sb.append(" ?");
        params.add(qd.translateFilterValue(name, values.get(0), false));
      }
      return sb;
    }
  }

  /**
   * Wraps the parsed definition JSON. Field lookups scan the JSON arrays again on every call.
   */
  class QueryDefinition {

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public QueryDefinition() {
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
      this.dateFormat = dateFormat;
    }

    public void setDatetimeFormat(SimpleDateFormat datetimeFormat) {
      this.datetimeFormat = datetimeFormat;
    }

    /**
     * The file is read as UTF-8, and any failure, including parse errors, is rethrown with the
     * file name attached.
     */
    public QueryDefinition parseJsFile(String fileName) throws Exception {
      try (FileInputStream in = new FileInputStream(fileName)) {
        return parseSource(StreamUtils.copyToString(in, Charset.forName("UTF-8")));
      } catch (Exception e) {
        throw new Exception("定义文件中有错误: " + fileName, e);
      }
    }

    /**
     * Locates the marker key, takes the first balanced {...} after it and parses that as JSON,
     * ignoring everything else in the source. If no brace follows the key, si and ei stay -1 and
     * substring throws.
     */
    public QueryDefinition parseSource(String source) throws Exception {
      String key = "com.hd123.lab.ext.cxtfilter";
      // 删除js源代码中, 一行不能太长导致的将一行分成两行的代码
      source = source.replaceAll("\\\\\r\n", "");
      int i = source.indexOf(key);
      if (i < 0)
        throw new Exception("没有找到" + key);
      int si = -1;
      int ei = -1;
      int count = 0;
      // Example: "key = {a:{b:1}}" counts depth 1, 2, 1, 0 and stops after the outer closing
      // brace.
      loop: for (; i < source.length(); i++) {
        switch (source.charAt(i)) {
        case '{':
          if (count == 0)
            si = i;
          count++;
          break;
        case '}':
          count--;
          if (count == 0) {
            ei = i + 1;
            break loop;
          }
          break;
        }
      }

      qd = new JSONObject(source.substring(si, ei));
      return this;
    }

    /**
     * Parsed definition object; null until parseSource runs.
     */
    private JSONObject qd;

    /**
     * getString throws when a key is absent, so countTpl and sqlTpl are required, while beforeSql,
     * afterSql and defaultOrder are optional.
     */
    public String getCountTpl() {
      return qd.getString("countTpl");
    }

    public String getSqlTpl() {
      return qd.getString("sqlTpl");
    }

    public String getBeforeSql() {
      return qd.has("beforeSql") ? qd.getString("beforeSql") : null;
    }

    public String getAfterSql() {
      return qd.has("afterSql") ? qd.getString("afterSql") : null;
    }

    public String getDefaultOrder() {
      return qd.has("defaultOrder") ? qd.getString("defaultOrder") : null;
    }

    /**
     * Exact, case-sensitive match on name; the first match wins and no match throws.
     */
    public FilterField getFilterField(String name) throws Exception {
      JSONArray ja = qd.getJSONArray("filterFields");
      for (int i = 0; i < ja.length(); i++) {
        FilterField f = new FilterField(ja.getJSONObject(i));
        if (name.equals(f.getName()))
          return f;
      }
      throw new Exception("filterFields中没有找到name为" + name + "的项");
    }

    public ResultField getResultField(String name) throws Exception {
      JSONArray ja = qd.getJSONArray("resultFields");
      for (int i = 0; i < ja.length(); i++) {
        ResultField f = new ResultField(ja.getJSONObject(i));
        if (name.equals(f.getName()))
          return f;
      }
      throw new Exception("resultFields中没有找到name为" + name + "的项");
    }

    public List<ResultField> getResultFields() {
      ArrayList<ResultField> ret = new ArrayList<ResultField>();
      JSONArray ja = qd.getJSONArray("resultFields");
      for (int i = 0; i < ja.length(); i++) {
        ret.add(new ResultField(ja.getJSONObject(i)));
      }
      return ret;
    }

    public List<String> getResultNames() {
      ArrayList<String> ret = new ArrayList<String>();
      for (ResultField f : getResultFields())
        ret.add(f.getName());
      return ret;
    }

    /**
     * Converts a filter string to its bind type based on the field's type; scope and fields types
     * use subtype instead. Unlisted types return the string unchanged. For date upper bounds,
     * toDateEnd moves the time to 23:59:59 so the whole day is included. The ucn types expect a
     * JSON object string and bind its id, code or name member.
     */
    public Object translateFilterValue(String name, Object value, boolean toDateEnd) throws Exception {
      FilterField f = getFilterField(name);
      String type = f.getType();
      if ("scope".equalsIgnoreCase(type) || "fields".equalsIgnoreCase(type))
        type = f.getSubtype();
      if ("date".equalsIgnoreCase(type)) {
        value = dateFormat.parse((String) value);
        if (toDateEnd) {
          Calendar c = Calendar.getInstance();
          c.setTime((Date) value);
          c.set(Calendar.HOUR, 23);
          c.set(Calendar.MINUTE, 59);
          c.set(Calendar.SECOND, 59);
          value = c.getTime();
        }
      } else if ("datetime".equalsIgnoreCase(type))
        value = datetimeFormat.parse((String) value);
      else if ("int".equalsIgnoreCase(type))
        value = Integer.parseInt((String) value);
      else if ("decimal".equalsIgnoreCase(type))
        value = new BigDecimal((String) value);
      else if ("string.lower".equalsIgnoreCase(type))
        value = ((String) value).toLowerCase();
      else if ("string.upper".equalsIgnoreCase(type))
        value = ((String) value).toUpperCase();
      else if ("ucn.id".equalsIgnoreCase(type))
        value = new JSONObject((String) value).getString("id");
      else if ("ucn.code".equalsIgnoreCase(type))
        value = new JSONObject((String) value).getString("code");
      else if ("ucn.name".equalsIgnoreCase(type))
        value = new JSONObject((String) value).getString("name");
      return value;
    }
  }

  /**
   * Read-only view of one filterFields entry. getField falls back to the name when no field key is
   * set.
   */
  class FilterField {

    private JSONObject jo;

    public FilterField(JSONObject jo) {
      this.jo = jo;
    }

    public String getName() {
      return jo.getString("name");
    }

    public String getType() {
      return jo.getString("type");
    }

    public String getField() {
      return jo.has("field") ? jo.getString("field") : getName();
    }

    public ArrayList<String> getFields() {
      ArrayList<String> ret = new ArrayList<String>();
      JSONArray ja = jo.getJSONArray("fields");
      for (int i = 0; i < ja.length(); i++) {
        ret.add(ja.getString(i));
      }
      return ret;
    }

    public String getTpl() {
      return jo.getString("tpl");
    }

    public String getSubtype() {
      return jo.getString("subtype");
    }

    public String getStartField() {
      return jo.getString("startField");
    }

    public String getEndField() {
      return jo.getString("endField");
    }

  }

  /**
   * Read-only view of one resultFields entry, giving the display name and the SQL column, which
   * defaults to the name.
   */
  class ResultField {
    private JSONObject jo;

    public ResultField(JSONObject jo) {
      this.jo = jo;
    }

    public String getName() {
      return jo.getString("name");
    }

    public String getField() {
      return jo.has("field") ? jo.getString("field") : getName();
    }
  }
}
