/*
 * Writes a module's result map as JSON text. HTML escaping is off, so Arabic and characters such
 * as '=' or '<' are written as they are rather than as escapes.
 */
package arabi.tools.demo.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

/** JSON encoding of the text modules' results. */
public final class TextWorker {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private TextWorker() {}

    public static String encode(Map<String, ?> result) {
        return GSON.toJson(result);
    }
}
