<%@ taglib uri="http://cj.com/cell/cellid" prefix="cell" %>
<html><body>
<cell:getCellID mcc='<%= request.getParameter("mcc") %>' mnc='<%= request.getParameter("mnc") %>'
    lac='<%= request.getParameter("lac") %>' cellid='<%= request.getParameter("cellid") %>'
    appkey='<%= request.getParameter("appkey") %>'
    proxyHost='<%= request.getParameter("proxyHost") %>' proxyPort='<%= request.getParameter("proxyPort") %>'>
This body text is swallowed by the tag.
</cell:getCellID>
<p>Status: <%= CellIDStatus %></p>
<p>Latitude: <%= CellIDLat %></p>
<p>Longitude: <%= CellIDLng %></p>
</body></html>
