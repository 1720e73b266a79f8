<%@ page import="com.cj.cell.GetPost, java.util.Enumeration, java.util.Hashtable" %><%
  // Every request parameter but action, url, body and localPath is posted as a form value.
  GetPost getPost = new GetPost();
  getPost.setContext(application);
  getPost.setLocalPath(request.getParameter("localPath"));
  Hashtable values = new Hashtable();
  Enumeration names = request.getParameterNames();
  while (names.hasMoreElements()) {
    String name = (String) names.nextElement();
    if (!name.equals("action") && !name.equals("url") && !name.equals("body") && !name.equals("localPath"))
      values.put(name, request.getParameter(name));
  }
%><%= getPost.doAction(request.getParameter("action"), request.getParameter("url"), values, null,
                       request.getParameter("body"), 0, null, null) %>
