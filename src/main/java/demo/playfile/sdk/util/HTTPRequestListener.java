/*
 * Single-method callback that receives an org.cybergarage.sdk.http HTTPRequest for handling.
 */
package demo.playfile.sdk.util;

import org.cybergarage.sdk.http.HTTPRequest;

public interface HTTPRequestListener {
    public void httpRequestRecieved(HTTPRequest httpReq);
}
