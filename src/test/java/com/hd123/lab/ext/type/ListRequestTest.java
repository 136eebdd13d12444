/*
 * Tests ListRequest and ListObjectRequest, which parse filter and sort JSON into entries in input
 * order and print themselves through toString.
 */
package com.hd123.lab.ext.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class ListRequestTest {

  @Test
  public void parsesFiltersAndSortersInOrder() throws Exception {
    ListRequest request = new ListRequest("[{\"property\":\"code:=\",\"value\":\"A1\"},{\"property\":\"name:%s%\",\"value\":\"x\"}]",
        "[{\"property\":\"code\",\"direction\":\"DESC\"}]", 0, 10);
    // Entries print as property=value, so property "code:=" with value A1 shows as code:==A1.
    assertEquals("[code:==A1, name:%s%=x]", request.getFiltersAsEntries().toString());
    assertEquals("[code=DESC]", request.getSortersAsEntries().toString());
    assertEquals("filter:[{property:code:=,value:A1},{property:name:%s%,value:x}],sort:[{property:code,direction:DESC}],start:0,limit:10",
        request.toString());
  }

  @Test
  public void objectRequestKeepsJsonValues() throws Exception {
    // The object variant keeps JSON types: an array becomes a list, 5 becomes an Integer, and null
    // stays null.
    ListObjectRequest request = new ListObjectRequest(
        "[{\"property\":\"code:=\",\"value\":[\"A1\",\"B2\"]},{\"property\":\"price:>\",\"value\":5},{\"property\":\"name:=\",\"value\":null}]",
        null, null, null);
    assertEquals(Arrays.asList("A1", "B2"), request.getFiltersAsEntries().get(0).getValue());
    assertEquals(5, request.getFiltersAsEntries().get(1).getValue());
    // A null sort prints as an empty list, and a null start or limit prints as null.
    assertEquals("filter:[{property:code:=,value:[A1, B2]},{property:price:>,value:5},{property:name:=,value:null}],sort:[],start:null,limit:null",
        request.toString());
  }

  @Test
  public void nullFilterLeavesListEmpty() throws Exception {
    // A null filter gives an empty list, not null, in both classes.
    assertTrue(new ListRequest(null, null, null, null).getFiltersAsEntries().isEmpty());
    assertTrue(new ListObjectRequest(null, null, null, null).getFiltersAsEntries().isEmpty());
  }

  @Test(expected = IOException.class)
  public void malformedJsonThrows() throws Exception {
    // Malformed JSON fails in the constructor with an IOException.
    new ListRequest("[{\"property\":", null, null, null);
  }
}
