/*
 * Sends a Volley string request and, through the POST constructor, turns the reply into an
 * OutPutParamer before handing it to the caller. That constructor wraps one OnHaveResultListener
 * into two Volley listeners: a success listener that parses the body with parseOutPutParamer, and
 * an error listener that passes the VolleyError on unchanged. The form fields come from the map
 * stored at construction, which getParams returns when Volley builds the request body.
 */
package com.telvolio.yysfc.http;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telvolio.yysfc.model.OutPutParamer;

import java.util.Map;

import org.json.JSONObject;

public class StringRequestByPost extends StringRequest {


    public interface OnHaveResultListener {
        void onGetOutPutParames(OutPutParamer out);

        void onNetError(VolleyError error);
    }

    /**
     * Built for each request, so it reports to that request's own listener.
     */
    private static Response.Listener<String> responseListener(final OnHaveResultListener listener) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Parsing runs inside the success callback, so the caller's listener receives the
                // parsed object rather than the raw string.
                OutPutParamer out = parseOutPutParamer(response);


                listener.onGetOutPutParames(out);

            }
        };
    }

    private Map<String, String> postParams;

    public StringRequestByPost(int method, String url,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);

    }

    /**
     * @param url
     * @param params
     * @param listener 回调接口
     */
    public StringRequestByPost(String url, Map<String, String> params, OnHaveResultListener listener) {
        // Success and failure both reach the listener given here.
        super(Method.POST, url, responseListener(listener), errorListener(listener));
        this.postParams = params;

    }

    private static Response.ErrorListener errorListener(final OnHaveResultListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                listener.onNetError(error);
            }
        };
    }


    /**
     * @return 返回post的参数
     */
    @Override
    protected Map<String, String> getParams()
            throws AuthFailureError {
        // A null map falls back to the base class, which is what the four-argument constructor
        // leaves, since it never sets postParams.
        return postParams == null ? super.getParams() : postParams;
    }


    private static OutPutParamer parseOutPutParamer(String json) {

        Log.d("tag json", json);
        OutPutParamer out = new OutPutParamer();

        try {
            // A null or empty body sets only the error text, leaving code and datas unset.
            if (json != null && !json.equals("")) {

                JSONObject jo = new JSONObject(json);
                // getString throws when either key is missing; because both keys are read before
                // any setter runs, the catch then returns an object with nothing set.
                String code = jo.getString("code");
                String datas  = jo.getString("datas");

                out.setCode(code);
                out.setDatas(datas);
                // An empty error text is what marks a successful parse.
                out.setE("");

            } else {
                out.setE("获取参数异常");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }
}
