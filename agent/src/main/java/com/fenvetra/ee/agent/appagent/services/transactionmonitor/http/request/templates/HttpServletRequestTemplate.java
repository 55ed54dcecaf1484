/*
 * Meant to be the base of an HttpServletRequest implementation. It casts itself to that interface
 * and returns its cookies as an ICookie array, or null when the request has no cookies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.templates;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.ICookie;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public abstract class HttpServletRequestTemplate
{
    HttpServletRequestTemplate()
    {
        
    }
    
    public ICookie[] getCookiesAsICookies() throws RuntimeException
    {
        // Throws ClassCastException if the runtime object does not implement HttpServletRequest.
        final HttpServletRequest request=(HttpServletRequest)this;
        
        ICookie[] returnArray=null;
        Cookie[] cookies=request.getCookies();
        if(cookies!=null)
        {
            List<ICookie> cookieList=new ArrayList<ICookie>(cookies.length);
            for(Cookie nextCookie : cookies)
            {
                // One cookie that is not an ICookie fails the whole call, so a partial array is
                // never returned.
                if(!(nextCookie instanceof ICookie))
                {
                    throw new RuntimeException("Not all cookies are ICookies");
                }
                cookieList.add((ICookie)nextCookie);
            }
        
            returnArray=cookieList.toArray(new ICookie[cookieList.size()]);
        }
        
        return returnArray;
    }
}
