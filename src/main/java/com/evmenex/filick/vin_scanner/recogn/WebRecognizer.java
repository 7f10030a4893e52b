/*
 * Sends a bitmap to a web OCR service and puts the VIN it returns into the screen's VIN field. The
 * image is encoded as base64 JPEG inside a JSON body and POSTed on an AsyncTask background thread.
 * The VIN is then pulled from a nested JSON reply. On the UI thread, onPostExecute writes it into
 * the edit_vin EditText of the context's activity, or shows a failure toast. run itself returns
 * before any of this finishes, so the view is the only place the result appears.
 */
package com.evmenex.filick.vin_scanner.recogn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.evmenex.filick.vin_scanner.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRecognizer implements Recognizer {
    /**
     * Requests go to host + path, and appcode travels in the Authorization header.
     */
    public static String host = "https://dm-53.data.aliyun.com";
    public static String path = "/rest/160601/ocr/ocr_vehicle.json";
    public static String appcode = "YOUR_APPCODE";

    public Context context = null;

    public WebRecognizer(Context context) {
        this.context = context;
    }

    @Override
    public String run(Bitmap bitmap) {
        // The task runs in the background, so the empty string returned here is never the
        // recognised VIN.
        new WebAsyncTask().execute(bitmap);
        return "";
    }

    private class WebAsyncTask extends AsyncTask<Bitmap, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work starts, telling the user
            // recognition is under way.
            Toast.makeText(context, context.getResources().getString(R.string.recognizing),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            String method = "POST";
            // JPEG at quality 100, base64-encoded without line breaks; the base64 alphabet needs
            // no escaping inside the JSON string below.
            String bitmapStr = bitmapToBase64(params[0]);
            String bodys =
                    "{\"inputs\":[{\"image\":{\"dataType\":50,\"dataValue\":\"" + bitmapStr + "\"}}]}";

            String vin = "";
            PrintWriter out = null;
            BufferedReader in = null;
            try {
                URL url = new URL(host + path);
                HttpsURLConnection conn =
                        (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod(method);
                conn.setRequestProperty("Authorization", "APPCODE " + appcode);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body is written before the response is read; getOutputStream already opens
                // the connection, so the later connect has no further effect.
                out = new PrintWriter(conn.getOutputStream());
                out.print(bodys);
                out.flush();

                conn.connect();

                int httpCode = conn.getResponseCode();
                // A non-200 status returns an empty VIN, which onPostExecute reports as failure;
                // the finally block still closes the writer.
                if (httpCode != HttpURLConnection.HTTP_OK) {
                    Log.w("Web API", "Response code is not OK");
                    return "";
                }

                in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                // Joins every line of the reply with newlines so that getVin receives the whole
                // JSON text.
                String result = in.readLine();
                for (String line = in.readLine(); line != null; line = in.readLine())
                    result += "\n" + line;
                vin = getVin(result);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null)
                        out.close();
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return vin;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // An empty string is the only failure signal from doInBackground.
            if (s != null && !"".equals(s)) {
                // Casts context to Activity, so the recognizer must be built with an activity
                // whose layout has edit_vin.
                EditText vin_edit =
                        (EditText) ((Activity) context).findViewById(R.id.edit_vin);
                vin_edit.setText(s);
            } else {
                Toast.makeText(context, context.getResources()
                        .getString(R.string.recognition_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String bitmapToBase64(Bitmap bitmap) {
        String base64 = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            bos.close();
        } catch (IOException exp) {
            exp.printStackTrace();
        }
        return base64;
    }

    /**
     * outputs[0].outputValue.dataValue is itself a JSON string and is parsed a second time. The
     * vin is taken only when that inner object's success is true. A missing key or bad JSON throws
     * JSONException, which leaves the result empty.
     */
    private String getVin(String info) {
        String vin = "";
        try {
            JSONObject root = new JSONObject(info);
            String value = root.getJSONArray("outputs").getJSONObject(0)
                    .getJSONObject("outputValue").getString("dataValue");
            JSONObject data = new JSONObject(value);
            boolean success = data.getBoolean("success");
            if (success) {
                vin = data.getString("vin");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vin;
    }
}
