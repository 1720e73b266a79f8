package com.cj.cell;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 *  <strong>Description: </strong> <br>
 *  This tag converts lookup CellID (mcc, mnc, lac, cellid)
 *  to a latitude/longitude and returns a response
 *  indicating status (success/fail), a latitude and a longitude.
 **/

public class GetCellIDTag
  extends BodyTagSupport {

  private String proxyHost;
  private String proxyPort;
  private String appkey;

  private String mcc;
  private String mnc;
  private String mccmnc;

  private String lac;
  private String cellid;

  private String sBody;

    public GetCellIDTag() {
        super();
        proxyHost = null;
        proxyPort = null;
        // The placeholder key is sent as-is unless setAppkey is called, and dropData restores it
        // after every use.
        appkey = "YOUR_APP_KEY";
        mcc = null;
        mnc = null;
        mccmnc = null;
        lac = null;
        cellid = null;
        sBody = null;
    }

  /**
   *  Set the carrier MCC (country). mcc/mnc and mccmnc are interchangeable.
   */
  public void setMcc(String mcc) {
    this.mcc = mcc;
    return;
  }
  public String getMcc() {
    return mcc;
  }

  /**
   *  Set the carrier MNC (provider). mcc/mnc and mccmnc are interchangeable.
   */
  public void setMnc(String mnc) {
    this.mnc = mnc;
    return;
  }
  public String getMnc() {
    return mnc;
  }

  /**
   *  Set the concatenated carrier MCC/MNC (country/provider). mcc/mnc and mccmnc are interchangeable.
   */
  public void setMccmnc(String mccmnc) {
    this.mccmnc = mccmnc;
    // MCC is taken as the first three characters. For example, "310410" gives mcc "310" and mnc
    // "410". Values of three characters or fewer leave mcc and mnc unchanged, and a null argument
    // throws.
    if (mccmnc.length() > 3) {
      this.mcc = mccmnc.substring(0,3);
      this.mnc = mccmnc.substring(3);
    }
    return;
  }
  public String getMccmnc() {
    return mccmnc;
  }

  /**
   *  Set the CellID location area code (lac). This is required for performing the CellID lookup, along with MCC/MNC.
   */
  public void setLac(String lac) {
    this.lac = lac;
    return;
  }
  public String getLac() {
    return lac;
  }

  /**
   *  Set the CellID (cellid). This is required for performing the CellID lookup, along with MCC/MNC.
   */
  public void setCellid(String cellid) {
    this.cellid = cellid;
    return;
  }
  public String getCellid() {
    return cellid;
  }
  /**
   *  Set the registered application key. This is required for performing the CellID lookup.
   *  You should use your own registered application key.
   */
  public void setAppkey(String appkey) {
    this.appkey = appkey;
    return;
  }
  public String getAppkey() {
    return appkey;
  }

  /**
   *  Set the Proxy Hostname or IP Address (proxy). If a proxy server is used, both Proxy Host/Port must be specified.
   */
  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
    return;
  }
  public String getProxyHost() {
    return proxyHost;
  }
  /**
   *  Set the Proxy Port Number (proxyPort). If a proxy server is used, both Proxy Host/Port must be specified.
   */
  public void setProxyPort(String proxyPort) {
    this.proxyPort = proxyPort;
    return;
  }
  public String getProxyPort() {
    return proxyPort;
  }

  /**
   *  Set the Cell Information ID (id).
   */
  public void setId(String id) {
    // Writes the id field inherited from TagSupport.
    this.id = id;
  }
  public String getId() {
    return id;
  }

  /**
   *  Runs after each iteration of the tag.
   *  This method will store any body content in a local variable so as not to output the text.
   *  If the tag body content will need to be obtained, modify this function to do something with the body (such as update a current file).
   */
  public int doAfterBody()
    throws JspException
  {
    // Clearing the body keeps its text out of the page output. Returning SKIP_BODY means the body
    // is evaluated only once.
    BodyContent bc = getBodyContent();
    if (bc == null) {
      sBody = "";
    } else {
      sBody = bc.getString();
      if (sBody == null)
        sBody = "";
      bc.clearBody();
    }
    return SKIP_BODY;
  }

  /**
   *  Runs after each iteration of the tag and the required attributes have been set.
   */
  public int doEndTag()
    throws JspException
  {

    if (sBody == null) {
      sBody = "";
    } else {
      sBody = sBody.trim();
    }

    String rh = "";
    // The lookup runs only when both mcc and mnc are set, either directly or through setMccmnc.
    // The lac and cellid parameters are appended only when given.
    if ((mcc != null) && (mnc != null)) {
        String surl = "http://www.opencellid.org/cell/get?key=" + appkey + "&mnc=" + mnc + "&mcc=" + mcc;
        if (lac != null)
            surl += "&lac=" + lac;
        if (cellid != null)
            surl += "&cellid=" + cellid;
        rh = getUrl(surl, proxyHost, proxyPort);
        if (rh == null)
            rh = "";
    }

    String status = "";
    String lat = "";
    String lon = "";

    // An empty response, which includes every failure in getUrl, leaves all three results as empty
    // strings.
    if (rh.length() != 0) {
        status = getValue(rh, "stat");
        lat = getValue(rh, "lat");
        lon = getValue(rh, "lon");
    }

    // These names must match the variables declared in strVariables. They are set on every call,
    // and are empty when no lookup was made.
    pageContext.setAttribute("CellIDStatus", status,  PageContext.PAGE_SCOPE);
    pageContext.setAttribute("CellIDLat", lat,  PageContext.PAGE_SCOPE);
    pageContext.setAttribute("CellIDLng", lon,  PageContext.PAGE_SCOPE);

    // Tag handlers may be pooled and reused, so attributes are reset here. Otherwise values from
    // one use would carry into the next.
    dropData();
    return EVAL_PAGE;
  }

  /**
   * Returns the text between el=" and the next quote. For example, with el "lat" and a response
   * containing lat="52.1", it returns "52.1". It returns empty if the key is missing, is found at
   * index 0, or has no closing quote.
   */
  private String getValue (String rh, String el) {
    int ind = rh.indexOf(el+"=");
    if (ind > 0) {
        String rt = rh.substring(ind + el.length()+1);
        if (rt.startsWith("\""))
          rt = rt.substring(1);
        ind = rt.indexOf("\"");
        if (ind > 0)
            return rt.substring(0, ind);
    }
    return "";
  }

  /**
   *  Runs as the tag is being released.
   */
  public void release() {
    dropData();
  }

  /**
   *  Resets all variables.
   */
  private void dropData() {
    proxyHost = null;
    proxyPort = null;
    appkey = "YOUR_APP_KEY";
    mcc = null;
    mnc = null;
    lac = null;
    mccmnc = null;
    cellid = null;
  }

  /**
   *  Submits a URL and returns response.
   *
   *  @param      url                       an url with '?' and '&amp;'
   *  @param      hostname          the URL's hostname or IP address, if one; null if not use proxy
   *  @param      port                     the URL's port, if one; null if not use proxy
   *
   *  @return                                                 the response from the get
   */
  private String getUrl(String url, String hostname, String port) {
    // Every failure path returns an empty string, never null and never an exception.
    URL u = null;
    URLConnection urlConn = null;
    BufferedInputStream bin = null;
    int c = -1;
    StringBuffer inSB = new StringBuffer("");
    // setup proxy
    try {
      setProxy(hostname, port);
      u = new URL(url);
      urlConn = u.openConnection();
      urlConn.setDoInput(true);
      urlConn.setUseCaches(false);
    } catch (Exception e) {
      return "";
    }
    // setup input
    try {
      String ct = urlConn.getContentType();
      // A missing content type is accepted. Otherwise the type must contain "text" or "xml".
      boolean isText = (ct == null) ? true : ((ct.indexOf("text") >= 0) || (ct.indexOf("xml") >= 0));
      if (!isText)
          return "";
      try {
        bin = new BufferedInputStream(urlConn.getInputStream());
        // Each byte becomes one char, so only single-byte text arrives intact.
        while ((c = bin.read()) >= 0)
          inSB.append((char)c);
      } catch (Exception ioe) {
          if (bin != null) bin.close();
          return "";
      }
      if (bin != null) bin.close();
    } catch (Exception ie) {
        return "";
    }
    return inSB.toString();
  }

  /**
   *  Sets the java system to use a proxy server for http connections.
   *
   *  @param      hostname          the hostname or IP address
   *  @param      port                     the port
   */
  private void setProxy(String hostname, String port) {
    // These are JVM-wide system properties. Once set, they apply to every later connection in the
    // process, and dropData does not clear them. Both values are needed, or nothing changes.
    if ((hostname == null) || (port == null))
      return;
    System.getProperties().put("proxySet", "true");
    System.getProperties().put("proxyHost", hostname);
    System.getProperties().put("proxyPort", port);
    System.setProperties(System.getProperties());
  }

}
