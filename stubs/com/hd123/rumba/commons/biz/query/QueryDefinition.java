// Stand-in for the rumba commons class of this name, which no registry serves: it keeps the page,
// the conditions and the orders it is given, in order.
package com.hd123.rumba.commons.biz.query;

import java.util.ArrayList;
import java.util.List;

public class QueryDefinition {
  private int page;
  private int pageSize;
  private List<Condition> conditions = new ArrayList<Condition>();
  private List<Order> orders = new ArrayList<Order>();

  public QueryDefinition(int page, int pageSize) {
    this.page = page;
    this.pageSize = pageSize;
  }

  public void addCondition2(String field, String operator, Object[] params) {
    conditions.add(new Condition(field, operator, params));
  }

  public void addOrder(String field, QueryOrderDirection direction) {
    orders.add(new Order(field, direction));
  }

  public int getPage() {
    return page;
  }

  public int getPageSize() {
    return pageSize;
  }

  public List<Condition> getConditions() {
    return conditions;
  }

  public List<Order> getOrders() {
    return orders;
  }

  public static class Condition {
    private String field;
    private String operator;
    private Object[] params;

    Condition(String field, String operator, Object[] params) {
      this.field = field;
      this.operator = operator;
      this.params = params;
    }

    public String getField() {
      return field;
    }

    public String getOperator() {
      return operator;
    }

    public Object[] getParams() {
      return params;
    }
  }

  public static class Order {
    private String field;
    private QueryOrderDirection direction;

    Order(String field, QueryOrderDirection direction) {
      this.field = field;
      this.direction = direction;
    }

    public String getField() {
      return field;
    }

    public QueryOrderDirection getDirection() {
      return direction;
    }
  }
}
