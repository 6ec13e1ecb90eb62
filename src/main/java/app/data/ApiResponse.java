/*
 * Wraps a raw HTTP response body and status code and derives a numeric result from the body: -1
 * for a null, empty or unparsable body, 404 for the literal body "404", the "result" field when
 * the body parses as a JSON object, and 255 otherwise.
 */
package app.data;

import app.net.http.AppUtils;
import org.json.JSONObject;

public class ApiResponse{
    public int result = 0xff;
    public String body;
    public JSONObject json;
    public int httpCode;

    public ApiResponse(String body, int code){
        this.body = body;
        this.httpCode = code;
        if(body == null || body.length() < 1) {
            this.result = -1;
            return;
        }
        if(body.equals("404")){
            this.result = 404;
            return;
        }
        // A body not starting with '{' keeps result 255 and leaves json null.
        if(body.charAt(0) != '{'){
            return;
        }
        try
        {
            this.json = new JSONObject(body);
            this.result = AppUtils.optInt(this.json, "result");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.json = null;
            this.result = -1;
        }
    }
}
