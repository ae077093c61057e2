<%-- The URM settings for a caller who may change them: the form whose urm-* fields
     ConfigurationServlet reads when it is applied, filled from the settings in effect. --%>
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
${settingsUpdated == true ? '<p>Settings updated at '.concat(updateTime).concat('.</p>') : ''}
${errorInfo == null ? '' : '<p class="error">'.concat(errorInfo).concat('</p>')}
<form method="post" action="${submitURL}">
<input type="hidden" name="pageAction" value="apply">
<h2>Service</h2>
<table>
<tr><th>Name</th><td><input type="text" name="urm-serviceName" value="${settings.serviceName}"></td></tr>
<tr><th>Allow by default</th><td><input type="checkbox" name="urm-allowByDefault" value="true" ${settings.allowByDefault ? 'checked' : ''}></td></tr>
</table>
<h2>Permissions directory</h2>
<table>
<tr><th>Run embedded</th><td><input type="checkbox" name="urm-runEmbedded" value="true" ${settings.runEmbedded ? 'checked' : ''}></td></tr>
<tr><th>Host</th><td><input type="text" name="urm-permissionsIP" value="${permissionsIP}"></td></tr>
<tr><th>Port</th><td><input type="text" name="urm-permissionsPort" value="${settings.permissionsPort}"></td></tr>
<tr><th>Bind DN</th><td><input type="text" name="urm-permissionsBindDN" value="${settings.permissionsBindDN}"></td></tr>
<tr><th>Bind password</th><td><input type="password" name="urm-permissionsBindPassword" value=""> (empty keeps it)</td></tr>
</table>
<h2>Users</h2>
<table>
<tr><th>URM manages the users</th><td><input type="checkbox" name="urm-urmManageUsers" value="true" ${settings.urmManageUsers ? 'checked' : ''}></td></tr>
<tr><th>Default domain</th><td><input type="text" name="urm-defaultDomain" value="${settings.defaultDomain}"></td></tr>
<tr><th>Host</th><td><input type="text" name="urm-userIP" value="${userIP}"></td></tr>
<tr><th>Port</th><td><input type="text" name="urm-userPort" value="${settings.userPort}"></td></tr>
<tr><th>Bind DN</th><td><input type="text" name="urm-userBindDN" value="${settings.userBindDN}"></td></tr>
<tr><th>Bind password</th><td><input type="password" name="urm-userBindPassword" value=""> (empty keeps it)</td></tr>
<tr><th>User base DN</th><td><input type="text" name="urm-userBaseDN" value="${settings.userBaseDN}"></td></tr>
<tr><th>User object class</th><td><input type="text" name="urm-userObjectClass" value="${settings.userObjectClass}"></td></tr>
<tr><th>User ID attribute</th><td><input type="text" name="urm-userIDAttribute" value="${settings.userIDAttribute}"></td></tr>
<tr><th>User name attribute</th><td><input type="text" name="urm-userNameAttribute" value="${settings.userNameAttribute}"></td></tr>
<tr><th>E-mail attribute</th><td><input type="text" name="urm-emailAttribute" value="${settings.emailAttribute}"></td></tr>
<tr><th>Group base DN</th><td><input type="text" name="urm-groupBaseDN" value="${settings.groupBaseDN}"></td></tr>
<tr><th>Group object class</th><td><input type="text" name="urm-groupObjectClass" value="${settings.groupObjectClass}"></td></tr>
<tr><th>Group ID attribute</th><td><input type="text" name="urm-groupIDAttribute" value="${settings.groupIDAttribute}"></td></tr>
<tr><th>Group name attribute</th><td><input type="text" name="urm-groupNameAttribute" value="${settings.groupNameAttribute}"></td></tr>
<tr><th>Group membership attribute</th><td><input type="text" name="urm-groupMembershipAttribute" value="${settings.groupMembershipAttribute}"></td></tr>
</table>
<p><input type="submit" value="Apply"></p>
</form>
<p><a href="/ServerConfig/ViewServices">Server configuration</a></p>
</body>
</html>
