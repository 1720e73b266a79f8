/*
 * Sends an HTTP GET or POST through URLConnection and returns the response body as a string, or a
 * short message naming the URL when a step fails. doAction sets JVM-wide timeout and proxy system
 * properties, then hands off to doGet or doPost. Both read the response byte by byte and, when
 * localPath is set, also copy those bytes to a file chosen by getFile. getFile resolves relative
 * paths against the servlet context root through lookupFile, so setContext must be called first
 * whenever localPath is relative.
 */
package com.cj.cell;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;

/**
 *  Class to perform a get/post action.
 */


public class GetPost {

  private String NEWLINE = "\n";

  private String localPath;
  private ServletContext context;

  public GetPost() {
    NEWLINE = System.getProperty("line.separator");
    this.localPath = null;
  }

  /**
   *  Sets where to save remote files.
   */
  public void setLocalPath(String localPath) {
    this.localPath = localPath;
    return;
  }
  public String getLocalPath() {
    return localPath;
  }

  /**
   *  Sets the servlet context, or null if file to save is absolute.
   */
  public void setContext(ServletContext context) {
    this.context = context;
    return;
  }
  public ServletContext getContext() {
    return context;
  }

  /**
   *  Performs get/post action and returns response.
   */
  public String doAction(String action, String url, Hashtable values, Hashtable headers, String bodyStr, int timeout, String hostname, String port) {
      // setup timeout
      if (timeout > 0) {
          // These are system properties, so the timeout, in milliseconds, applies to every later
          // URLConnection in the JVM, not just this call; a timeout of zero or less leaves any
          // earlier setting in place.
          System.getProperties().put("sun.net.client.defaultConnectTimeout", timeout + "");
          System.getProperties().put("sun.net.client.defaultReadTimeout", timeout + "");
          System.setProperties(System.getProperties());
      }
      // setup proxy
      if ((hostname != null) && (port != null)) {
          // The proxy is also set JVM-wide and only when both host and port are given; otherwise
          // any proxy set by an earlier call stays in effect.
          System.getProperties().put("proxySet", "true");
          System.getProperties().put("proxyHost", hostname);
          System.getProperties().put("proxyPort", port);
          System.setProperties(System.getProperties());
      }

      // The action is matched without regard to case, and anything other than GET, including an
      // unknown verb, is sent as a POST.
      return ("GET".equals(action.toUpperCase())) ?
             doGet(url, headers) : doPost(url, values, headers, bodyStr);
  }

  private String doPost(String url, Hashtable values, Hashtable headers, String bodyStr) {
    URL u = null;
    URLConnection urlConn = null;
    PrintWriter out = null;
    File localFile = null;
    BufferedInputStream bin = null;
    BufferedOutputStream bout = null;
    int c = -1;
    String payload = "";
    StringBuffer inSB = new StringBuffer("");
    // Entries are joined as key=value pairs separated by &, in Hashtable enumeration order; only
    // values are URL-encoded, so {q: "a b"} gives q=a+b.
    if (values != null) {
        Enumeration params = values.keys();
        while (params.hasMoreElements()) {
            if (payload.length() > 0)
              payload = payload + "&";
            String param = (String) params.nextElement();
            payload = payload + param + "=";
            payload = payload + URLEncoder.encode((String) values.get(param));
        }
    }
    // bodyStr is sent only when values is null or yields no pairs.
    if (payload.length() == 0)
      payload = bodyStr;
    try {
        u = new URL(url);
        urlConn = u.openConnection();
        urlConn.setDoOutput(true);
        urlConn.setDoInput(true);
        urlConn.setUseCaches(false);
        // The form content type is set before the caller's headers, so a content-type entry in
        // headers replaces it.
        urlConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
        if (headers != null) {
            Enumeration params = headers.keys();
            while (params.hasMoreElements()) {
                String param = (String) params.nextElement();
                urlConn.setRequestProperty(param, (String) headers.get(param));
            }
        }
        // Writing and closing the payload sends the request; any failure from URL parsing up to
        // here returns the "Could not post data" message.
        out = new PrintWriter(urlConn.getOutputStream());
        out.print(payload);
        out.close();
    } catch (Exception e) {
        return "Could not post data to " + url;
    }
    try {
        String ct = urlConn.getContentType();
        // A missing content type counts as text; only types beginning with "text" do, so
        // application/json or application/xml are handled as non-text.
        boolean isText = (ct == null) ? true : ct.startsWith("text");
        // Without a local path a non-text response is not read at all; with one, the bytes go only
        // to the file and the caller gets the "non-text data" marker.
        if ((!isText) && (localPath == null))
            return "non-text data";
        if (!isText)
            inSB.append("non-text data");
        try {
            bin = new BufferedInputStream(urlConn.getInputStream());
            if (localPath != null) {
                localFile = getFile(url, ct, localPath);
                bout = new BufferedOutputStream(new FileOutputStream(localFile));
            }
            // Each byte becomes one char, so multi-byte text such as UTF-8 is not decoded into its
            // real characters.
            while ((c = bin.read()) >= 0) {
                if (isText)
                    inSB.append((char)c);
                if (localPath != null)
                    bout.write(c);
            }
        } catch (Exception ioe) {
            if (bin != null) bin.close();
            if (bout != null) bout.close();
            return "Could not read/save response from " + url;
        }
        if (bin != null) bin.close();
        if (bout != null) {
            bout.flush();
            bout.close();
        }
    } catch (Exception ie) {
        return "Could not read response from " + url;
    }
    return inSB.toString();
  }

