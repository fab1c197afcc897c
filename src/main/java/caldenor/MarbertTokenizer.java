/*
 * Turns a string into WordPiece input ids for the classifiers, using a vocab.txt in which each
 * line's zero-based position is its id. encode wraps the result in [CLS] and [SEP], keeps literal
 * special-token strings whole, and hands the text between them to addOrdinaryText. addOrdinaryText
 * cleans the text, splits it on spaces and punctuation, and feeds each word to addWord for greedy
 * longest-prefix matching. All three append to one shared id list and stop once it holds 511 ids,
 * so [SEP] always fits within 512.
 */
package caldenor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MarbertTokenizer {
    /**
     * Hard cap on the encoded length, including [CLS] and [SEP]. The checks compare against one
     * less than this so the closing [SEP] always has room.
     */
    private static final int MAX_INPUT_IDS = 512;
    /**
     * Words longer than this many code points become a single [UNK] without any attempt to match
     * pieces.
     */
    private static final int MAX_WORD_CHARACTERS = 100;
    /**
     * Matches only these exact upper-case bracketed forms, so "[mask]" is ordinary text and gets
     * split at its brackets.
     */
    private static final Pattern SPECIAL = Pattern.compile(
            "\\[(?:PAD|UNK|CLS|SEP|MASK)\\]");
    private static final List<String> REQUIRED_SPECIALS = List.of(
            "[PAD]", "[UNK]", "[CLS]", "[SEP]", "[MASK]");

    private final Map<String, Integer> vocabulary = new HashMap<>();

    MarbertTokenizer(Path vocab) throws IOException {
        List<String> lines = Files.readAllLines(vocab, StandardCharsets.UTF_8);
        for (int index = 0; index < lines.size(); index++) {
            // Trailing spaces are removed, and a repeated entry keeps the later line's index
            // because put overwrites.
            vocabulary.put(lines.get(index).stripTrailing(), index);
        }
        // Requires [PAD] to be id 0, [UNK] 1, [CLS] 2, [SEP] 3 and [MASK] 4. A missing or
        // displaced token aborts construction.
        for (int index = 0; index < REQUIRED_SPECIALS.size(); index++) {
            if (!Integer.valueOf(index).equals(vocabulary.get(REQUIRED_SPECIALS.get(index)))) {
                throw new IOException("The local vocabulary does not match the MARBERT special tokens.");
            }
        }
    }

    long[] encode(String text) {
        List<Integer> ids = new ArrayList<>(MAX_INPUT_IDS);
        ids.add(vocabulary.get("[CLS]"));
        int ordinaryStart = 0;
        Matcher special = SPECIAL.matcher(text);
        // Stops looking for special tokens once 511 ids are used. Any remaining text is then
        // skipped by the size check in addOrdinaryText.
        while (ids.size() < MAX_INPUT_IDS - 1 && special.find()) {
            addOrdinaryText(text.substring(ordinaryStart, special.start()), ids);
            // The ordinary text before the match may itself have filled the list, in which case
            // the special token is dropped.
            if (ids.size() < MAX_INPUT_IDS - 1) {
                ids.add(vocabulary.get(special.group()));
            }
            ordinaryStart = special.end();
        }
        // Handles the text after the last special token, or the whole string when none occurs.
        addOrdinaryText(text.substring(ordinaryStart), ids);
        // Always added, giving at most 512 ids. Example: "[MASK] ok" encodes as [CLS], [MASK], the
        // pieces of "ok", then [SEP].
        ids.add(vocabulary.get("[SEP]"));
        return ids.stream().mapToLong(Integer::longValue).toArray();
    }

    private void addOrdinaryText(String text, List<Integer> ids) {
        if (ids.size() >= MAX_INPUT_IDS - 1) {
            return;
        }
        // The first pass builds a cleaned copy. It drops U+FFFD and control-like characters, maps
        // every whitespace to a plain space, and pads CJK ideographs with spaces so that each one
        // becomes its own word.
        StringBuilder spaced = new StringBuilder();
        text.codePoints().forEach(codePoint -> {
            if (codePoint == 0xfffd || isControl(codePoint)) {
                return;
            }
            if (isChinese(codePoint)) {
                spaced.append(' ').appendCodePoint(codePoint).append(' ');
            } else {
                spaced.appendCodePoint(isWhitespace(codePoint) ? ' ' : codePoint);
            }
        });

        StringBuilder word = new StringBuilder();
        // NFD splits accented letters into a base letter plus combining marks. The loop then skips
        // non-spacing marks, which strips accents and also Arabic short-vowel marks.
        String normalized = Normalizer.normalize(spaced, Normalizer.Form.NFD);
        for (int i = 0; i < normalized.length() && ids.size() < MAX_INPUT_IDS - 1; ) {
            int codePoint = normalized.codePointAt(i);
            i += Character.charCount(codePoint);
            if (Character.getType(codePoint) == Character.NON_SPACING_MARK) {
                continue;
            }
            int lower = Character.toLowerCase(codePoint);
            // A space ends the current word. A punctuation mark ends it too and is also emitted as
            // a one-character word.
            if (lower == ' ' || isPunctuation(lower)) {
                addWord(word.toString(), ids);
                word.setLength(0);
                if (lower != ' ') {
                    addWord(new String(Character.toChars(lower)), ids);
                }
            } else {
                word.appendCodePoint(lower);
            }
        }
        // Flushes the last word when the text does not end in a separator.
        addWord(word.toString(), ids);
    }

    /**
     * Greedy longest match: from each position it tries the longest remaining substring and
     * shrinks it by one code point until the vocabulary has it, looking up every piece after the
     * first with a "##" prefix. Example: if "ab" and "##cd" exist but "abcd" and "abc" do not,
     * "abcd" yields the ids of ab and ##cd.
     */
    private void addWord(String word, List<Integer> ids) {
        if (word.isEmpty() || ids.size() >= MAX_INPUT_IDS - 1) {
            return;
        }
        if (word.codePointCount(0, word.length()) > MAX_WORD_CHARACTERS) {
            ids.add(vocabulary.get("[UNK]"));
            return;
        }
        List<Integer> wordIds = new ArrayList<>();
        for (int start = 0; start < word.length(); ) {
            int end = word.length();
            Integer id = null;
            while (end > start) {
                String piece = word.substring(start, end);
                id = vocabulary.get(start == 0 ? piece : "##" + piece);
                if (id != null) {
                    break;
                }
                end = word.offsetByCodePoints(end, -1);
            }
            // If any position has no match, the whole word becomes one [UNK] and the pieces
            // already found are discarded.
            if (id == null) {
                ids.add(vocabulary.get("[UNK]"));
                return;
            }
            wordIds.add(id);
            start = end;
        }
        // Pieces are appended only up to the 511 limit, so a long word near the end may be cut
        // part-way.
        ids.addAll(wordIds.subList(0, Math.min(wordIds.size(), MAX_INPUT_IDS - 1 - ids.size())));
    }

    /**
     * Also used by NeuralModels.validatedInput for trimming, and adds U+0085 explicitly to the two
     * library tests.
     */
    static boolean isWhitespace(int c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == 0x85;
    }

    private static boolean isControl(int c) {
        // Tab, newline and carriage return are excluded here so that isWhitespace turns them into
        // spaces instead of dropping them.
        if (c == '\t' || c == '\n' || c == '\r') {
            return false;
        }
        return switch (Character.getType(c)) {
            case Character.CONTROL, Character.FORMAT, Character.PRIVATE_USE,
                    Character.SURROGATE, Character.UNASSIGNED -> true;
            default -> false;
        };
    }

    private static boolean isPunctuation(int c) {
        // The ASCII ranges cover every printable character that is not a letter or digit,
        // including $, + and ^, which Unicode classes as symbols rather than punctuation.
        if (inRange(c, 33, 47) || inRange(c, 58, 64) || inRange(c, 91, 96)
                || inRange(c, 123, 126)) {
            return true;
        }
        return switch (Character.getType(c)) {
            case Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
                    Character.END_PUNCTUATION, Character.CONNECTOR_PUNCTUATION,
                    Character.OTHER_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION,
                    Character.FINAL_QUOTE_PUNCTUATION -> true;
            default -> false;
        };
    }

    private static boolean isChinese(int c) {
        // These ranges are the CJK unified ideograph blocks, their extensions, and the
        // compatibility ideographs.
        return inRange(c, 0x4e00, 0x9fff) || inRange(c, 0x3400, 0x4dbf)
                || inRange(c, 0x20000, 0x2a6df) || inRange(c, 0x2a700, 0x2b73f)
                || inRange(c, 0x2b740, 0x2b81f) || inRange(c, 0x2b820, 0x2ceaf)
                || inRange(c, 0xf900, 0xfaff) || inRange(c, 0x2f800, 0x2fa1f);
    }

    private static boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }
}
