/*
 * Tests SimDataHelper lookups over the sample file. Each test's request has a servlet context
 * rooted at example/webapp, so a bare name like "items.json" is read from example/webapp/simdata.
 */
package com.hd123.lab.ext.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import com.hd123.lab.ext.type.ExtResponse;

/**
 * Reads the example's sample file example/webapp/simdata/items.json.
 */
public class SimDataHelperTest {
  private MockHttpServletRequest req = new MockHttpServletRequest(new MockServletContext("example/webapp", new FileSystemResourceLoader()));

  /**
   * Collects each entry's "id" in list order.
   */
  private static Object[] ids(List<Map> items) {
    Object[] ids = new Object[items.size()];
    for (int i = 0; i < ids.length; i++)
      ids[i] = items.get(i).get("id");
    return ids;
  }

  @Test
  public void echoStreamsOnlyFilesUnderSimdata() throws Exception {
    MockHttpServletResponse rsp = new MockHttpServletResponse();
    SimDataHelper.echo(req, "items.json", rsp);
    // echo copies the file byte for byte.
    assertArrayEquals(Files.readAllBytes(Paths.get("example/webapp/simdata/items.json")), rsp.getContentAsByteArray());
    try {
      // A name that climbs out of /simdata is refused with FileNotFoundException; the empty catch
      // is the pass.
      SimDataHelper.echo(req, "../qd/items.js", new MockHttpServletResponse());
      throw new AssertionError("a file outside /simdata was served");
    } catch (FileNotFoundException e) {
    }
  }

  @Test
  public void getByIdMatchesPrefix() throws Exception {
    // "100" finds 1001 by prefix. An empty id gives null, not the first record. getDataById gives
    // 2 entries for 1001 and an empty list, not null, for an unknown id.
    assertEquals("1001", SimDataHelper.getById(req, "items.json", "100").get("id"));
    assertNull(SimDataHelper.getById(req, "items.json", ""));
    assertEquals(2, SimDataHelper.getDataById(req, "items.json", "1001").size());
    assertTrue(SimDataHelper.getDataById(req, "items.json", "9").isEmpty());
  }

  @Test
  public void lookupsCloseTheFile() throws Exception {
    // The first load happens before counting, so anything opened once stays out of the baseline.
    // /proc/self/fd lists this process's open descriptors, so the check runs only on Linux.
    SimDataHelper.loadSimData(req, "items.json");
    int open = new File("/proc/self/fd").list().length;
    SimDataHelper.getById(req, "items.json", "1002");
    SimDataHelper.suggest(req, "items.json", "A");
    assertEquals(open, new File("/proc/self/fd").list().length);
  }

  @Test
  public void findAndSuggest() throws Exception {
    // findMulti gives one entry per code in order, and X9, which is absent, shows a null id.
    // findMultiDummy gives id "id" plus the code, except for codes listed in notFound.
    assertArrayEquals(new Object[] { "1002", null }, ids(SimDataHelper.findMulti(req, "items.json", new String[] { "B2", "X9" })));
    assertArrayEquals(new Object[] { "1001", "2001" }, ids(SimDataHelper.suggest(req, "items.json", "A")));
    ExtResponse<Map> dummy = SimDataHelper.findMultiDummy("items", new String[] { "A1", "B2" }, new String[] { "B2" });
    assertArrayEquals(new Object[] { "idA1", null }, ids(dummy.getData()));
  }

  @Test
  public void makeResponseOfNullIsNoSuccess() throws Exception {
    // The cast picks the Map overload. A null record gives success false with an empty data list,
    // not null data.
    ExtResponse rsp = SimDataHelper.makeResponse((Map) null);
    assertFalse(rsp.isSuccess());
    assertTrue(rsp.getData().isEmpty());
  }
}
