package com.cj.cell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import javax.servlet.ServletContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Calls doAction against a local HTTP server that records each request and serves a set reply. */
class GetPostTest {

  static HttpServer server;
  static String base;
  static String contentType;
  static byte[] reply;
  static String seenHeader;
  static String seenContentType;
  static String seenBody;

  GetPost getPost = new GetPost();

  @BeforeAll
  static void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      seenHeader = ex.getRequestHeaders().getFirst("X-Test");
      seenContentType = ex.getRequestHeaders().getFirst("Content-Type");
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      for (int c; (c = ex.getRequestBody().read()) >= 0; )
        body.write(c);
      seenBody = body.toString("UTF-8");
      ex.getResponseHeaders().set("Content-Type", contentType);
      ex.sendResponseHeaders(200, reply.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  @BeforeEach
  void setUp() throws Exception {
    contentType = "text/plain";
    reply = "hello".getBytes("UTF-8");
  }

  @Test
  void getSendsHeadersAndReturnsText() {
    Hashtable headers = new Hashtable();
    headers.put("X-Test", "yes");
    assertEquals("hello", getPost.doAction("get", base + "/a.txt", null, headers, null, 0, null, null));
    assertEquals("yes", seenHeader);
  }

  @Test
  void postSendsFormValuesOrElseTheBody() {
    Hashtable values = new Hashtable();
    values.put("q", "a b&c");
    assertEquals("hello", getPost.doAction("POST", base + "/form", values, null, "unused", 0, null, null));
    assertEquals("q=a+b%26c", seenBody);
    assertEquals("application/x-www-form-urlencoded", seenContentType);

    Hashtable headers = new Hashtable();
    headers.put("content-type", "text/plain");
    getPost.doAction("POST", base + "/raw", new Hashtable(), headers, "raw body", 0, null, null);
    assertEquals("raw body", seenBody);
    assertEquals("text/plain", seenContentType);
  }

  @Test
  void nonTextReplyWithoutLocalPathGivesMarker() {
    contentType = "image/png";
    assertEquals("non-text data", getPost.doAction("GET", base + "/img", null, null, null, 0, null, null));
  }

  @Test
  void directoryLocalPathSavesUnderNameFromUrlAndSubtype(@TempDir Path dir) throws Exception {
    contentType = "image/png";
    reply = new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff};
    getPost.setLocalPath(dir.toString());
    assertEquals("non-text data", getPost.doAction("GET", base + "/img/photo?x=1", null, null, null, 0, null, null));
    assertArrayEquals(reply, Files.readAllBytes(dir.resolve("photo.png")));

    contentType = "text/html; charset=utf-8";
    reply = "hello".getBytes("UTF-8");
    assertEquals("hello", getPost.doAction("GET", base + "/docs/", null, null, null, 0, null, null));
    assertEquals("hello", new String(Files.readAllBytes(dir.resolve("docs.html")), "UTF-8"));
  }

  @Test
  void relativeLocalPathResolvesAgainstWebAppRoot(@TempDir Path root) throws Exception {
    ServletContext context = mock(ServletContext.class);
    when(context.getRealPath("/")).thenReturn(root.toString());
    getPost.setContext(context);
    getPost.setLocalPath("saved.txt");
    assertEquals("hello", getPost.doAction("POST", base + "/page", null, null, "", 0, null, null));
    assertEquals("hello", new String(Files.readAllBytes(root.resolve("saved.txt")), "UTF-8"));
  }

  @Test
  void unreachableUrlGivesCouldNotMessage() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String url = "http://127.0.0.1:" + port + "/x";
    assertEquals("Could not read/save response from " + url, getPost.doAction("GET", url, null, null, null, 0, null, null));
  }
}
