/*
 * Exercises NeuralModels, SemanticModel and the two tokenizers against model files prepared under
 * target, and against a temporary directory that is either empty or holds small vocabulary files
 * the tests write themselves. Classifier tests check how a Prediction ranks its labels, and
 * semantic tests check the keys and scores of the result maps. The remaining tests cover the input
 * checks, missing model files, calls made after close, and the rules each tokenizer applies to its
 * vocabulary.
 */
package caldenor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs the model code on the stand-ins that stubs/make_models.py writes before the tests. */
class ModelsTest {
    private static final Path STAND_INS = Path.of("target", "stand-in-models");
    private static final Path CLASSIFIERS = STAND_INS.resolve("models");
    private static final Path SEMANTIC = STAND_INS.resolve(Path.of("models-int8", "semantic-similarity"));

    @TempDir
    Path temporary;

    /**
     * A well-formed ranking names the expected top label, has label scores that sum to 1 within
     * 1e-9, and lists no score higher than the one before it.
     */
    private static void assertRanked(NeuralModels.Prediction prediction, String top) {
        assertEquals(top, prediction.label());
        assertEquals(1.0, prediction.labels().stream().mapToDouble(NeuralModels.LabelScore::score).sum(), 1e-9);
        for (int i = 1; i < prediction.labels().size(); i++) {
            assertTrue(prediction.labels().get(i - 1).score() >= prediction.labels().get(i).score());
        }
    }

    @Test
    void dialectRanksTheCueWordsLabelFirst() throws IOException {
        try (NeuralModels models = new NeuralModels(CLASSIFIERS)) {
            NeuralModels.Prediction prediction = models.dialect("  وش علومك يا خوي\n");
            assertRanked(prediction, "Najdi");
            // input holds the text with its surrounding spaces and line break stripped off.
            assertEquals("وش علومك يا خوي", prediction.input());
            assertEquals(4, prediction.labels().size());
        }
    }

    @Test
    void sentimentRanksTheCueWordsLabelFirst() throws IOException {
        try (NeuralModels models = new NeuralModels(CLASSIFIERS)) {
            assertRanked(models.sentiment("الفيلم رائع وجميل"), "\u0625\u064a\u062c\u0627\u0628\u064a");
            assertRanked(models.sentiment("يوم سيئ ومزعج"), "\u0633\u0644\u0628\u064a");
        }
    }

    @Test
    void similarityComparesEmbeddingsChunkByChunk() throws IOException {
        try (SemanticModel model = new SemanticModel(SEMANTIC)) {
            assertEquals(1.0, model.similarity("الطالب في المدرسة", "الطالب في المدرسة").get("cosine"));
            double related = (double) model.similarity("الطالب في المدرسة", "الطالب في الجامعة").get("score");
            double unrelated = (double) model.similarity("الطالب في المدرسة", "سيارة حمراء").get("score");
            assertTrue(related > unrelated, related + " <= " + unrelated);
            String longText = "كتاب ".repeat(130);
            // Repeating the word 130 times gives a text that is split into two chunks, while the
            // short text needs only one.
            assertEquals(List.of(2, 1), model.similarity(longText, "كتاب").get("chunks"));
        }
    }

    @Test
    void hybridAppendsTheNeuralResultToTheLexicalOne() throws IOException {
        try (SemanticModel model = new SemanticModel(SEMANTIC)) {
            Map<String, Object> result = model.hybrid("الطالب في المدرسة", "الطالب في الجامعة");
            assertEquals("hybrid", result.get("method"));
            assertEquals("neural", List.copyOf(result.keySet()).getLast());
            Map<?, ?> neural = (Map<?, ?>) result.get("neural");
            assertEquals(neural.get("score"), result.get("neuralScore"));
        }
    }

    @Test
    void compareAddsTheLexicalResult() throws IOException {
        try (SemanticModel model = new SemanticModel(SEMANTIC)) {
            Map<String, Object> result = model.compare("الطالب في المدرسة", "الطالب في الجامعة");
            assertEquals("compare", result.get("method"));
            assertEquals("lexical", ((Map<?, ?>) result.get("lexical")).get("method"));
        }
    }

