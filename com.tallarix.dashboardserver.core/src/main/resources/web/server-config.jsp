<%-- The server's page for a caller who may change it: the server's name, its restart and stop,
     each feature with its state, its start, stop and restart, and its licence, from the request
     attributes that ViewServicesServlet sets. Each form posts a pageAction back to it. --%>
<%@ page contentType="text/html; charset=UTF-8"
    import="java.util.Collection, java.util.Map, java.util.TreeMap,
        com.tallarix.dashboardserver.core.IReloadableFeature,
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
<% if (request.getAttribute("errorInfo") != null) { %>
<p class="error">${errorInfo}</p>
<% } %>
<form method="post" action="${submitURL}">
Server name <input type="text" name="server-serverName" value="${serverInfo.serverName}">
<button type="submit" name="pageAction" value="apply">Apply</button>
</form>
<form method="post" action="${submitURL}">
<button type="submit" name="pageAction" value="server-restart">Restart Server</button>
<button type="submit" name="pageAction" value="server-stop">Stop Server</button>
</form>
<table>
<tr><th>Started</th><td>${serverInfo.startTime}</td></tr>
<% for (Map.Entry<String, String> property : new TreeMap<String, String>(serverInfo.getProperties()).entrySet()) { %>
<tr><th><%= property.getKey() %></th><td><%= property.getValue() %></td></tr>
<% } %>
</table>
<p><a href="LogViewer">Server log</a> | <a href="ConnectionProps">Connection properties</a>
 | <a href="${submitURL}?signout=true">Sign out</a></p>

<h2>Features</h2>
<% if (features == null || features.isEmpty()) { %>
<p>No features installed</p>
<% } else for (FeatureBean feature : features) {
       String id = feature.getFeature().getUniqueID(); %>
<div class="feature">
<form method="post" action="${submitURL}">
<input type="hidden" name="featureID" value="<%= id %>">
<b><%= feature.getFeature().getDisplayName() %></b> (<%= feature.getFeature().getServiceTypeName() %>):
<%= feature.getRunningStateString() %>
<% if (feature.getFeature().getStatusMessage() != null) { %><br><%= feature.getFeature().getStatusMessage() %><% } %>
<% if (feature.getCorrectedConfigURL() != null) { %><br><a href="<%= feature.getCorrectedConfigURL() %>">Configure</a><% } %>
<% if (feature.isReloadable()) { IReloadableFeature reloadable = (IReloadableFeature) feature.getFeature(); %>
<br><button type="submit" name="pageAction" value="feature-start" <%= reloadable.isStartEnabled() ? "" : "disabled" %>>Start</button>
<button type="submit" name="pageAction" value="feature-stop" <%= reloadable.isStopEnabled() ? "" : "disabled" %>>Stop</button>
<button type="submit" name="pageAction" value="feature-restart" <%= reloadable.isRestartEnabled() ? "" : "disabled" %>>Restart</button>
<% } %>
<% if (feature.isLicensedFeature()) { %>
<br><%= feature.getLicenseDetails() %>
<br>Request code <input type="text" readonly name="feature-req<%= id %>" value="<%= feature.getRequestCode() == null ? "" : feature.getRequestCode() %>">
<br>Licence key <input type="text" name="feature-key<%= id %>" value="<%= feature.getLicenseKey() == null ? "" : feature.getLicenseKey() %>">
<button type="submit" name="pageAction" value="license-update">Update Licence</button>
<button type="submit" name="pageAction" value="license-delete">Delete Licence</button>
<% } %>
</form>
</div>
<% } %>
</body>
</html>
