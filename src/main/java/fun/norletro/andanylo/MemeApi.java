/*
 * Sends the app's backend requests through one shared OkHttpClient: fetching the meme list,
 * fetching and posting meme counters, and sending a suggestion. Every call is asynchronous via
 * enqueue. Each outcome reaches the given DownloadCallback on OkHttp's callback thread, either as
 * the body string to onSuccess or as an error message to onFailure. The state field starts at 1;
 * within this class only the meme-list fetch resets it, back to 1, on failure, and setState lets
 * callers store other values.
 */
package fun.norletro.andanylo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MemeApi {

    private static final String TAG = MemeApi.class.getSimpleName();
    private static MemeApi instance;
    /**
     * One client per singleton, so all requests share its connection pool and dispatcher.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    protected int state = 1;

    private MemeApi(){

    }

     public static synchronized MemeApi getInstance(){
        if (instance == null){
            instance = new MemeApi();
        }
        return instance;
    }

    private void fetchMemeList(DownloadCallback callback){
        String url = "http://backend.example/api/getMemes?os=android";
        // Permits a response up to 60 seconds old wherever a cache can supply one.
        Request request = new Request.Builder()
                .cacheControl(new CacheControl.Builder().maxAge(60, TimeUnit.SECONDS).build())
                .url(url)
                .header("Authorization", Credentials.basic("API_USER", "API_PASSWORD"))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {

                // try-with-resources closes the body on every path out of this block, including
                // thrown errors.
                try (ResponseBody body = response.body()) {

                    // A non-2xx status resets state and throws into the catch below, which resets
                    // it again and passes the message to onFailure.
                    if (!response.isSuccessful()){
                        resetState();
                        throw new IOException("Unexpected code " + response);
                    }

                    String serverJson = body.string();
                    // An exception thrown by onSuccess also lands in the catch, so the callback
                    // can then receive onFailure as well.
                    callback.onSuccess(serverJson);

                } catch (Exception e){
                    resetState();
                    callback.onFailure(e.getMessage());
                }
            }

            // Called when no response arrived, such as on a connection failure, a timeout or a
            // cancellation.
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.error(TAG, "Get memelist was aborted. Error: " + e.getMessage());
                resetState();
                callback.onFailure(e.getMessage());
            }

        });

    }

    protected int getState() {
        return state;
    }

    protected void sendSuggestion(String jsonString, DownloadCallback callback) {

        // The payload travels in the URL path of a GET, not in a request body.
        String url = "http://backend.example/api/sug/" + jsonString;
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", Credentials.basic("API_USER", "API_PASSWORD"))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {

                try (ResponseBody body = response.body()) {

                    if (!response.isSuccessful()){
                        throw new IOException("Unexpected code " + response);
                    }

                    String serverJson = body.string();
                    callback.onSuccess(serverJson);

                } catch (Exception e){
                    AppLogger.error(TAG, "Suggestion() error: " + e.getMessage());
                    callback.onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.error(TAG, "Suggestion was aborted. Error: " + e.getMessage());
                callback.onFailure(e.getMessage());

            }

        });

    }

    protected void setMemeCounters(String jsonString, DownloadCallback callback){

        // The string is encoded as UTF-8 according to the media type's charset and sent as a POST
        // body.
        RequestBody requestBody = RequestBody.create(MediaType.get("application/json; charset=utf-8"), jsonString);

        Request request = new Request.Builder()
                .url("http://backend.example/api/setMemeCounters")
                .header("Authorization", Credentials.basic("API_USER", "API_PASSWORD"))
                .post(requestBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {

                try (ResponseBody body = response.body()) {

                    if (!response.isSuccessful()){
                        throw new IOException("Unexpected code " + response);
                    }

                    String serverJson = body.string();
                    callback.onSuccess(serverJson);

                } catch (Exception e){
                    AppLogger.error(TAG, "setMemeCounters() error: " + e.getMessage());
                    callback.onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.error(TAG, "Set memecounters was aborted. Error: " + e.getMessage());
                callback.onFailure(e.getMessage());

            }

        });

    }

    /**
     * Only builds the string; no request is made.
     */
    public String buildUrl(String name) {
        return "http://backend.example/api/" + name;
    }

    protected void resetState() {
        state = 1;
    }

    public void getCommunityMemes(boolean reload, DownloadCallback callback){

        AppLogger.info(TAG, "runGetCommunityMemes() call server...");

        // This catch covers only errors raised while building or enqueueing the request; response
        // outcomes go through the callback.
        try {
            fetchMemeList(callback);
        } catch (Exception e) {
            AppLogger.error(TAG, "runGetCommunityMemes() error: " + e.getMessage());
        }

    }

    /**
     * Unlike the meme-list fetch, failures here leave state unchanged.
     */
    protected void getMemeCounters(DownloadCallback callback){

        Request request = new Request.Builder()
                .url("http://backend.example/api/getMemeCounters?os=android")
                .header("Authorization", Credentials.basic("API_USER", "API_PASSWORD"))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {

                try (ResponseBody body = response.body()) {

                    if (!response.isSuccessful()){
                        throw new IOException("Unexpected code " + response);
                    }

                    String serverJson = body.string();
                    callback.onSuccess(serverJson);

                } catch (Exception e){
                    AppLogger.error(TAG, "setMemeCounters() error: " + e.getMessage());
                    callback.onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.error(TAG, "Get memecounters was aborted. Error: " + e.getMessage());
                callback.onFailure(e.getMessage());

            }

        });

    }

    /**
     * Any value can be stored; nothing here checks it.
     */
    protected void setState(int state) {
        this.state = state;
    }

}