    @Test
    void inputIsCheckedBeforeAnyModelLoads() throws IOException {
        // NeuralModels is built even though the directory is empty; bad input is refused before
        // any model is loaded, and only a valid text reaches the missing files, whose error names
        // the environment variable.
        try (NeuralModels models = new NeuralModels(temporary)) {
            assertThrows(IllegalArgumentException.class, () -> models.dialect(" \t"));
            assertThrows(IllegalArgumentException.class, () -> models.sentiment("ب".repeat(2001)));
            IOException missing = assertThrows(IOException.class, () -> models.dialect("وش"));
            assertTrue(missing.getMessage().contains("CALDENOR_JAVA_MODEL_DIR"), missing.getMessage());
        }
        // Unlike NeuralModels, SemanticModel fails in its constructor when its files are absent.
        IOException missing = assertThrows(IOException.class, () -> new SemanticModel(temporary));
        assertTrue(missing.getMessage().contains("CALDENOR_SEMANTIC_DIR"), missing.getMessage());
    }

    @Test
    void callsAfterCloseFail() throws IOException {
        NeuralModels models = new NeuralModels(CLASSIFIERS);
        models.dialect("وش");
        models.close();
        assertThrows(IllegalStateException.class, () -> models.dialect("وش"));
        SemanticModel model = new SemanticModel(SEMANTIC);
        model.close();
        assertThrows(IllegalStateException.class, () -> model.similarity("كتاب", "كتاب"));
    }

    @Test
    void marbertTokenizerChecksSpecialsKeepsThemWholeAndCapsAt512() throws IOException {
        // The five special tokens are written here in the wrong order, and the constructor must
        // refuse the file.
        Path swapped = Files.write(temporary.resolve("swapped.txt"), List.of("[UNK]", "[PAD]", "[CLS]", "[SEP]", "[MASK]"));
        assertThrows(IOException.class, () -> new MarbertTokenizer(swapped));
        MarbertTokenizer tokenizer = new MarbertTokenizer(CLASSIFIERS.resolve("dialect").resolve("vocab.txt"));
        long[] word = tokenizer.encode("وش");
        // [MASK] stays one token with id 4, between [CLS] as 2 and [SEP] as 3; word[1] is the id
        // the word got when encoded alone.
        assertArrayEquals(new long[] {2, 4, word[1], 3}, tokenizer.encode("[MASK] وش"));
        // Specials are matched case-sensitively: [mask] is not kept whole and comes out as three
        // tokens, each with id 1.
        assertArrayEquals(new long[] {2, 1, 1, 1, 3}, tokenizer.encode("[mask]"));
        long[] capped = tokenizer.encode("وش ".repeat(600));
        assertEquals(512, capped.length);
        // 600 words are cut to 512 ids, and the sequence still ends with the id 3 that [SEP] gets.
        assertEquals(3, capped[511]);
    }

    private Path semanticVocabulary(List<String> rows, int total) throws IOException {
        List<String> lines = new ArrayList<>(rows);
        while (lines.size() < total - 1) lines.add("<filler" + lines.size() + ">\t-20");
        lines.add("<mask>\t0");
        return Files.write(temporary.resolve("vocab.tsv"), lines);
    }

    @Test
    void semanticTokenizerChecksRowsAndMergesUnknownRuns() throws IOException {
        List<String> rows = List.of("<s>\t0", "<pad>\t0", "</s>\t0", "<unk>\t0", "\u2581\t-3", "\u2581ab\t-5");
        // The first six rows are correct, but a file of 1000 rows is refused as a vocabulary size.
        assertThrows(IOException.class, () -> new SemanticTokenizer(semanticVocabulary(rows, 1000)));
        List<String> misplaced = new ArrayList<>(rows);
        misplaced.set(2, "<unk>\t0");
        // Putting <unk> in place of </s> on row 2 is refused even at the accepted size of 250,002
        // rows.
        assertThrows(IOException.class, () -> new SemanticTokenizer(semanticVocabulary(misplaced, 250_002)));
        SemanticTokenizer tokenizer = new SemanticTokenizer(semanticVocabulary(rows, 250_002));
        // The piece ▁ab is row 5, while the run %%% has no entry and comes out as a single <unk>
        // with id 3, not one per character.
        assertArrayEquals(new int[] {5, 3}, tokenizer.encode("ab%%%"));
        assertArrayEquals(new int[] {5, 5}, tokenizer.encode("ab ab"));
        // This text is refused outright instead of being mapped to <unk>.
        assertThrows(IllegalArgumentException.class, () -> tokenizer.encode("xyz"));
    }
}
