<%-- The spaandroid page: the request's parameters and headers as the servlet hands them on, Base64 JSON. --%>
<html>
<head><title>spaandroid</title></head>
<body>
<h1>spaandroid</h1>
<p id="paramsJSON">${paramsJSON}</p>
<p id="headersJSON">${headersJSON}</p>
</body>
</html>
