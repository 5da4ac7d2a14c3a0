/*
 * Servlet filter that, on requests arriving without a session, reloads the spatargetplatforms
 * value from the web application's tc.properties into KonyAppConfig whenever the file's
 * modification time has moved forward. The last seen time is kept as a servlet context attribute,
 * so all requests share it. The request then continues down the chain in every case.
 */
package com.wellato.web.filter;

import com.wellato.web.KonyAppConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KonySPADetailsFilter implements Filter {
    private FilterConfig filterConfig = null;

    private static final Logger LOGGER = LogManager.getLogger(KonySPADetailsFilter.class);

    @Override
    public void init(FilterConfig fc) throws ServletException {
        this.filterConfig = fc;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc) throws IOException, ServletException {
        // getSession(false) does not create a session, so the check runs only until the client has
        // one.
        HttpSession session = ((HttpServletRequest) request).getSession(false);
        if (session == null) {
            ServletContext context = filterConfig.getServletContext();
            // getRealPath can return null when the web application is not expanded, and new
            // File(null) throws, so file stays null then and the reload is skipped.
            String realPath = context.getRealPath("/tc.properties");
            File file = realPath == null ? null : new File(realPath);
            if (file != null && file.isFile()) {
                Long lastModified = file.lastModified();
                Long oldlastmodified = (Long) context.getAttribute("tc.properties.lastmodifedtime");
                // The first check after startup loads unconditionally; after that only a strictly
                // newer timestamp triggers a reload, so an unchanged or older file is skipped.
                if (oldlastmodified == null) {
                    // The timestamp is stored after the load, so if loading throws, the attribute
                    // is left as it was and the next sessionless request tries again.
                    loadTCProperties(context);
                    context.setAttribute("tc.properties.lastmodifedtime", lastModified);
                }else{
                    if(lastModified > oldlastmodified) {
                        loadTCProperties(context);
                        context.setAttribute("tc.properties.lastmodifedtime", lastModified);
                    }
                }
            }
        }
        fc.doFilter(request, response);
    }

    private void loadTCProperties(ServletContext context) throws MalformedURLException, IOException {
        KonyAppConfig konyAppConfig = (KonyAppConfig) context.getAttribute("konyappconfig");
        LOGGER.debug(" Inside SPA Filter : konyAppConfig " + konyAppConfig);
        URL url = context.getResource("/tc.properties");
        if (konyAppConfig == null) {
            konyAppConfig = new KonyAppConfig();
        }
        InputStream in = url.openStream();
        Properties p = new Properties();
        // A file without the spatargetplatforms key makes getProperty return null, and that null
        // is what setSpa receives.
        p.load(in);
        in.close();
        konyAppConfig.setSpa(p.getProperty("spatargetplatforms"));
    }

    @Override
    public void destroy() {
        this.filterConfig = null;
    }

}
