/*
 * Sends a JSON POST to one fixed HTTPS origin, optionally with a bearer token, and returns the
 * reply parsed as JSON. A non-2xx status or a body that is not JSON raises Failure, which carries
 * the HTTP status. When the reply has an "error" field, its value becomes the message.
 */
package local.teslawake;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class GatewayNet {
    static final String ORIGIN = "https://gateway.example";

    /**
     * Lets callers read the HTTP status as well as the message.
     */
    static class Failure extends IOException {
        final int status;
        Failure(int status,String message){super(message);this.status=status;}
    }

    static JSONObject post(String path, String token, JSONObject body) throws Exception {
        HttpsURLConnection http = (HttpsURLConnection)new URL(ORIGIN+path).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply reaches the status checks below and ends
            // as a Failure.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(10_000); http.setReadTimeout(15_000);
            http.setRequestMethod("POST"); http.setDoOutput(true);
            http.setRequestProperty("Content-Type","application/json");
            if(token!=null) http.setRequestProperty("Authorization","Bearer "+token);
            byte[] payload = body.toString().getBytes("UTF-8");
            // Content-Length comes from the UTF-8 byte count, not the character count.
            http.setFixedLengthStreamingMode(payload.length);
            try(OutputStream out=http.getOutputStream()){out.write(payload);}
            int code=http.getResponseCode();
            // getErrorStream can return null for an error reply, which is why the null check
            // follows.
            InputStream in=code>=200&&code<300?http.getInputStream():http.getErrorStream();
            ByteArrayOutputStream buffer=new ByteArrayOutputStream();
            if(in!=null)try(InputStream stream=in){
                byte[] chunk=new byte[4096]; int read;
                while((read=stream.read(chunk))!=-1){
                    // The size is checked before writing. A 32769-byte reply therefore fails on
                    // the chunk that would cross 32768 bytes.
                    if(buffer.size()+read>32768)throw new IOException("服务器响应过大");
                    buffer.write(chunk,0,read);
                }
            }
            JSONObject result;
            // An empty body does not parse either, so even a 2xx reply with no body becomes a
            // Failure.
            try{result=new JSONObject(buffer.toString("UTF-8"));}
            catch(Exception exception){
                throw new Failure(code,"服务器返回非 JSON 响应，HTTP "+code);
            }
            if(code<200||code>=300)
                throw new Failure(code,result.optString("error","HTTP "+code));
            return result;
        } finally { http.disconnect(); }
    }
}
