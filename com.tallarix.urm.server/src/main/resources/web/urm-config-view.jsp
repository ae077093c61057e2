<%-- The URM settings for a caller who may not change them, read-only. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head>
<title>${settings.serviceName}</title>
<link href="/ServerConfig/css/general.css" type="text/css" rel="stylesheet">
</head>
<body>
<h1>${settings.serviceName}</h1>
<img src="${submitURL}/files/images/privilege_32.png" alt="">
<p>${statusMessage}</p>
${errorInfo == null ? '' : '<p class="error">'.concat(errorInfo).concat('</p>')}
<table>
<tr><th>Allow by default</th><td>${settings.allowByDefault}</td></tr>
<tr><th>Run embedded</th><td>${settings.runEmbedded}</td></tr>
<tr><th>Permissions host</th><td>${permissionsIP}</td></tr>
<tr><th>Permissions port</th><td>${settings.permissionsPort}</td></tr>
<tr><th>Permissions bind DN</th><td>${settings.permissionsBindDN}</td></tr>
<tr><th>URM manages the users</th><td>${settings.urmManageUsers}</td></tr>
<tr><th>Default domain</th><td>${settings.defaultDomain}</td></tr>
<tr><th>Users host</th><td>${userIP}</td></tr>
<tr><th>Users port</th><td>${settings.userPort}</td></tr>
<tr><th>User base DN</th><td>${settings.userBaseDN}</td></tr>
<tr><th>Group base DN</th><td>${settings.groupBaseDN}</td></tr>
</table>
<form method="post" action="${submitURL}">
User name <input type="text" name="username">
Password <input type="password" name="password">
<input type="submit" value="Sign in">
</form>
</body>
</html>
