/*
 * The bundled Arabic text modules. run checks the text, the module key and the option names, then
 * fills one LinkedHashMap that starts with "module" and "input" (and "other" where the module
 * compares two texts). Each module works on plain strings: analysis counts, cleaning rewrites,
 * spelling looks words up in the lexicon beside this class, and name matching and similarity
 * compare two normalized texts. Scores lie in [0, 1] and are rounded to six decimals.
 */
package arabi.tools.demo.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs one bundled text module by its key. */
public final class TextTools {
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}\\p{N}]+");
    private static final Pattern ARABIC_LETTER = Pattern.compile("[\\p{IsArabic}&&\\p{L}]");
    private static final Pattern DIACRITICS = Pattern.compile("[\\u064B-\\u0652\\u0670]");
    private static final Pattern SENTENCE_END = Pattern.compile("[.!?\\u061F\\r\\n]+");
    private static final Pattern SPACES = Pattern.compile("(?U)\\s+");
    private static final Pattern PUNCTUATION = Pattern.compile("\\p{P}+");
    private static final Pattern ALEF_FORMS = Pattern.compile("[\\u0622\\u0623\\u0625\\u0671]");
    private static final String TATWEEL = "\u0640";
    /** Single-letter prefixes (wa, fa, bi, li, ka) that may stand before a word or its article. */
    private static final String PREFIXES = "\u0648\u0641\u0628\u0644\u0643";
    private static final String ARTICLE = "\u0627\u0644";
    private static final int MAX_SUGGESTION_DISTANCE = 2, MAX_SUGGESTIONS = 3;
    private static final double NAME_MATCH = 0.8;
    /** Cleaning options in the order they are reported, with their defaults. */
    private static final Map<String, Boolean> CLEANING_DEFAULTS = defaults();
    private static Lexicon lexicon;

    private TextTools() {}

    public static Map<String, Object> run(String module, String text, Map<String, ?> options) {
        Set<String> allowed = switch (String.valueOf(module)) {
            case "text-analysis", "text-spelling" -> Set.of();
            case "text-cleaning" -> CLEANING_DEFAULTS.keySet();
            case "name-matching" -> Set.of("other");
            case "semantic-similarity" -> Set.of("other", "neuralScore");
            default -> throw new IllegalArgumentException("Unknown text module " + module + ".");
        };
        requireText(text, "text");
        for (String name : options.keySet()) {
            if (!allowed.contains(name)) {
                throw new IllegalArgumentException("Unknown option " + name + " for module " + module + ".");
            }
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("module", module);
        result.put("input", text);
        if (allowed.contains("other")) {
            result.put("other", requireText(options.get("other"), "other"));
        }
        switch (module) {
            case "text-analysis" -> analyze(text, result);
            case "text-cleaning" -> clean(text, options, result);
            case "text-spelling" -> checkSpelling(text, result);
            case "name-matching" -> matchNames(text, (String) result.get("other"), result);
            default -> compare(text, (String) result.get("other"), options.get("neuralScore"),
                    options.containsKey("neuralScore"), result);
        }
        return result;
    }

    private static String requireText(Object value, String name) {
        if (!(value instanceof String text) || text.isBlank()) {
            throw new IllegalArgumentException("Expected a nonempty " + name + ".");
        }
        return text;
    }

    private static void analyze(String text, Map<String, Object> result) {
        List<String> words = words(text);
        int sentences = 0;
        for (String sentence : SENTENCE_END.split(text)) {
            if (WORD.matcher(sentence).find()) sentences++;
        }
        result.put("characterCount", text.codePointCount(0, text.length()));
        result.put("wordCount", words.size());
        result.put("arabicWordCount", (int) words.stream().filter(TextTools::isArabic).count());
        result.put("sentenceCount", sentences);
        result.put("diacriticCount", (int) DIACRITICS.matcher(text).results().count());
        result.put("words", words);
    }

    private static void clean(String text, Map<String, ?> options, Map<String, Object> result) {
        LinkedHashMap<String, Boolean> inForce = new LinkedHashMap<>(CLEANING_DEFAULTS);
        options.forEach((name, value) -> {
            if (!(value instanceof Boolean flag)) {
                throw new IllegalArgumentException("The option " + name + " must be true or false.");
            }
            inForce.put(name, flag);
        });
        String cleaned = text;
        if (inForce.get("removeDiacritics")) cleaned = DIACRITICS.matcher(cleaned).replaceAll("");
        if (inForce.get("removeTatweel")) cleaned = cleaned.replace(TATWEEL, "");
        if (inForce.get("normalizeLetters")) cleaned = normalizeLetters(cleaned);
        // Punctuation becomes a space so that two words joined by a comma stay apart.
        if (inForce.get("removePunctuation")) cleaned = PUNCTUATION.matcher(cleaned).replaceAll(" ");
        result.put("cleaned", SPACES.matcher(cleaned).replaceAll(" ").strip());
        result.put("options", inForce);
    }

    private static void checkSpelling(String text, Map<String, Object> result) {
        Lexicon known = lexicon();
        List<Map<String, Object>> errors = new ArrayList<>();
        StringBuilder corrected = new StringBuilder();
        int checked = 0;
        Matcher word = WORD.matcher(text);
        while (word.find()) {
            String plain = stripMarks(word.group());
            // Numbers and words in other scripts are left to the reader.
            if (!isArabic(plain)) continue;
            checked++;
            if (isKnown(plain, known.lookup())) continue;
            List<String> suggestions = suggestions(plain, known.words());
            LinkedHashMap<String, Object> error = new LinkedHashMap<>();
            error.put("word", word.group());
            error.put("suggestions", suggestions);
            errors.add(error);
            if (!suggestions.isEmpty()) word.appendReplacement(corrected, Matcher.quoteReplacement(suggestions.get(0)));
        }
        word.appendTail(corrected);
        result.put("checked", checked);
        result.put("errors", errors);
        result.put("corrected", corrected.toString());
    }

    /** A word is known as written, without one leading prefix letter, without ال, or without both. */
    private static boolean isKnown(String word, Set<String> lookup) {
        return forms(word).stream().anyMatch(form -> lookup.contains(form[1]));
    }

    /** The word as {prefix, rest} pairs: whole, then with the prefix letter, ال, or both split off. */
    private static List<String[]> forms(String word) {
        List<String[]> forms = new ArrayList<>();
        forms.add(new String[] {"", word});
        if (word.length() > 1 && PREFIXES.indexOf(word.charAt(0)) >= 0) {
            forms.add(new String[] {word.substring(0, 1), word.substring(1)});
        }
        for (String[] form : List.copyOf(forms)) {
            if (form[1].startsWith(ARTICLE) && form[1].length() > ARTICLE.length()) {
                forms.add(new String[] {form[0] + ARTICLE, form[1].substring(ARTICLE.length())});
            }
        }
        return forms;
    }

    /**
     * Lexicon words at the smallest edit distance of at most two from any form of the word, each
     * behind the prefix that form split off, three at most. Example: المدرسه gives المدرسة.
     */
    private static List<String> suggestions(String word, List<String> known) {
        Set<String> nearest = new LinkedHashSet<>();
        int smallest = MAX_SUGGESTION_DISTANCE;
        for (String[] form : forms(word)) {
            for (String candidate : known) {
                int distance = editDistance(form[1], candidate);
                if (distance < smallest) {
                    nearest.clear();
                    smallest = distance;
                }
                if (distance == smallest && nearest.size() < MAX_SUGGESTIONS) nearest.add(form[0] + candidate);
            }
        }
        return List.copyOf(nearest);
    }

    private static void matchNames(String query, String candidate, Map<String, Object> result) {
        String left = normalize(query).replace(" ", ""), right = normalize(candidate).replace(" ", "");
        // An empty pair (a name of tatweel alone, say) counts as equal rather than dividing by 0.
        double score = round(1.0 - (double) editDistance(left, right) / Math.max(1, Math.max(left.length(), right.length())));
        result.put("normalized", List.of(left, right));
        result.put("score", score);
        result.put("match", score >= NAME_MATCH);
    }

    private static void compare(String left, String right, Object neuralScore, boolean hybrid, Map<String, Object> result) {
        String first = normalize(left), second = normalize(right);
        double lexical = round(cosine(bigrams(first), bigrams(second)));
        Set<String> shared = new LinkedHashSet<>(List.of(first.split(" ")));
        shared.retainAll(Set.of(second.split(" ")));
        shared.remove("");
        if (!hybrid) {
            result.put("method", "lexical");
            result.put("score", lexical);
        } else if (neuralScore instanceof Number number && Double.isFinite(number.doubleValue())) {
            result.put("method", "hybrid");
            result.put("lexicalScore", lexical);
            result.put("neuralScore", number.doubleValue());
            result.put("score", round((lexical + number.doubleValue()) / 2));
        } else {
            throw new IllegalArgumentException("The option neuralScore must be a number.");
        }
        result.put("sharedWords", List.copyOf(shared));
    }

    /** Counts the character pairs of the text padded by a space at each end, so none is empty. */
    private static Map<String, Integer> bigrams(String text) {
        String padded = " " + text + " ";
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i + 2 <= padded.length(); i++) counts.merge(padded.substring(i, i + 2), 1, Integer::sum);
        return counts;
    }

    private static double cosine(Map<String, Integer> left, Map<String, Integer> right) {
        double dot = 0, leftNorm = 0, rightNorm = 0;
        for (Map.Entry<String, Integer> entry : left.entrySet()) {
            dot += entry.getValue() * (double) right.getOrDefault(entry.getKey(), 0);
            leftNorm += entry.getValue() * (double) entry.getValue();
        }
        for (int count : right.values()) rightNorm += count * (double) count;
        return Math.min(1.0, dot / Math.sqrt(leftNorm * rightNorm));
    }

    /** Drops diacritics and tatweel, unifies letter forms, lower-cases Latin and collapses spaces. */
    private static String normalize(String text) {
        return SPACES.matcher(normalizeLetters(stripMarks(text)).toLowerCase(Locale.ROOT)).replaceAll(" ").strip();
    }

    /** Drops Arabic diacritics and tatweel, as spelling and the normalizing both need. */
    private static String stripMarks(String text) {
        return DIACRITICS.matcher(text).replaceAll("").replace(TATWEEL, "");
    }

    /** Alef with hamza or madda and alef wasla become bare alef, alef maqsura ya, and ta marbuta ha. */
    private static String normalizeLetters(String text) {
        return ALEF_FORMS.matcher(text).replaceAll("\u0627")
                .replace('\u0649', '\u064A').replace('\u0629', '\u0647');
    }

    private static int editDistance(String left, String right) {
        int[] previous = new int[right.length() + 1], current = new int[right.length() + 1];
        for (int j = 0; j <= right.length(); j++) previous[j] = j;
        for (int i = 1; i <= left.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= right.length(); j++) {
                int substitution = previous[j - 1] + (left.charAt(i - 1) == right.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[right.length()];
    }

    private static List<String> words(String text) {
        return WORD.matcher(text).results().map(MatchResult::group).toList();
    }

    private static boolean isArabic(String word) {
        return ARABIC_LETTER.matcher(word).find();
    }

    private static double round(double score) {
        return Math.round(score * 1_000_000.0) / 1_000_000.0;
    }

    private static Map<String, Boolean> defaults() {
        LinkedHashMap<String, Boolean> defaults = new LinkedHashMap<>();
        defaults.put("removeDiacritics", true);
        defaults.put("removeTatweel", true);
        defaults.put("normalizeLetters", false);
        defaults.put("removePunctuation", false);
        return defaults;
    }

    /** The lexicon's words in file order, and the same words as a set for lookups. */
    private record Lexicon(List<String> words, Set<String> lookup) {}

    /** Reads lexicon.txt, one word a line, once on first use. */
    private static synchronized Lexicon lexicon() {
        if (lexicon == null) {
            try (InputStream stream = TextTools.class.getResourceAsStream("lexicon.txt")) {
                if (stream == null) throw new IOException("The bundled lexicon.txt is missing.");
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                List<String> words = reader.lines().map(String::strip).filter(line -> !line.isEmpty()).distinct().toList();
                lexicon = new Lexicon(words, Set.copyOf(words));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return lexicon;
    }
}
