/*
 * Sets the request character encoding from the encoding init parameter before passing the request
 * on. With ignore true, the default, it sets the encoding even when the client sent one; otherwise
 * it sets it only when none was sent. A non-empty ignore-control regex exempts requests whose
 * context-relative URI contains a match.
 */
package com.garbefen.web.filter;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class CharsetFilter implements Filter {


    protected String encoding =null;
    protected FilterConfig filterConfig = null;
    protected boolean ignore = true;
    private   String   ignoreControl = "";
    
    
    public void destroy() {

        this.encoding = null;
        this.filterConfig = null;
        this.ignoreControl = null;
    }
    
  
    public void doFilter(ServletRequest request, ServletResponse response,FilterChain chain)
            throws IOException, ServletException {
     // Conditionally select and set the character encoding to be used
        if (ignore || (request.getCharacterEncoding() == null)) {
        	if(!ignoreControl.equals("")){
        			HttpServletRequest req = ((HttpServletRequest)request);
    		        String sURI = req.getRequestURI();
    		        String sContextPath = req.getContextPath();
    		        // Example: context /app and URI /app/upload/a.do give /upload/a.do, so an
    		        // ignore-control of ^/upload finds a match and the encoding is left as it is.
    		        String sShortURI = sURI.substring(sContextPath.length());
    		        Pattern p = Pattern.compile(ignoreControl);
    		        Matcher m = p.matcher(sShortURI);
    		        if(!m.find()){
    		        	request.setCharacterEncoding(encoding);
    		        }
        	}else{
                request.setCharacterEncoding(encoding);
        	}
        }
        // Pass control on to the next filter
        chain.doFilter(request, response);
    }

    
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        this.encoding = filterConfig.getInitParameter("encoding");
        // Is this filter being configured for all requests?
        String value = filterConfig.getInitParameter("ignore");
        String sIgnoreControl = filterConfig.getInitParameter("ignore-control");
        // Only an absent value, or true or yes in any letter case, turns ignore on; any other
        // text, such as false or no, turns it off.
        if (value == null)
            this.ignore = true;
        else if (value.equalsIgnoreCase("true"))
            this.ignore = true;
        else if (value.equalsIgnoreCase("yes"))
            this.ignore = true;
        else
            this.ignore = false;
        // An absent ignore-control becomes empty, which doFilter reads as no exemption at all.
        if(sIgnoreControl == null)
			this.ignoreControl = "";
		else
			this.ignoreControl = sIgnoreControl;
    }
    

    public FilterConfig getFilterConfig() {
        return (this.filterConfig);
    }
    
    public void setFilterConfig(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }  
}
