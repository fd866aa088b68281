/*
 * Builds a form body from params, posts it in doInBackground and parses the reply into rows of
 * fields; any failure returns null with error set. onPostExecute then calls onFailure or
 * onSuccess, so params and fetchListener must be set before execute.
 */
package app.calculator;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts params (form-encoded, UTF-8, in the map's order) to baseUrl + the path given to execute()
 * and hands the reply to fetchListener on the UI thread.
 * The reply is plain UTF-8 text: one row a line, fields separated by tabs. Row 0 is the status:
 * [0] "Y" on success, otherwise [1] is the message to show.
 */
public class ServerRequest extends AsyncTask<String, Integer, ArrayList<String[]>> {
    public String baseUrl;
    public HashMap<String, String> params = new HashMap<String, String>();
    public FetchListener fetchListener;
    public String resultText = "";
    public String error = "";

    public interface FetchListener {
        void onSuccess(ArrayList<String[]> results, String resultText);

        void onFailure(String error);
    }

    public ServerRequest(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public ArrayList<String[]> doInBackground(String... path) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // HashMap gives no fixed key order, and a null value is sent as an empty field.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            byte[] data = body.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(baseUrl + path[0]).openConnection();
            // Connecting and reading are capped at 10 and 15 seconds; a timeout lands in the
            // catch, and its message becomes error.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is a failure, with error such as "HTTP 404".
                error = "HTTP " + conn.getResponseCode();
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int count;
            while ((count = in.read(buf)) > 0) {
                bytes.write(buf, 0, count);
            }
            in.close();
            resultText = bytes.toString("UTF-8");
            ArrayList<String[]> rows = new ArrayList<String[]>();
            for (String line : resultText.split("\n")) {
                // A trailing \r is stripped so CRLF replies parse the same way. Blank lines are
                // dropped, and the -1 limit keeps empty trailing fields, so "Y\t\t" gives three
                // fields.
                if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
                if (!line.isEmpty()) rows.add(line.split("\t", -1));
            }
            return rows;
        } catch (Exception e) {
            // An exception without a message yields the text "null".
            error = String.valueOf(e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public void onPostExecute(ArrayList<String[]> rows) {
        if (fetchListener == null) return;
        // An empty but successful reply gives an empty list and so reaches onSuccess, not
        // onFailure.
        if (rows == null) fetchListener.onFailure(error);
        else fetchListener.onSuccess(rows, resultText);
    }
}
