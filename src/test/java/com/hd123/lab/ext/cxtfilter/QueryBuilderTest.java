/*
 * Tests QueryBuilder, which turns a definition script plus filter and sort JSON into count SQL,
 * select SQL, bound parameters and result names. The definition comes either from the file ITEMS
 * or from the inline script SOURCE. Every test follows the same order: setters, then build(), then
 * getters. Failures are checked through exception messages.
 */
package com.hd123.lab.ext.cxtfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Test;

public class QueryBuilderTest {
  /**
   * Relative to the working directory, so these tests must run from the project root.
   */
  private static final String ITEMS = "example/webapp/qd/items.js";
  /**
   * A JavaScript definition; the leading "var x = 1;" shows the key may follow other statements.
   * ${and filter} and ${or filter} put the grouped conditions after "and" or "or". Each filter
   * field tries one type used below.
   */
  private static final String SOURCE = "var x = 1; com.hd123.lab.ext.cxtfilter = {"
      + " countTpl: 'select count(*) from t where 1 = 1 ${and filter}',"
      + " sqlTpl: 'select a from t where 1 = 0 ${or filter}',"
      + " defaultOrder: 'a',"
      + " filterFields: [{name: 'd', type: 'date'}, {name: 'dt', type: 'datetime'}, {name: 'i', type: 'int'},"
      + " {name: 'n', type: 'decimal'}, {name: 's', type: 'string.upper'}, {name: 'u', type: 'ucn.code', field: 'u_code'},"
      + " {name: 'k', type: 'fields', subtype: 'string', fields: ['a', 'b']},"
      + " {name: 't', type: 'tpl', field: 'x.c', tpl: 'exists (select 1 from x where ${exp})'},"
      + " {name: 'p', type: 'scope', subtype: 'date', startField: 'begin', endField: 'end'}],"
      + " resultFields: [{name: 'a'}]}";

  /**
   * Lets filters be written with single quotes. An escaped \' in the Java text becomes \" in JSON,
   * so '[\'1\',\'5\']' turns into a JSON string that holds an array.
   */
  private static String json(String text) {
    return text.replace('\'', '"');
  }

  /**
   * A null filter is passed on as null rather than run through json.
   */
  private static QueryBuilder inline(String filter) throws Exception {
    return new QueryBuilder().setQdJsSource(SOURCE).setFilter(filter == null ? null : json(filter)).build();
  }

