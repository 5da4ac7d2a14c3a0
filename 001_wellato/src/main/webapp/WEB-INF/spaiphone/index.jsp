<%-- The spaiphone page: the request's parameters and headers as the servlet hands them on, Base64 JSON. --%>
<html>
<head><title>spaiphone</title></head>
<body>
<h1>spaiphone</h1>
<p id="paramsJSON">${paramsJSON}</p>
<p id="headersJSON">${headersJSON}</p>
</body>
</html>
