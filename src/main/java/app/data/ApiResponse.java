package app.data;

import app.net.http.AppUtils;
import org.json.JSONObject;

/**
 * result stays 0xff for a non-empty body that is not JSON. It is -1 when the body is empty or
 * unparsable, and 404 when the body is exactly "404".
 */
public class ApiResponse{
    public int result = 0xff;
    public String body;
    public JSONObject json;
    public int httpCode;

    public ApiResponse(String result, int code){
        this.body = result;
        this.httpCode = code;
        if(result == null || result.length() < 1) {
            this.result = -1;
            return;
        }
        if(result.equals("404")){
            this.result = 404;
            return;
        }
        // Only bodies starting with '{' are parsed as JSON.
        if(result.charAt(0) != '{'){
            return;
        }
        try
        {
            this.json = new JSONObject(result);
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
