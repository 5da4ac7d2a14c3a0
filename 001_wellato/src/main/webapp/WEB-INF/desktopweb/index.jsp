<%-- The desktopweb page: the request's parameters and headers as the servlet hands them on, Base64 JSON. --%>
<html>
<head><title>desktopweb</title></head>
<body>
<h1>desktopweb</h1>
<p id="paramsJSON">${paramsJSON}</p>
<p id="headersJSON">${headersJSON}</p>
</body>
</html>
