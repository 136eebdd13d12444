/*
 * Builds a QueryDefinition from the JSON filter and sort strings of a list request.
 * ListObjectRequest parses the strings, COPMAP turns each filter's operator token into the
 * operator QueryDefinition receives, and queryDefintion adds one condition per filter and one
 * order per sorter. The nested class and static fields convert strings to Date, Integer, Double
 * and BigDecimal.
 */
package com.hd123.lab.ext.help;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hd123.lab.ext.type.ListObjectRequest;
import com.hd123.lab.ext.type.TypeRefListOfString;
import com.hd123.rumba.commons.biz.query.QueryDefinition;
import com.hd123.rumba.commons.biz.query.QueryOrderDirection;
import com.hd123.rumba.commons.util.converter.ConversionException;
import com.hd123.rumba.commons.util.converter.Converter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QdHelper {
  /**
   * Keys are the operator tokens found after the colon in a filter key, and values are the
   * operators passed to addCondition2. A token missing from this map makes queryDefintion throw.
   * "between" maps to "[,]", which queryDefintion treats as a two-element range.
   */
  final static Map<String, String> COPMAP = new HashMap<String, String>() {
    {
      put("%s%", "%=%");
      put("%s", "%=");
      put("s%", "=%");
      put("=", "=");
      put(">", ">");
      put(">=", ">=");
      put("<", "<");
      put("<=", "<=");
      put("between", "[,]");
    }
  };

  /**
   * A null start or limit is treated as 0 before anything else runs, so the arithmetic below never
   * unboxes a null.
   */
  public static QueryDefinition queryDefintion(String filter, String sort, Integer start,
      Integer limit) throws Exception {
    if (start == null)
      start = 0;
    if (limit == null)
      limit = 0;

    ListObjectRequest request = new ListObjectRequest(filter, sort, start, limit);

    // The page index is start / limit in integer division: start 40 with limit 20 gives page 2,
    // and start 45 also gives page 2. A limit of 0 gives page 0 and avoids dividing by zero.
    QueryDefinition qd = new QueryDefinition(limit == 0 ? 0 : start / limit, limit);
    for (Map.Entry<String, Object> entry : request.getFiltersAsEntries()) {
      // filter keys have the form "field:operator"
      String[] parts = entry.getKey().split(":");
      // A key with no colon leaves parts with one element, so parts[1] throws
      // ArrayIndexOutOfBoundsException.
      String field = parts[0];
      String op = COPMAP.get(parts[1]);
      // The thrown message ends with the operator token that was not found.
      if (op == null) {
        throw new Exception("未识别的运算符:" + parts[1]);
      }
      Object value = entry.getValue();
      System.out.println(value + "\t" + (value == null ? null : value.getClass().getName()));

      // A list value passes every element at once, whatever the operator.
      if (value instanceof List) {
        qd.addCondition2(field, op, ((List<String>) value).toArray());

      } else if ("[,]".equals(op)) {
        ObjectMapper om = new ObjectMapper();
        List<String> lstDate = om.readValue((String) value, new TypeRefListOfString());

        // An open bound narrows the range to one side: [null, "b"] becomes field <= "b", and ["a",
        // null] becomes field >= "a".
        if (lstDate.get(0) == null) {
          qd.addCondition2(field, "<=", new Object[] { lstDate.get(1) });
        } else if (lstDate.get(1) == null) {
          qd.addCondition2(field, ">=", new Object[] { lstDate.get(0) });
        } else
          qd.addCondition2(field, "[,]", new Object[] { lstDate.get(0), lstDate.get(1) });
      } else {
        qd.addCondition2(field, op, new Object[] { value });
      }
    }

    // Only the exact string "DESC" sorts descending. "desc", null or any other direction sorts
    // ascending.
    for (Map.Entry<String, String> entry : request.getSortersAsEntries()) {
      qd.addOrder(entry.getKey(),
          "DESC".equals(entry.getValue()) ? QueryOrderDirection.desc : QueryOrderDirection.asc);
    }

    return qd;
  }

  /**
   * Parses text with the pattern given to the constructor. Each instance reuses one
   * SimpleDateFormat, and a ParseException is rethrown wrapped in ConversionException.
   */
  public static class StringToDateConverter implements Converter<String, Date> {
    private SimpleDateFormat sdf;

    public StringToDateConverter(String format) {
      sdf = new SimpleDateFormat(format);
    }

    @Override
    public Date convert(String text) throws ConversionException {
      try {
        return sdf.parse(text);
      } catch (ParseException e) {
        throw new ConversionException(e);
      }
    }
  }

  /**
   * Text that is not an integer makes the constructor throw NumberFormatException, which is not
   * wrapped in ConversionException.
   */
  public static Converter<String, Integer> STRING_TO_INTEGER = new Converter<String, Integer>() {
    @Override
    public Integer convert(String text) throws ConversionException {
      return new Integer(text);
    }
  };

  /**
   * Malformed text throws NumberFormatException here as well.
   */
  public static Converter<String, Double> STRING_TO_DOUBLE = new Converter<String, Double>() {
    @Override
    public Double convert(String text) throws ConversionException {
      return new Double(text);
    }
  };

  /**
   * Malformed text throws NumberFormatException here as well, and the BigDecimal keeps the scale
   * written in the text.
   */
  public static Converter<String, BigDecimal> STRING_TO_BIGDECIMAL = new Converter<String, BigDecimal>() {
    @Override
    public BigDecimal convert(String text) throws ConversionException {
      return new BigDecimal(text);
    }
  };

}
