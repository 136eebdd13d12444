/*
 * Holds paging values plus filters and sorters parsed from JSON strings. The constructor reads the
 * strings with Jackson into FilterObjectParam and SortParam lists. Filter values are plain
 * Objects, so a value may arrive as a String or a List, which QdHelper handles differently. The
 * AsEntries methods flatten the lists into property/value pairs in their original order.
 */
package com.hd123.lab.ext.type;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListObjectRequest {
  private Integer start = null;
  private Integer limit = null;

  /**
   * Empty lists by default, so the AsEntries methods work when the constructor received null
   * strings. A setter given null, or the JSON text "null", leaves a null list, which the AsEntries
   * methods do not check.
   */
  private List<FilterObjectParam> filters = new ArrayList<FilterObjectParam>();
  private List<SortParam> sorters = new ArrayList<SortParam>();

  public ListObjectRequest() {
  }

  /**
   * A null filter or sort string keeps the empty default. Malformed JSON throws the Jackson
   * exceptions declared here.
   */
  public ListObjectRequest(String filter, String sort, Integer start, Integer limit)
      throws JsonParseException, JsonMappingException, IOException {
    ObjectMapper om = new ObjectMapper();

    if (filter != null) {
      filters = om.readValue(filter, new FilterObjectParamListTypeRef());
    }
    if (sort != null) {
      sorters = om.readValue(sort, new SortParamListTypeRef());
    }
    this.start = start;
    this.limit = limit;
  }

  public Integer getStart() {
    return start;
  }

  public void setStart(Integer start) {
    this.start = start;
  }

  public Integer getLimit() {
    return limit;
  }

  public void setLimit(Integer limit) {
    this.limit = limit;
  }

  public List<FilterObjectParam> getFilters() {
    return filters;
  }

  public void setFilters(List<FilterObjectParam> filters) {
    this.filters = filters;
  }

  public List<SortParam> getSorters() {
    return sorters;
  }

  public void setSorters(List<SortParam> sorters) {
    this.sorters = sorters;
  }

  /**
   * Builds one entry per filter, in list order. Repeated properties are kept as separate entries
   * because the result is a list, not a map.
   */
  public List<Map.Entry<String, Object>> getFiltersAsEntries() {
    List<Map.Entry<String, Object>> list = new ArrayList<>();
    for (FilterObjectParam param : getFilters()) {
      list.add(new AbstractMap.SimpleEntry<String, Object>(param.getProperty(), param.getValue()));
    }
    return list;
  }

  /**
   * The direction is passed as written. QdHelper treats anything but "DESC" as ascending.
   */
  public List<Map.Entry<String, String>> getSortersAsEntries() {
    List<Map.Entry<String, String>> list = new ArrayList<>();
    for (SortParam param : getSorters()) {
      list.add(new AbstractMap.SimpleEntry<String, String>(param.getProperty(), param.getDirection()));
    }
    return list;
  }

  /**
   * Produces text such as "filter:[{...}],sort:[],start:0,limit:20" and skips a list that is null.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("filter:[");
    if (filters != null) {
      String deli = "";
      for (FilterObjectParam e : filters) {
        sb.append(deli);
        deli = ",";
        sb.append("{");
        sb.append(e.toString());
        sb.append("}");
      }
    }

    sb.append("],");
    sb.append("sort:[");
    if (sorters != null) {
      String deli = "";
      for (SortParam e : sorters) {
        sb.append(deli);
        deli = ",";
        sb.append("{");
        sb.append(e.toString());
        sb.append("}");
      }
    }

    sb.append("],");
    sb.append("start:").append(start);
    sb.append(",");
    sb.append("limit:").append(limit);

    return sb.toString();
  }
}
