package com.cj.cell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.jsp.PageContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the tag's lifecycle against a local HTTP server reached as the tag's proxy. */
class GetCellIDTagTest {

  static HttpServer server;
  static final List<String> queries = new ArrayList<>();
  static String contentType;
  static String reply;

  final Map<String, Object> attributes = new HashMap<>();
  GetCellIDTag tag;

  @BeforeAll
  static void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/cell/get", ex -> {
      queries.add(ex.getRequestURI().getQuery());
      byte[] body = reply.getBytes("UTF-8");
      ex.getResponseHeaders().set("Content-Type", contentType);
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  @BeforeEach
  void setUp() {
    queries.clear();
    contentType = "text/xml";
    reply = "<?xml version=\"1.0\"?><rsp stat=\"ok\"><cell lat=\"52.5\" lon=\"13.4\"/></rsp>";
    PageContext pageContext = mock(PageContext.class);
    doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1)))
        .when(pageContext).setAttribute(anyString(), any(), anyInt());
    tag = new GetCellIDTag();
    tag.setPageContext(pageContext);
  }

  private void useProxy() {
    tag.setProxyHost("127.0.0.1");
    tag.setProxyPort(String.valueOf(server.getAddress().getPort()));
  }

  private void assertResult(String status, String lat, String lng) {
    assertEquals(status, attributes.get("CellIDStatus"));
    assertEquals(lat, attributes.get("CellIDLat"));
    assertEquals(lng, attributes.get("CellIDLng"));
  }

  @Test
  void lookupSendsCellAndSetsPageAttributesFromReply() throws Exception {
    useProxy();
    tag.setMcc("262");
    tag.setMnc("1");
    tag.setLac("4711");
    tag.setCellid("23001");
    tag.setAppkey("k1");
    assertEquals(GetCellIDTag.EVAL_PAGE, tag.doEndTag());
    assertEquals(Collections.singletonList("key=k1&mnc=1&mcc=262&lac=4711&cellid=23001"), queries);
    assertResult("ok", "52.5", "13.4");
  }

  @Test
  void mccmncIsSplitIntoMccAndMnc() throws Exception {
    useProxy();
    tag.setMccmnc("310410");
    tag.doEndTag();
    assertEquals(Collections.singletonList("key=YOUR_APP_KEY&mnc=410&mcc=310"), queries);
  }

  @Test
  void noLookupWithoutMncAndSettersAreDroppedAfterUse() throws Exception {
    useProxy();
    tag.setMcc("262");
    tag.setMnc("1");
    tag.doEndTag();
    assertEquals(1, queries.size());
    // The mnc of the first use is gone, so this use has none and makes no request.
    tag.setMcc("262");
    tag.setLac("4711");
    tag.setCellid("23001");
    tag.doEndTag();
    assertEquals(1, queries.size());
    assertResult("", "", "");
  }

  @Test
  void replyNeitherTextNorXmlGivesEmptyValues() throws Exception {
    contentType = "image/png";
    useProxy();
    tag.setMcc("262");
    tag.setMnc("1");
    tag.doEndTag();
    assertEquals(1, queries.size());
    assertResult("", "", "");
  }
}
