/*
 * Single-method callback that receives an org.cybergarage.http HTTPRequest for handling.
 */
package demo.playfile.util;

import org.cybergarage.http.HTTPRequest;

public interface HTTPRequestListener {
    public void httpRequestRecieved(HTTPRequest httpReq);
}
