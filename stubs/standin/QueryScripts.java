// Stand-in for the scripts native-lib runs in the WebView (buddy.js, query.js, cancel.js). It
// reads the query from MyService.getParam, fetches the site's answer with getHtml on a thread of
// its own, as the WebView's bridge does, and answers through MyService.response.
package standin;

import com.app.config.AppConfig;
import com.app.service.MyService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

public class QueryScripts {
    /**
     * Raised by cancel.js: queries started before it do not answer.
     */
    private static volatile int generation;

    public static void run(final MyService service, String queryFile) {
        if (queryFile.equals("cancel.js")) {
            generation++;
            return;
        }
        final String param = service.getParam();
        final int started = generation;
        Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = answer(service, param);
                if (reply != null && started == generation) service.response(reply);
            }
        });
        bridge.setDaemon(true);
        bridge.start();
    }

    private static String answer(MyService service, String param) {
        try {
            JSONObject query = new JSONObject(param);
            int type = query.getInt("type_cmd");
            String url = query.isNull("url") ? null : query.getString("url");
            JSONObject reply = new JSONObject();
            reply.put("type_cmd", type);
            reply.put("id_request", query.getLong("id_request"));
            reply.put("status", false);
            try {
                if (type == 14 || type == 22) {
                    JSONObject photo = new JSONObject(service.getStories("photo"));
                    reply.put("photo", photo.toString());
                    JSONObject page = fetch(service, photo.getString("url"));
                    photo.put("full_url", page.getJSONObject("data").getString("full_url"));
                    reply.put("photo", photo.toString());
                } else {
                    if (type == 6 && url == null)
                        url = "/" + new JSONObject(service.getSelectedUser()).getString("id") + "/albums";
                    JSONObject page = fetch(service, url);
                    Object data = page.get("data");
                    String more = page.isNull("more") ? null : page.getString("more");
                    if (type == 4) reply.put("url_more_group", more);
                    else if (type == 16) reply.put("url_more_page", more);
                    else if (type == 13) reply.put("url_more_search", more);
                    else if (type == 6 && more != null)
                        ((JSONArray) data).put(new JSONObject().put("id", "1112").put("more_than_album_url", more));
                    else if (type == 10) data = new JSONObject().put("photos", data).put("album_url", more);
                    reply.put("data", data.toString());
                }
                reply.put("status", true);
            } catch (Exception e) {
                service.log("query failed: " + e.getMessage());
            }
            return reply.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty URL (nothing more to load) is an empty page.
     */
    private static JSONObject fetch(MyService service, String url) throws Exception {
        if (url.isEmpty()) return new JSONObject().put("data", new JSONArray());
        String body = service.getHtml(url.startsWith("http") ? url : AppConfig.homeUrl + url);
        if (body == null) throw new IOException("no answer from " + url);
        return new JSONObject(body);
    }
}
