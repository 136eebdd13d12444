/*
 * Tests QdHelper.queryDefintion, which turns filter and sort JSON with start and limit into a
 * QueryDefinition of conditions and orders, and tests the helper's string converters. Conditions
 * and orders are checked in input order.
 */
package com.hd123.lab.ext.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.hd123.rumba.commons.biz.query.QueryDefinition;
import com.hd123.rumba.commons.biz.query.QueryOrderDirection;
import com.hd123.rumba.commons.util.converter.ConversionException;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

public class QdHelperTest {

  private static String json(String text) {
    return text.replace('\'', '"');
  }

  /**
   * Params are compared by array content, element by element.
   */
  private static void assertCondition(String field, String operator, Object[] params, QueryDefinition.Condition condition) {
    assertEquals(field, condition.getField());
    assertEquals(operator, condition.getOperator());
    assertArrayEquals(params, condition.getParams());
  }

  @Test
  public void mapsOperatorsPageAndOrders() throws Exception {
    StringBuilder filter = new StringBuilder("[");
    String[] ops = { "%s%", "%s", "s%", "=", ">", ">=", "<", "<=" };
    // A length of 1 means only "[" has been written, so every filter but the first gets a leading
    // comma.
    for (String op : ops)
      filter.append(filter.length() == 1 ? "" : ",").append("{'property':'code:").append(op).append("','value':'A'}");
    // Start 40 and limit 20 give page 2 with page size 20.
    QueryDefinition qd = QdHelper.queryDefintion(json(filter + "]"),
        json("[{'property':'code','direction':'DESC'},{'property':'name','direction':'asc'}]"), 40, 20);
    assertEquals(2, qd.getPage());
    assertEquals(20, qd.getPageSize());
    // The placeholder s becomes =, so %s% turns into %=%, while plain comparisons pass through
    // unchanged. Direction text is read in either case: DESC and asc.
    String[] mapped = { "%=%", "%=", "=%", "=", ">", ">=", "<", "<=" };
    for (int i = 0; i < mapped.length; i++)
      assertCondition("code", mapped[i], new Object[] { "A" }, qd.getConditions().get(i));
    assertEquals(QueryOrderDirection.desc, qd.getOrders().get(0).getDirection());
    assertEquals(QueryOrderDirection.asc, qd.getOrders().get(1).getDirection());

    // All-null input is accepted and gives page 0 and page size 0.
    qd = QdHelper.queryDefintion(null, null, null, null);
    assertEquals(0, qd.getPage());
    assertEquals(0, qd.getPageSize());
  }

  @Test
  public void betweenAndListValues() throws Exception {
    List<QueryDefinition.Condition> conditions = QdHelper.queryDefintion(json("[{'property':'p:between','value':'[\\'1\\',\\'5\\']'},"
        + "{'property':'p:between','value':'[null,\\'5\\']'},{'property':'p:between','value':'[\\'1\\',null]'},"
        + "{'property':'code:=','value':['A1','B2']}]"), null, 0, 10).getConditions();
    // Between with both ends becomes "[,]" with two params, a null start becomes "<=", and a null
    // end becomes ">=". Values stay strings. A JSON list value becomes one "=" condition with both
    // codes as params.
    assertCondition("p", "[,]", new Object[] { "1", "5" }, conditions.get(0));
    assertCondition("p", "<=", new Object[] { "5" }, conditions.get(1));
    assertCondition("p", ">=", new Object[] { "1" }, conditions.get(2));
    assertCondition("code", "=", new Object[] { "A1", "B2" }, conditions.get(3));
  }

  @Test
  public void refusesUnknownOperator() {
    try {
      QdHelper.queryDefintion(json("[{'property':'code:~','value':'A'}]"), null, 0, 10);
      throw new AssertionError("~ was taken");
    } catch (Exception e) {
      // The message names exactly the unknown operator.
      assertEquals("未识别的运算符:~", e.getMessage());
    }
  }

  @Test
  public void converters() throws Exception {
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-31"), new QdHelper.StringToDateConverter("yyyy-MM-dd").convert("2020-01-31"));
    assertEquals(Integer.valueOf(12), QdHelper.STRING_TO_INTEGER.convert("12"));
    assertEquals(Double.valueOf(1.5), QdHelper.STRING_TO_DOUBLE.convert("1.5"));
    // The BigDecimal keeps its scale, and equals checks scale, so "1.50" must not come back as
    // 1.5.
    assertEquals(new BigDecimal("1.50"), QdHelper.STRING_TO_BIGDECIMAL.convert("1.50"));
    try {
      // A date that does not fit the pattern raises ConversionException; the empty catch is the
      // passing path.
      new QdHelper.StringToDateConverter("yyyy-MM-dd").convert("31/01/2020");
      throw new AssertionError("a bad date was taken");
    } catch (ConversionException e) {
    }
  }
}
