/*
 * Forwards every GET or POST to the desktop web index JSP after storing the request's parameters
 * and headers, each serialized as a JSON string, in the request attributes paramsJSON and
 * headersJSON. GET delegates to POST, so both take one path. For user agents containing "trident"
 * it also sets X-UA-Compatible to IE=edge before the forward.
 */
package com.wellato.web.controller;

import com.wellato.log.adapter.LogFactory;
import com.wellato.log.adapter.Logger;
import com.wellato.web.KonyAppConfig;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The KonyDesktopServlet class is a Java Servlet class, accept request from the client and set attributes such as headers, params for the specific JSPs.
 * @see KonyWebCommon
 * @see KonyAppConfig
 */
public class KonyDesktopServlet extends KonyWebCommon{
    String appId = "";
    private static Logger logger = LogFactory.getLogger(KonyDesktopServlet.class);
    /**
     * {@inheritDoc}
     */
    protected void doGet(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }
    /**
     * {@inheritDoc}
     */
    protected void doPost(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {
        // The config must already be in the servlet context under "konyappconfig", because the
        // debug lines below call getAppID() on it without a null check.
        KonyAppConfig appConfig = (KonyAppConfig) req.getSession().getServletContext().getAttribute("konyappconfig");
        logger.debug("getservletthinclientpropertiesJSON:"+ getServletContext().getAttribute(appConfig.getAppID() + "THINCLIENT.PROERTIES" + "_JSON"));
        logger.debug("getthinclientproperties:"+ getServletContext().getAttribute(appConfig.getAppID() + "THINCLIENT.PROERTIES"));
        String paramsJSON = getRequestParamsJSON(req);
        req.setAttribute("paramsJSON",paramsJSON);
        //kony request headers
        String headersJSON = getRequestHeadersJSON(req);
        req.setAttribute("headersJSON",headersJSON);

        String userAgent = req.getHeader("user-agent");
        if(userAgent != null){
            // Lower-casing makes the "trident" match case-insensitive. A request without a
            // user-agent header skips this step.
            userAgent = userAgent.toLowerCase();
            if (userAgent.contains("trident")) {
                logger.debug("Setting header: X-UA-Compatible for IE browser ");
                resp.setHeader("X-UA-Compatible","IE=edge");
            }
        }
        // Forwarding is the last step, so the attributes and the header set above are in place
        // before the JSP runs.
        RequestDispatcher dispatcher = req.getRequestDispatcher("/WEB-INF/desktopweb/index.jsp");
        dispatcher.forward(req, resp);
    }

}
