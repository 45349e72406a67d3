/*
 * Talks to a JSON web service over HTTP POST. Each call packs the ClientRequest set through
 * setRequest into one JSON body, posts it to a named endpoint and parses the reply into an
 * ApiResponse. getFilesList also records the total size and count of the listed files and resets
 * the progress counters; later downloadFile calls stream each file to disk, reporting progress
 * against those totals. setRequest must be called before any request, and getFilesList before
 * downloads if progress is to be reported.
 */
package syrelio.sdk;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceClient {


    /**
     * Read once per instance from the system property, falling back to a built-in default;
     * endpoint names are appended directly, so the value must end with a slash.
     */
    private final String baseUrl = System.getProperty("syrelio.service.url", "http://api.vendor.example/mobileservice.svc/");
    /**
     * Holds the most recent request so downloadFile can consume its entity afterwards; every call
     * overwrites it.
     */
    HttpPost post;
    ClientRequest request;
    /**
     * Static, so the byte count is shared by all instances; getFilesList sets it back to 0.
     */
    static long bytesRead = 0;
    long totalBytes = 0;
    int fileCount = 0;
    float progressPercent = 0;
    /**
     * Starts at 1 so the first file's progress already reads "(1/n)"; downloadFile increments it
     * after each completed file.
     */
    int filesDone = 1;

    public void setRequest(ClientRequest r) {
        request = r;
    }

    /**
     * Throws NullPointerException if setRequest has not been called, because every field of the
     * body is read from request.
     */
    private HttpResponse sendRequest(String url) throws JSONException,
            ClientProtocolException, IOException {

        post = new HttpPost(baseUrl + url);
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-type", "application/json");

        //Build the JSON
        JSONObject jo = new JSONObject();
        // The same eleven fields are sent to every endpoint, so an endpoint takes its parameters
        // (for example which file to fetch) only from these values.
        jo.put("data", this.request.data);
        jo.put("sessionID", this.request.sessionID);
        jo.put("clientIP", this.request.clientIP);
        jo.put("serialNumber", this.request.serialNumber);
        jo.put("androidVersion", this.request.androidVersion);
        jo.put("appVersion", this.request.appVersion);
        jo.put("calibType", this.request.calibType);
        jo.put("fWVersion", this.request.fWVersion);
        jo.put("hWVersion", this.request.hWVersion);
        jo.put("phoneIMEI", this.request.phoneIMEI);
        jo.put("phoneHWVersion", this.request.phoneHWVersion);
        StringEntity jsonString = new StringEntity(jo.toString(), "utf-8");

        jsonString.setContentType("application/json");
        post.setEntity(jsonString);

        //Send it
        HttpClient httpClient = new DefaultHttpClient();
        // A new client is created per call, and the response is returned unread; callers must
        // consume its entity.
        return httpClient.execute(post);
    }

    public ApiResponse startSession()
            throws ClientProtocolException, JSONException, IOException {

        String urlPart = "SessionStart";
        HttpResponse httpResponse = this.sendRequest(urlPart);
        HttpEntity responseEntity = httpResponse.getEntity();

        //Read the response body
        String jsonResponse = EntityUtils.toString(responseEntity);

        //Parse Json response
        JSONObject jObject = new JSONObject(jsonResponse);

        ApiResponse loginResp = new ApiResponse();
        // A missing hasError key throws JSONException, as does a missing sessionID, ruleActions or
        // errorMessage in the branch taken.
        loginResp.hasError = jObject.getBoolean("hasError");
        if (!loginResp.hasError) {
            loginResp.sessionId = jObject.getString("sessionID");
            // Only the "text" of each rule action is kept, as the name; an empty array yields an
            // empty, non-null array.
            JSONArray jActions = jObject.getJSONArray("ruleActions");

            ResponseInfo[] actions = new ResponseInfo[jActions.length()];
            for (int i = 0; i < jActions.length(); i++) {
                JSONObject jAction = jActions.getJSONObject(i);
                ResponseInfo action = new ResponseInfo();
                action.name = jAction.getString("text");
                actions[i] = action;
            }

            loginResp.ruleActions = actions;
        } else {
            loginResp.errorMessage = jObject.getString("errorMessage");
        }

        return loginResp;
    }

    public ApiResponse endSession()
            throws ClientProtocolException, JSONException, IOException {

        String urlPart = "SessionEnd";
        HttpResponse httpResponse = this.sendRequest(urlPart);
        HttpEntity responseEntity = httpResponse.getEntity();

        //Read the response body
        String jsonResponse = EntityUtils.toString(responseEntity);

        //Parse Json response
        JSONObject jObject = new JSONObject(jsonResponse);

        // Parsed exactly like startSession's reply, with the same required keys.
        ApiResponse loginResp = new ApiResponse();
        loginResp.hasError = jObject.getBoolean("hasError");
        if (!loginResp.hasError) {
            loginResp.sessionId = jObject.getString("sessionID");
            JSONArray jActions = jObject.getJSONArray("ruleActions");

            ResponseInfo[] actions = new ResponseInfo[jActions.length()];
            for (int i = 0; i < jActions.length(); i++) {
                JSONObject jAction = jActions.getJSONObject(i);
                ResponseInfo action = new ResponseInfo();
                action.name = jAction.getString("text");
                actions[i] = action;
            }

            loginResp.ruleActions = actions;
        } else {
            loginResp.errorMessage = jObject.getString("errorMessage");
        }

        return loginResp;
    }

    public ApiResponse getDeviceMessages()
            throws ParseException, ClientProtocolException, IOException, JSONException {

        String urlPart = "GetDeviceMessages";
        HttpResponse httpResponse = this.sendRequest(urlPart);
        HttpEntity responseEntity = httpResponse.getEntity();

        //Read the response body
        String jsonResponse = EntityUtils.toString(responseEntity);

        //Parse Json response
        JSONObject jObject = new JSONObject(jsonResponse);

        ApiResponse loginResp = new ApiResponse();
        loginResp.hasError = jObject.getBoolean("hasError");
        if (loginResp.hasError) {
            loginResp.errorMessage = jObject.getString("errorMessage");
        } else {
            loginResp.sessionId = jObject.getString("sessionID");
            JSONArray jActions = jObject.getJSONArray("ruleActions");

            // Unlike startSession, an empty array leaves ruleActions null instead of assigning an
            // empty array.
            if (jActions.length() > 0) {
                ResponseInfo[] actions = new ResponseInfo[jActions.length()];
                for (int i = 0; i < jActions.length(); i++) {
                    JSONObject jAction = jActions.getJSONObject(i);
                    ResponseInfo action = new ResponseInfo();
                    // typeID is converted by MessageType.fromIndex; "description" goes into value
                    // and "attachment" into description.
                    action.type = MessageType.fromIndex(jAction.getInt("typeID"));
                    action.value = jAction.getString("description");
                    action.name = jAction.getString("text");
                    action.description = jAction.getString("attachment");
                    actions[i] = action;
                }

                loginResp.ruleActions = actions;
            }
        }

        return loginResp;
    }

    public ApiResponse getFilesList()
            throws ClientProtocolException, JSONException, IOException {

        String urlPart = "GetFilesList";
        HttpResponse httpResponse = this.sendRequest(urlPart);
        HttpEntity responseEntity = httpResponse.getEntity();

        //Read the response body
        String jsonResponse = EntityUtils.toString(responseEntity);

        //Parse Json response
        JSONObject jObject = new JSONObject(jsonResponse);

        ApiResponse loginResp = new ApiResponse();
        loginResp.hasError = jObject.getBoolean("hasError");
        if (!loginResp.hasError) {
            loginResp.sessionId = jObject.getString("sessionID");
            JSONArray jActions = jObject.getJSONArray("data");

            // Every listed property is read as a string, so length stays text until sumFileSizes
            // parses it.
            File[] actions = new File[jActions.length()];
            for (int i = 0; i < jActions.length(); i++) {
                JSONObject jAction = jActions.getJSONObject(i);
                File action = new File();
                action.id = jAction.getString("id");
                action.active = jAction.getString("active");
                action.createdByUserId = jAction.getString("createdByUserId");
                action.createdDate = jAction.getString("createdDate");
                action.type = jAction.getString("type");
                action.folder = jAction.getString("folder");
                action.name = jAction.getString("name");
                action.length = jAction.getString("length");
                action.token = jAction.getString("token");
                actions[i] = action;
            }

            loginResp.files = actions;
            // Sets totalBytes and fileCount, then clears the counters so a new batch of downloads
            // starts at 0% and "(1/n)".
            sumFileSizes(actions);
            progressPercent = 0;
            bytesRead = 0;
            filesDone = 1;
        } else {
            loginResp.errorMessage = jObject.getString("errorMessage");
        }

        return loginResp;
    }

    public Boolean downloadFile(File f, String folderPath, DownloadTask task)
            throws ClientProtocolException, JSONException, IOException {

        // f.name comes from the server, so it is checked against the folder before anything is
        // written.
        java.io.File target = new java.io.File(folderPath, f.name);
        if (!isInsideFolder(new java.io.File(folderPath, "."), target)) {
            throw new IOException("File name outside download folder: " + f.name);
        }

        // f is used only for the local name and messages; what the server returns depends solely
        // on the current request body.
        String urlPart = "GetFile";
        HttpResponse httpResponse = this.sendRequest(urlPart);
        // Any status of 300 or more aborts before the target file is created, so no partial file
        // is left for a rejected request.
        if (httpResponse.getStatusLine().getStatusCode() >= 300) {
            throw new IOException("File download failed: " + f.name + " (" + httpResponse.getStatusLine() + ")");
        }

        InputStream is = httpResponse.getEntity().getContent();
        OutputStream output = new FileOutputStream(target);

        byte[] buffer = new byte[1024];
        int actual = -1;

        try {
            // Copies in 1 KB chunks until end of stream; a short read writes only the bytes
            // actually returned.
            while((actual = is.read(buffer)) != -1 ) {
                output.write(buffer, 0, actual);
                bytesRead += actual;

                // With totalBytes at 0 the float division gives Infinity or NaN rather than
                // throwing, and the guard below suppresses the report. With totalBytes 2048, the
                // first full 1024-byte chunk gives 50, which is reported if higher than the last
                // value.
                float perc = (((float)bytesRead / (float)totalBytes) * 100);
                // Progress is reported only when it rises, so repeated equal percentages do not
                // produce extra updates.
                if (totalBytes > 0 && perc > this.progressPercent) {
                    this.progressPercent = perc;
                    task.doProgress(new String[]{"Integer", Integer.valueOf((int) this.progressPercent).toString(), "(" + filesDone + "/" + fileCount + ")"});
                }
            }
            output.flush();
        } finally {
            is.close();
            output.close();
        }

        // Only reached when the copy finishes without an exception, so failed files do not advance
        // the "(done/count)" label.
        filesDone++;

        //Clean up the entities
        post.getEntity().consumeContent();
        // The request and response entities are consumed after the streams are closed.
        httpResponse.getEntity().consumeContent();

        return true;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so "../x" in folder /d becomes /x, whose
     * parents (just /) never equal /d and are rejected. "sub/a.bin" passes through parent /d/sub
     * and then /d.
     */
    private static boolean isInsideFolder(java.io.File folder, java.io.File target) throws IOException {
        java.io.File base = folder.getCanonicalFile();
        // The walk starts at the target's parent, so a name that resolves to the folder itself,
        // such as ".", is rejected as well.
        for (java.io.File p = target.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(base)) {
                return true;
            }
        }
        return false;
    }

    public long sumFileSizes(File[] fileList) {

        long sum = 0;

        if (fileList != null) {
            for (File file : fileList) {
                try {
                    // Long.valueOf parses the decimal string; a null or non-numeric length throws
                    // and is caught below.
                    sum += Long.valueOf(file.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A bad entry resets the running sum and the loop continues: lengths "100",
                    // "x", "50" give 50, not 150.
                    sum = 0;
                }
            }

            // Only updated for a non-null list; with null, the previous totals stay and 0 is
            // returned.
            this.totalBytes = sum;
            this.fileCount = fileList.length;
        }

        return sum;
    }
}
