/*
 * A do-nothing bex handler that ignores its request, response and parameters: success marks the
 * result successful and fail marks it failed, each with the message doEmpty!.
 */
package com.garbefen.web.bex;

import com.garbefen.core.request.WsHttpServletRequest;
import com.garbefen.core.response.IResult;
import com.garbefen.core.response.WsHttpServletResponse;

import java.util.HashMap;

public class WsEmptyBex {
    public  void success(WsHttpServletRequest request,
    					WsHttpServletResponse response,
    					HashMap     mapParam,
    					IResult     rs){
	    	
		rs.successful("doEmpty!");
	}
	
	     
    public  void fail(WsHttpServletRequest request,
            				WsHttpServletResponse response,
            				HashMap     mapParam,
            				IResult     rs){
    		
    		rs.failed("doEmpty!");
   	}

}