  /**
   * The AssertionError is an Error, not an Exception, so the catch below does not swallow it.
   * Callers pass "[]" instead of null because json(null) would throw.
   */
  private static void assertRefused(String filter, String sort, String message) {
    try {
      new QueryBuilder().setQdJsFileName(ITEMS).setFilter(json(filter)).setSort(sort == null ? null : json(sort)).build();
      throw new AssertionError("not refused: " + filter + " " + sort);
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  /**
   * Parsed in the JVM's default time zone, giving Date values that equals compares with the
   * builder's parameters.
   */
  private static Object time(String text) throws Exception {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
  }

  @Test
  public void definitionFileGroupsFiltersAndSorts() throws Exception {
    // The two code:= filters share one parenthesised or-group even though the name filter sits
    // between them. Their values are upper-cased (a1 to A1) and the like value is wrapped to %x%.
    // Sorting on the result name itemName orders by the column name.
    QueryBuilder builder = new QueryBuilder().setQdJsFileName(ITEMS)
        .setFilter(json("[{'property':'code:=','value':'a1'},{'property':'name:%s%','value':'x'},{'property':'code:=','value':'b2'}]"))
        .setSort(json("[{'property':'itemName','direction':'DESC'}]")).build();
    String where = "where (code = ? or code = ?) and (name like ?)";
    assertEquals("select count(*) from item " + where, builder.getCountSql());
    assertEquals("select id, code, name, price, created from item " + where + " order by name DESC", builder.getSelectSql());
    assertEquals(Arrays.asList("A1", "B2", "%x%"), builder.getParams());
    assertEquals(Arrays.asList("id", "code", "itemName", "price", "created"), builder.getResultNames());

    // With no filter and no sort, the where part vanishes, leaving "item " with a trailing space,
    // and defaultOrder supplies "order by code".
    builder = new QueryBuilder().setQdJsFileName(ITEMS).build();
    assertEquals("select count(*) from item ", builder.getCountSql());
    assertEquals("select id, code, name, price, created from item  order by code", builder.getSelectSql());
    assertTrue(builder.getParams().isEmpty());
  }

  @Test
  public void betweenLikesAndPlaceholders() throws Exception {
    // Both ends of between give "between ? and ?", and a null start gives "<=" only. The int type
    // binds Integer and decimal binds BigDecimal. string.upper upper-cases: "%s" with x gives %X
    // and "s%" with y gives Y%. The two s filters differ in operator, so they stay in separate
    // groups, and %X comes first.
    QueryBuilder builder = inline("[{'property':'i:between','value':'[\\'1\\',\\'5\\']'},{'property':'n:between','value':'[null,\\'2.5\\']'},"
        + "{'property':'s:s%','value':'y'},{'property':'s:%s','value':'x'}]");
    String where = "(i between ? and ?) and (n <= ?) and (s like ?) and (s like ?)";
    assertEquals("select count(*) from t where 1 = 1 and " + where, builder.getCountSql());
    assertEquals("select a from t where 1 = 0 or " + where + " order by a", builder.getSelectSql());
    assertEquals(Arrays.asList(1, 5, new BigDecimal("2.5"), "%X", "Y%"), builder.getParams());
  }

  @Test
  public void fieldsTplAndScopeTypes() throws Exception {
    // The fields type repeats the like once per listed field, and tpl puts "x.c <> ?" in place of
    // ${exp}. Between on the date scope checks begin against the first day and end against
    // 23:59:59 of the last. ucn.code takes the code from the JSON object and matches it on u_code.
    QueryBuilder builder = inline("[{'property':'k:%s%','value':'v'},{'property':'t:<>','value':'7'},"
        + "{'property':'p:between','value':'[\\'2020-01-01\\',\\'2020-01-31\\']'},{'property':'u:not like','value':'{code:\\'C1\\'}'}]");
    assertEquals("select a from t where 1 = 0 or (a like ? or b like ?) and (begin >= ? and end <= ?) and "
        + "(exists (select 1 from x where x.c <> ?)) and (u_code not like ?) order by a", builder.getSelectSql());
    assertEquals(Arrays.asList("%v%", "%v%", time("2020-01-01 00:00:00"), time("2020-01-31 23:59:59"), "7", "C1"),
        builder.getParams());
    try {
      // A scope field takes no "=", and the message names the refused operator.
      inline("[{'property':'p:=','value':'2020-01-01'}]");
      throw new AssertionError("scope took =");
    } catch (Exception e) {
      assertTrue(e.getMessage().contains("不允许比较符="));
    }
  }

  @Test
  public void translatesDatesByType() throws Exception {
    // A date end is pushed to 23:59:59 of that day, and a datetime keeps the time it was given.
    QueryBuilder builder = inline("[{'property':'d:between','value':'[\\'2020-01-01\\',\\'2020-01-02\\']'},"
        + "{'property':'dt:=','value':'2020-01-01 12:30:00'}]");
    assertEquals(Arrays.asList(time("2020-01-01 00:00:00"), time("2020-01-02 23:59:59"), time("2020-01-01 12:30:00")),
        builder.getParams());
  }

  @Test
  public void optionalKeysMayBeLeftOut() throws Exception {
    // defaultOrder and the before/after parts may be left out: then no order clause is added and
    // both getters return null.
    QueryBuilder builder = new QueryBuilder().setQdJsSource("com.hd123.lab.ext.cxtfilter = {countTpl: 'select count(*) from t',"
        + " sqlTpl: 'select a from t', filterFields: [], resultFields: [{name: 'a'}]}").build();
    assertEquals("select a from t", builder.getSelectSql());
    assertNull(builder.getBeforeSql());
    assertNull(builder.getAfterSql());
  }

  @Test
  public void refusesBadInput() throws Exception {
    // Covers an unknown operator, a filter name missing from filterFields, a direction other than
    // asc/desc (DESC passes above), and a sort name missing from resultFields.
    assertRefused("[{'property':'code:~','value':'A1'}]", null, "不允许比较符~");
    assertRefused("[{'property':'zz:=','value':'A1'}]", null, "filterFields中没有找到name为zz的项");
    assertRefused("[]", "[{'property':'code','direction':'up'}]", "不允许排序方向up");
    assertRefused("[]", "[{'property':'zz','direction':'asc'}]", "resultFields中没有找到name为zz的项");
  }

  @Test
  public void definitionErrorsNameTheFile() throws Exception {
    try {
      // A script that never assigns the key fails with an exact message. A missing file fails with
      // a generic message that names the file.
      new QueryBuilder().setQdJsSource("var x = {};").build();
      throw new AssertionError("a source without the key was read");
    } catch (Exception e) {
      assertEquals("没有找到com.hd123.lab.ext.cxtfilter", e.getMessage());
    }
    try {
      new QueryBuilder().setQdJsFileName("example/webapp/qd/none.js").build();
      throw new AssertionError("a missing file was read");
    } catch (Exception e) {
      assertEquals("定义文件中有错误: example/webapp/qd/none.js", e.getMessage());
    }
  }
}
