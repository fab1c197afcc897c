/*
 * Routes each Arabic text operation to TextTools.run under a fixed module key, passing the text as
 * the main input and any extra parameters in an options map. Operations on two texts put the
 * second string under "other", and toJson passes a result map to TextWorker.encode. The class
 * holds no state, so any instance serves any call.
 */
package caldenor;

import arabi.tools.demo.api.TextTools;
import arabi.tools.demo.api.TextWorker;

import java.util.Collections;
import java.util.Map;

/** Convenience methods for the bundled Arabic text-processing modules. */
public final class ArabicAnalyzer {
    public Map<String, Object> analyze(String text) {
        return TextTools.run("text-analysis", text, Map.of());
    }

    /**
     * Supplies an empty, immutable option map to the two-argument overload.
     */
    public Map<String, Object> clean(String text) {
        return clean(text, Map.of());
    }

    public Map<String, Object> clean(String text, Map<String, Boolean> options) {
        return TextTools.run("text-cleaning", text, options);
    }

    public Map<String, Object> checkSpelling(String text) {
        return TextTools.run("text-spelling", text, Map.of());
    }

    /**
     * query is the main input, and candidate travels in the options under "other", the same shape
     * that similarity uses.
     */
    public Map<String, Object> matchNames(String query, String candidate) {
        return TextTools.run("name-matching", query, Collections.singletonMap("other", candidate));
    }

    public Map<String, Object> similarity(String left, String right) {
        return TextTools.run("semantic-similarity", left, Collections.singletonMap("other", right));
    }

    public static String toJson(Map<String, Object> result) {
        return TextWorker.encode(result);
    }
}
