/*
 * Loads a tab-separated vocabulary of tokens and scores, checks its size and special rows, then
 * turns text into token ids. encode checks the input and normalizes it. It splits the text into
 * words and segments each word, prefixed with the boundary marker, by dynamic programming that
 * maximizes the summed piece scores. A character that no piece covers costs a penalty, and runs of
 * such characters become one UNK id. After the constructor, the map is only read.
 */
package caldenor;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Tokenizes text with the exact vocabulary and scores of multilingual MiniLM. */
final class SemanticTokenizer {
    private static final int UNK = 3, VOCAB_SIZE = 250_002;
    private static final String SPACE = "\u2581";
    private static final Pattern SEPARATORS = Pattern.compile("(?U)[\\s\\u200B-\\u200D\\uFEFF\u2581]+");
    private static final Pattern ARABIC_VOWELS = Pattern.compile("[\\u064B-\\u0652\\u0670]");
    private static final Pattern CONTENT = Pattern.compile("[\\p{L}\\p{N}]");
    private static final List<String> SPECIAL = List.of("<s>", "<pad>", "</s>", "<unk>");
    private record Piece(int id, double score) {}

    /**
     * Holds only ordinary tokens; special rows are checked but never stored, so text can never
     * produce their ids.
     */
    private final Map<String, Piece> pieces = new HashMap<>(333_337);
    private final double unknownScore;
    private final int maxWidth, spaceId;

    SemanticTokenizer(Path vocabularyPath) throws IOException {
        // lowest starts at 0, so unknownScore is at most -10 even if every score is positive.
        int row = 0, longest = 0; double lowest = 0;
        try (BufferedReader reader = Files.newBufferedReader(vocabularyPath, StandardCharsets.UTF_8)) {
            for (String line; (line = reader.readLine()) != null; ) {
                // lastIndexOf lets a token contain tabs; a tab at index 0 would mean an empty
                // token and is rejected.
                int tab = line.lastIndexOf('\t');
                if (tab <= 0) throw new IOException("Invalid MiniLM vocabulary row.");
                int id = row++;
                String token = line.substring(0, tab);
                double score = Double.parseDouble(line.substring(tab + 1));
                if (!Double.isFinite(score)) throw new IOException("Invalid MiniLM vocabulary score.");
                if (id < SPECIAL.size() || id == VOCAB_SIZE - 1) {
                    if (!token.equals(id < SPECIAL.size() ? SPECIAL.get(id) : "<mask>"))
                        throw new IOException("Unexpected MiniLM special token.");
                } else if (pieces.put(token, new Piece(id, score)) != null) {
                    throw new IOException("Duplicate MiniLM vocabulary token.");
                } else {
                    lowest = Math.min(lowest, score); longest = Math.max(longest, token.length());
                }
            }
        } catch (NumberFormatException exception) {
            throw new IOException("Invalid MiniLM vocabulary score.", exception);
        }
        // Too few or too many rows, or no boundary marker, rejects the file.
        if (row != VOCAB_SIZE || !pieces.containsKey(SPACE))
            throw new IOException("The local vocabulary does not match multilingual MiniLM.");
        // With a lowest score of -20 an unknown character costs -30, below any single known piece;
        // maxWidth caps candidate length in UTF-16 units.
        unknownScore = lowest - 10; maxWidth = longest; spaceId = pieces.get(SPACE).id();
    }

    int[] encode(String text) {
        // codePoints yields an unpaired surrogate as its own value, so lone surrogates are
        // rejected here.
        if (text == null || text.length() > 2_000 || !CONTENT.matcher(text).find() || text.codePoints()
                .anyMatch(code -> Character.getType(code) == Character.SURROGATE))
            throw new IllegalArgumentException("Include a letter or number in each text, up to 2000 UTF-16 units.");
        List<Integer> ids = new ArrayList<>();
        for (String word : SEPARATORS.split(normalize(text)))
            if (!word.isEmpty()) append(SPACE + word, ids);
        // Fails when every id is UNK or the bare boundary marker.
        if (ids.stream().noneMatch(id -> id != UNK && id != spaceId))
            throw new IllegalArgumentException("The text contains no recognized tokens.");
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Applies NFKC to everything except Arabic vowel marks, which are kept as written. */
    private static String normalize(String text) {
        StringBuilder result = new StringBuilder(text.length());
        Matcher diacritic = ARABIC_VOWELS.matcher(text);
        int previous = 0;
        // Only the text between marks goes through NFKC; each mark is appended as found, so
        // normalization cannot compose or reorder it.
        for (; diacritic.find(); previous = diacritic.end()) {
            result.append(Normalizer.normalize(text.substring(previous, diacritic.start()), Normalizer.Form.NFKC));
            result.append(diacritic.group());
        }
        return result.append(Normalizer.normalize(text.substring(previous), Normalizer.Form.NFKC)).toString();
    }

    /** Appends the highest-scoring segmentation of the text, merging consecutive unknown pieces. */
    private void append(String text, List<Integer> ids) {
        // best[i] is the top score for the first i UTF-16 units; negative infinity marks positions
        // not yet reached.
        double[] best = new double[text.length() + 1]; Arrays.fill(best, Double.NEGATIVE_INFINITY); best[0] = 0;
        int[] previous = new int[best.length], selected = new int[best.length];
        for (int start = 0; start < text.length(); start += Character.charCount(text.codePointAt(start))) {
            int next = start + Character.charCount(text.codePointAt(start));
            // end moves by whole code points, so no candidate splits a surrogate pair.
            for (int end = next; end <= text.length() && end - start <= maxWidth; end += Character.charCount(text.codePointAt(end))) {
                Piece piece = pieces.get(text.substring(start, end));
                // An unknown piece is allowed only for a single code point, which keeps every
                // position reachable; on a tie the earlier start wins.
                if ((piece != null || end == next) && best[start] + (piece == null ? unknownScore : piece.score()) > best[end]) {
                    best[end] = best[start] + (piece == null ? unknownScore : piece.score());
                    previous[end] = start; selected[end] = piece == null ? UNK : piece.id();
                }
                // Stops before codePointAt(end) would be called at the end of the text and throw.
                if (end == text.length()) break;
            }
        }
        int first = ids.size();
        for (int end = text.length(); end > 0; end = previous[end])
            if (selected[end] != UNK || ids.size() == first || ids.getLast() != UNK) ids.add(selected[end]);
        // Only this word's ids are reversed, leaving earlier words in order.
        Collections.reverse(ids.subList(first, ids.size()));
    }
}
