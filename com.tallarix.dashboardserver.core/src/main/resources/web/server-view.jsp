<%-- The server's page for a caller who may not change it: the server, its features and a sign-in
     form, from the request attributes that ViewServicesServlet sets. --%>
<%@ page contentType="text/html; charset=UTF-8"
    import="java.util.Collection, java.util.Map, java.util.TreeMap,
        com.tallarix.dashboardserver.core.internal.ServerInfo,
        com.tallarix.dashboardserver.core.http.util.FeatureBean" %>
<% ServerInfo serverInfo = (ServerInfo) request.getAttribute("serverInfo");
   Collection<FeatureBean> features = (Collection<FeatureBean>) request.getAttribute("serverFeatures"); %>
<html>
<head>
<title>${serverInfo.serverName}</title>
<link href="/ServerConfig/css/general.css" type="text/css" rel="stylesheet">
</head>
<body>
<h1>${serverInfo.serverName}</h1>
<table>
<tr><th>Started</th><td>${serverInfo.startTime}</td></tr>
<% for (Map.Entry<String, String> property : new TreeMap<String, String>(serverInfo.getProperties()).entrySet()) { %>
<tr><th><%= property.getKey() %></th><td><%= property.getValue() %></td></tr>
<% } %>
</table>

<h2>Features</h2>
<% if (features == null || features.isEmpty()) { %>
<p>No features installed</p>
<% } else for (FeatureBean feature : features) { %>
<div class="feature">
<b><%= feature.getFeature().getDisplayName() %></b> (<%= feature.getFeature().getServiceTypeName() %>):
<%= feature.getRunningStateString() %>
<% if (feature.getFeature().getStatusMessage() != null) { %><br><%= feature.getFeature().getStatusMessage() %><% } %>
</div>
<% } %>

<h2>Sign in</h2>
<form method="post" action="${submitURL}">
User name <input type="text" name="username">
Password <input type="password" name="password">
<input type="submit" value="Sign in">
</form>
</body>
</html>
