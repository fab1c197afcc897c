/*
 * Checks each text module through the analyzer's one-call methods, and calls TextTools.run
 * directly where a test needs the neuralScore option or a module key that does not exist. Expected
 * values are traced by hand: counts, cleaned and corrected strings, scores rounded to six
 * decimals, and the order of result keys and JSON fields. The last test covers the ways input is
 * refused with an IllegalArgumentException.
 */
package caldenor;

import arabi.tools.demo.api.TextTools;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ArabicAnalyzerTest {
    private final ArabicAnalyzer analyzer = new ArabicAnalyzer();

    @Test
    void analyzeCountsCharactersWordsSentencesAndDiacritics() {
        Map<String, Object> result = analyzer.analyze("مَرْحَبًا بكم. كيف حالكم؟\nhello 42");
        assertEquals("text-analysis", result.get("module"));
        // Code points, not words, are counted: the first word alone gives 9, five letters and four
        // diacritics, and the spaces, period, question mark and line break count too, for 34.
        assertEquals(34, result.get("characterCount"));
        assertEquals(6, result.get("wordCount"));
        assertEquals(4, result.get("arabicWordCount"));
        // Splitting at the period, the Arabic question mark and the line break gives three pieces;
        // the question mark and the line break form one run, so no empty sentence lies between
        // them.
        assertEquals(3, result.get("sentenceCount"));
        assertEquals(4, result.get("diacriticCount"));
        assertEquals(List.of("مَرْحَبًا", "بكم", "كيف", "حالكم", "hello", "42"), result.get("words"));
    }

    @Test
    void cleanAppliesDefaultsAndGivenOptions() {
        assertEquals("كتاب جميل", analyzer.clean("  كِتَابٌ   جميـل ").get("cleaned"));
        Map<String, Object> result = analyzer.clean("أهلاً وسـهلاً،يا إلى مدرسة!",
                Map.of("normalizeLetters", true, "removePunctuation", true, "removeTatweel", false));
        // Alef with hamza becomes bare alef, alef maqsura becomes ya and ta marbuta becomes ha;
        // the tatweel stays because its option is off, and the Arabic comma turns into a space,
        // which keeps the two words on either side of it apart.
        assertEquals("اهلا وسـهلا يا الي مدرسه", result.get("cleaned"));
        assertEquals(Map.of("removeDiacritics", true, "removeTatweel", false,
                "normalizeLetters", true, "removePunctuation", true), result.get("options"));
    }

    @Test
    void checkSpellingReportsAndCorrectsUnknownWords() {
        Map<String, Object> result = analyzer.checkSpelling("ذهب الولد إلى المدرسه hello 42");
        // hello and 42 contain no Arabic letter, so only the four Arabic words are checked, and
        // the Latin word and the digits pass into corrected unchanged.
        assertEquals(4, result.get("checked"));
        assertEquals(List.of(Map.of("word", "المدرسه", "suggestions", List.of("المدرسة"))), result.get("errors"));
        assertEquals("ذهب الولد إلى المدرسة hello 42", result.get("corrected"));
    }

    @Test
    void spellingStripsOnePrefixLetterAndTheArticle() {
        // و, ال, و+ال and diacritics are stripped; two prefix letters are not.
        assertEquals(List.of(), analyzer.checkSpelling("وكتاب الكتاب والكِتَاب فبيت").get("errors"));
        // Only one prefix letter is split off, so the word with و removed still begins with ف and
        // is looked up as it stands; the test expects it to be unknown.
        assertEquals(1, ((List<?>) analyzer.checkSpelling("وفكتاب").get("errors")).size());
    }

    @Test
    void suggestionsStayWithinTwoEditsAndThree() {
        Map<String, Object> far = analyzer.checkSpelling("قسطنطينية");
        assertEquals(List.of(Map.of("word", "قسطنطينية", "suggestions", List.of())), far.get("errors"));
        assertEquals("قسطنطينية", far.get("corrected"));
        List<?> errors = (List<?>) analyzer.checkSpelling("الى").get("errors");
        // Both suggestions sit at the same smallest distance, because a closer candidate would
        // have cleared the list, and they keep the lexicon's order.
        assertEquals(List.of("إلى", "على"), ((Map<?, ?>) errors.get(0)).get("suggestions"));
        Map<?, ?> many = (Map<?, ?>) ((List<?>) analyzer.checkSpelling("بن").get("errors")).get(0);
        assertEquals(3, ((List<?>) many.get("suggestions")).size());
    }

    @Test
    void matchNamesNormalizesBeforeScoring() {
        Map<String, Object> same = analyzer.matchNames("عبد الله", "عَبدالله");
        assertEquals(List.of("عبدالله", "عبدالله"), same.get("normalized"));
        assertEquals(true, same.get("match"));
        assertEquals(1.0, analyzer.matchNames("فاطمة ALI", "فاطمه ali").get("score"));
        assertEquals(1.0, analyzer.matchNames("إبراهيم", "ابراهيم").get("score"));
        Map<String, Object> other = analyzer.matchNames("محمد", "أحمد");
        // After normalizing, the two names differ only in their first letter: 1 edit over 4
        // letters gives 1 - 1/4 = 0.75, which is below the 0.8 threshold.
        assertEquals(0.75, other.get("score"));
        assertEquals(false, other.get("match"));
    }

    @Test
    void similarityComparesCharacterBigrams() {
        Map<String, Object> result = analyzer.similarity("الطالب في المدرسة", "الطالب في الجامعة");
        assertEquals("lexical", result.get("method"));
        assertEquals(0.807692, result.get("score"));
        assertEquals(List.of("الطالب", "في"), result.get("sharedWords"));
        assertEquals(1.0, analyzer.similarity("كتابٌ", "كتاب").get("score"));
        // Padding each text with a space makes every edge pair carry a letter as well, so the
        // Latin and Arabic texts share no pair and the cosine is 0.
        assertEquals(0.0, analyzer.similarity("abc", "سيارة").get("score"));
    }

    @Test
    void hybridSimilarityAveragesTheNeuralScore() {
        Map<String, Object> result = TextTools.run("semantic-similarity", "كتاب",
                Map.of("other", "كتاب", "neuralScore", 0.5));
        assertEquals(List.of("module", "input", "other", "method", "lexicalScore", "neuralScore", "score",
                "sharedWords"), List.copyOf(result.keySet()));
        // Identical texts give a lexical score of 1.0, and the average with the neural 0.5 is (1.0
        // + 0.5) / 2 = 0.75.
        assertEquals(0.75, result.get("score"));
        assertThrows(IllegalArgumentException.class, () -> TextTools.run("semantic-similarity", "كتاب",
                Map.of("other", "كتاب", "neuralScore", "high")));
    }

    @Test
    void toJsonWritesArabicAsIs() {
        assertEquals("{\"module\":\"name-matching\",\"input\":\"علي\",\"other\":\"علي\",\"normalized\":[\"علي\",\"علي\"],"
                + "\"score\":1.0,\"match\":true}", ArabicAnalyzer.toJson(analyzer.matchNames("علي", "علي")));
    }

    @Test
    void badInputIsRejectedWithAPlainSentence() {
        for (String blank : new String[] {null, "", " \n"}) {
            assertThrows(IllegalArgumentException.class, () -> analyzer.analyze(blank));
            assertThrows(IllegalArgumentException.class, () -> analyzer.similarity("كتاب", blank));
        }
        assertThrows(IllegalArgumentException.class, () -> analyzer.matchNames("علي", null));
        assertThrows(IllegalArgumentException.class, () -> analyzer.clean("علي", Map.of("removeVowels", true)));
        Map<String, Boolean> missing = new HashMap<>();
        missing.put("removeTatweel", null);
        // A null value is not a Boolean, so it is refused rather than read as false or left at its
        // default.
        assertThrows(IllegalArgumentException.class, () -> analyzer.clean("علي", missing));
        assertEquals("Unknown text module text-summary.", assertThrows(IllegalArgumentException.class,
                () -> TextTools.run("text-summary", "علي", Map.of())).getMessage());
    }
}
