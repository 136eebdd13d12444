// Stand-in for the rumba commons class of this name, which no registry serves.
package com.hd123.rumba.commons.biz.query;

public enum QueryOrderDirection {
  asc, desc
}