  /**
   * Same read and save steps as doPost, but no body is written, and the caller's headers are the
   * only request properties set.
   */
  private String doGet(String url, Hashtable headers) {
    URL u = null;
    URLConnection urlConn = null;
    File localFile = null;
    BufferedInputStream bin = null;
    BufferedOutputStream bout = null;
    int c = -1;
    StringBuffer inSB = new StringBuffer("");
    try {
        u = new URL(url);
        urlConn = u.openConnection();
        urlConn.setDoInput(true);
        urlConn.setUseCaches(false);
        if (headers != null) {
            Enumeration params = headers.keys();
            while (params.hasMoreElements()) {
                String param = (String) params.nextElement();
                urlConn.setRequestProperty(param, (String) headers.get(param));
            }
        }
    } catch (Exception e) {
        return "Could not connect to " + url;
    }
    try {
        String ct = urlConn.getContentType();
        boolean isText = (ct == null) ? true : ct.startsWith("text");
        if ((!isText) && (localPath == null))
          return "non-text data";
        if (!isText)
          inSB.append("non-text data");
        try {
            bin = new BufferedInputStream(urlConn.getInputStream());
            if (localPath != null) {
                localFile = getFile(url, ct, localPath);
                bout = new BufferedOutputStream(new FileOutputStream(localFile));
            }
            while ((c = bin.read()) >= 0) {
                if (isText)
                    inSB.append((char)c);
                if (localPath != null)
                  bout.write(c);
            }
        } catch (Exception ioe) {
            if (bin != null) bin.close();
            if (bout != null) bout.close();
            return "Could not read/save response from " + url;
        }
        if (bin != null) bin.close();
        if (bout != null) {
            bout.flush();
            bout.close();
        }
    } catch (Exception ie) {
        return "Could not read response from " + url;
    }
    return inSB.toString();
  }

  /**
   * If localPath names a directory, the file name comes from the last URL segment, ignoring a
   * trailing slash, with its query removed. An extension from the content subtype, without its
   * parameters, is added when the name has none. For example, .../img/photo?x=1 with image/png
   * gives photo.png, and .../docs/ with text/html; charset=utf-8 gives docs.html.
   */
  private File getFile(String url, String aContentType, String localPath) {
    File localFile = lookupFile(context, localPath);
    if (localFile.isDirectory()) {
        // The trailing slash is dropped first so that a URL ending in a directory still yields its
        // last segment as the name.
        String filename = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        int ind = filename.lastIndexOf("/");
        if (ind > 0)
            filename = filename.substring(ind + 1);
        // The query is cut off only when "?" is past the first character of the segment.
        if ((ind = filename.indexOf("?")) > 0)
            filename = filename.substring(0, ind);
        if ((filename.indexOf(".") < 0) && (aContentType != null)) {
            String type = aContentType.split(";")[0].trim();
            int slash = type.indexOf("/");
            // The extension is added only when the type has a non-empty subtype after its slash,
            // e.g. image/png adds .png, while "image/" adds nothing.
            if ((slash > 0) && (slash != type.length() - 1))
                filename += "." + type.substring(slash + 1);
        }
        String fs = System.getProperty("file.separator");
        // A separator is appended so the file name is joined under the directory rather than onto
        // its last name.
        if ((!localPath.endsWith(fs)) && (!localPath.endsWith("/")))
            localPath += fs;
        localFile = lookupFile(context, localPath + filename);
    }
    return localFile;
  }

  private File lookupFile(ServletContext context, String file) {
    File f1 = new File(file);
    if (f1.isAbsolute())
      return f1;
    // Relative paths are resolved under the web application root, which dereferences context, so a
    // null context fails here.
    return new File(context.getRealPath("/"), file);
  }

}
