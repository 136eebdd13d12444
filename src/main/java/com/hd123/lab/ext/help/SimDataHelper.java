/*
 * Serves simulated data from JSON files in the web application's /simdata directory. simDataFile
 * resolves a storage name to a file inside that directory. echo streams the file unchanged, and
 * loadSimData parses it into a list of maps. getById, findMulti and suggest each reload the whole
 * file on every call and then filter it. makeResponse and findMultiDummy wrap results in an
 * ExtResponse.
 */
package com.hd123.lab.ext.help;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hd123.lab.ext.type.ExtResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StreamUtils;

public class SimDataHelper {
  /**
   * Both paths are made canonical before comparing, so a name such as "../x" that resolves outside
   * /simdata is rejected. The directory itself is rejected too, and so is a null result from
   * getRealPath. The path returned is the one before canonicalization. getSession() creates a
   * session if the request has none.
   */
  private static String simDataFile(HttpServletRequest req, String storageName) throws IOException {
    ServletContext ctx = req.getSession().getServletContext();
    String fileName = ctx.getRealPath("/simdata/" + storageName);
    String baseName = ctx.getRealPath("/simdata");
    if (fileName == null || baseName == null)
      throw new FileNotFoundException(storageName);
    File base = new File(baseName).getCanonicalFile();
    File file = new File(fileName).getCanonicalFile();
    if (!file.toPath().startsWith(base.toPath()) || file.equals(base))
      throw new FileNotFoundException(storageName);
    return fileName;
  }

  public static void echo(HttpServletRequest req, String storageName, HttpServletResponse rsp)
      throws IOException {
    // The encoding is set before the output stream is taken, and the stream is closed after the
    // copy.
    rsp.setCharacterEncoding("utf-8");
    String fileName = simDataFile(req, storageName);
    try (InputStream in = new FileInputStream(fileName)) {
      OutputStream out = rsp.getOutputStream();
      StreamUtils.copy(in, out);
      out.close();
    }
  }

  /**
   * The file must hold a JSON array of objects, and each object becomes a HashMap. Arrays.asList
   * gives a fixed-size list backed by the array.
   */
  public static List<Map> loadSimData(HttpServletRequest req, String storageName) throws Exception {
    String fileName = simDataFile(req, storageName);
    String raw;
    try (InputStream in = new FileInputStream(fileName)) {
      raw = StreamUtils.copyToString(in, Charset.forName("UTF-8"));
    }
    ObjectMapper mapper = new ObjectMapper();
    @SuppressWarnings({ "rawtypes" })
    Map[] maps = mapper.readValue(raw, HashMap[].class);
    return Arrays.asList(maps);
  }

  /**
   * An empty id returns null without reading the file. Otherwise the first item whose "id" starts
   * with the given id is returned, so "a" matches "abc". A null id or an item with no "id" throws
   * NullPointerException.
   */
  public static Map getById(HttpServletRequest req, String storageName, String id) throws Exception {
    if ("".equals(id))
      return null;
    List<Map> maps = loadSimData(req, storageName);
    for (Map item : maps) {
      if (((String) item.get("id")).startsWith(id)) {
        return item;
      }
    }
    return null;
  }

  @SuppressWarnings("rawtypes")
  public static List getDataById(HttpServletRequest req, String storageName, String id)
      throws Exception {
    // An id with no match gives a new empty list. A match returns that item's "data" entry cast to
    // List.
    Map item = getById(req, storageName, id);
    if (item == null)
      return new ArrayList<Object>();
    else
      return (List) item.get("data");
  }

  /**
   * A null item gives success false and an empty data list. Otherwise data holds just that item.
   */
  public static ExtResponse makeResponse(Map item) throws Exception {
    @SuppressWarnings({ "rawtypes", "unchecked" })
    ExtResponse rsp = new ExtResponse(true);
    List data = new ArrayList<>();
    if (item == null) {
      rsp.setSuccess(false);
    } else {
      data.add(item);
    }
    rsp.setData(data);
    return rsp;
  }

  /**
   * The list is passed through as given, and success stays true even when the list is empty.
   */
  public static ExtResponse makeResponse(List data) throws Exception {
    @SuppressWarnings({ "rawtypes", "unchecked" })
    ExtResponse rsp = new ExtResponse(true);
    rsp.setData(data);
    return rsp;
  }

  /**
   * Returns one entry per code, in query order, so duplicate codes give duplicate entries. Each
   * entry is the first item whose "code" equals the code, or a placeholder with a null id and the
   * code. An item without a "code" throws NullPointerException.
   */
  public static List<Map> findMulti(HttpServletRequest req, String storageName, String[] query)
      throws Exception {
    List<Map> maps = loadSimData(req, storageName);
    ArrayList ret = new ArrayList<>();
    for (String code : query) {
      Map found = null;
      for (Map item : maps) {
        if (item.get("code").equals(code)) {
          found = item;
          break;
        }
      }
      if (found == null) {
        found = new HashMap<>();
        found.put("id", null);
        found.put("code", code);
      }
      ret.add(found);
    }
    return ret;
  }

  /**
   * Reads no file. A code listed in notFoundCodes gets a placeholder with a null id. Any other
   * code gets generated values: "A1" gives id "idA1" and name "nameA1".
   */
  public static ExtResponse findMultiDummy(String name, String[] codes, String[] notFoundCodes) {
    @SuppressWarnings({ "rawtypes", "unchecked" })
    ExtResponse rsp = new ExtResponse(true);
    List<Map> data = new ArrayList<>();
    for (String code : codes) {
      HashMap item = new HashMap<>();
      boolean inNotFound = false;
      for (String nc : notFoundCodes) {
        if (code.equals(nc)) {
          inNotFound = true;
          break;
        }
      }
      if (inNotFound) {
        item.put("id", null);
        item.put("code", code);
      } else {
        item.put("id", "id" + code);
        item.put("code", code);
        item.put("name", "name" + code);
      }
      data.add(item);
    }
    rsp.setData(data);
    return rsp;

  }

  /**
   * Keeps every item whose code or name starts with query, so an empty query keeps all items. An
   * item missing either field throws NullPointerException.
   */
  public static List<Map> suggest(HttpServletRequest req, String storageName, String query)
      throws Exception {
    List<Map> maps = loadSimData(req, storageName);
    ArrayList ret = new ArrayList<>();
    for (Map item : maps) {
      if (((String) item.get("code")).startsWith(query)
          || ((String) item.get("name")).startsWith(query)) {
        ret.add(item);
      }
    }
    return ret;
  }
}
