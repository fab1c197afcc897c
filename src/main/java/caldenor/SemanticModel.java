/*
 * Computes sentence embeddings with a local ONNX graph and compares two texts by cosine
 * similarity. The constructor loads the tokenizer and one session up front. similarity tokenizes
 * both texts; embed splits each id list into chunks, and accumulate runs the session on each chunk
 * and sums the token vectors, which embed then scales to unit length. hybrid and compare add
 * lexical results from TextTools and ArabicAnalyzer to the neural result. The session and closed
 * flag are shared, similarity and close hold the instance lock, and every call after close fails.
 */
package caldenor;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import arabi.tools.demo.api.TextTools;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local multilingual MiniLM embeddings.
 */
public final class SemanticModel implements AutoCloseable {
    /**
     * Reported as the "model" entry of every similarity result.
     */
    private static final String MODEL =
            "paraphrase-multilingual-MiniLM-L12-v2";
    private static final Set<String> INPUTS = Set.of(
            "input_ids", "attention_mask", "token_type_ids");
    private static final String OUTPUT = "last_hidden_state";
    /**
     * Width of each token vector; accumulate rejects any other size.
     */
    private static final int DIMENSIONS = 384;
    /**
     * Content ids per model run. With the two framing ids that embed adds, a run holds at most 128
     * tokens.
     */
    private static final int CONTENT_TOKENS = 126;

    private final SemanticTokenizer tokenizer;
    private final OrtEnvironment environment;
    private final OrtSession session;
    private boolean closed;

    public SemanticModel() throws IOException { this(defaultDirectory()); }

    public SemanticModel(Path modelDirectory) throws IOException {
        Path model = modelDirectory.resolve("model.onnx");
        Path vocab = modelDirectory.resolve("vocab.tsv");
        // Checks existence only; read problems surface later from the tokenizer or the session.
        if (!Files.isRegularFile(model) || !Files.isRegularFile(vocab)) {
            throw new IOException("Extract model.onnx and vocab.tsv into " + modelDirectory
                    + " or set CALDENOR_SEMANTIC_DIR to the folder containing them.");
        }
        tokenizer = new SemanticTokenizer(vocab);
        environment = OrtEnvironment.getEnvironment();
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            options.setIntraOpNumThreads(Math.min(4, Runtime.getRuntime().availableProcessors()));
            options.setInterOpNumThreads(1);
            session = environment.createSession(model.toString(), options);
            // The graph must take exactly these three inputs and offer the hidden-state output
            // that accumulate reads.
            if (!session.getInputNames().equals(INPUTS)
                    || !session.getOutputNames().contains(OUTPUT)) {
                // Closed before throwing because the half-built object is never returned.
                session.close();
                throw new IOException("The ONNX graph does not match multilingual MiniLM.");
            }
        } catch (OrtException exception) {
            throw new IOException("Unable to load local MiniLM graph " + model, exception);
        }
    }

    public synchronized Map<String, Object> similarity(String left, String right)
            throws IOException {
        if (closed) throw new IllegalStateException("This semantic model is closed.");
        int[] leftIds = tokenizer.encode(left);
        int[] rightIds = tokenizer.encode(right);
        try {
            double[] leftEmbedding = embed(leftIds);
            // Identical id lists reuse the first embedding instead of running the model again.
            double[] rightEmbedding = Arrays.equals(leftIds, rightIds)
                    ? leftEmbedding : embed(rightIds);
            // Both embeddings have unit length, so their dot product is the cosine.
            double cosine = 0.0;
            for (int i = 0; i < DIMENSIONS; i++) {
                cosine += leftEmbedding[i] * rightEmbedding[i];
            }
            // Clamped because rounding error can push the dot product of unit vectors just past 1
            // or -1.
            cosine = Math.max(-1.0, Math.min(1.0, cosine));
            // Rounded to six decimals; for example, 0.8734567 becomes 0.873457.
            cosine = Math.round(cosine * 1_000_000.0) / 1_000_000.0;
            // Map.of gives an immutable map with no fixed iteration order. score raises negative
            // cosines to 0.
            return Map.of(
                    "input", left,
                    "other", right,
                    "method", "neural",
                    "model", MODEL,
                    "precision", "INT8",
                    "cosine", cosine,
                    "score", Math.max(0.0, cosine),
                    "chunks", List.of(chunks(leftIds), chunks(rightIds)));
        } catch (OrtException exception) {
            throw new IOException("Unable to run the local MiniLM model.", exception);
        }
    }

    /** Combines the lexical similarity module's result with this model's neural score. */
    public Map<String, Object> hybrid(String left, String right) throws IOException {
        // similarity runs first, so a closed model or failing input stops here before the lexical
        // module is called.
        Map<String, Object> neural = similarity(left, right);
        // The copy keeps the lexical map's iteration order and is mutable, so "neural" can be
        // appended last.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(TextTools.run(
                "semantic-similarity", left,
                Map.of("other", right, "neuralScore", neural.get("score"))));
        result.put("neural", neural);
        return result;
    }

    public Map<String, Object> compare(String left, String right) throws IOException {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(similarity(left, right));
        // Overwrites the copied "method" value in place. The lexical result is then appended from
        // a new ArabicAnalyzer, which holds no state.
        result.put("method", "compare");
        result.put("lexical", new ArabicAnalyzer().similarity(left, right));
        return result;
    }

    /**
     * Ceiling division. Example: 300 ids give (300 + 125) / 126 = 3 chunks, and 0 ids give 0.
     */
    private static int chunks(int[] ids) {
        return (ids.length + CONTENT_TOKENS - 1) / CONTENT_TOKENS;
    }

    /**
     * Runs each chunk of up to 126 ids framed by the fixed ids 0 and 2, sums every token vector of
     * every run, then divides by the Euclidean length. Because the result is rescaled to unit
     * length, summing rather than averaging does not change it, though longer chunks weigh more.
     * Example: 300 ids run as chunks of 126, 126 and 48.
     */
    private double[] embed(int[] ids) throws OrtException, IOException {
        double[] sum = new double[DIMENSIONS];
        for (int offset = 0; offset < ids.length; offset += CONTENT_TOKENS) {
            int length = Math.min(CONTENT_TOKENS, ids.length - offset);
            long[] inputIds = new long[length + 2];
            inputIds[0] = 0;
            for (int i = 0; i < length; i++) inputIds[i + 1] = ids[offset + i];
            inputIds[length + 1] = 2;
            accumulate(inputIds, sum);
        }
        double magnitude = 0.0;
        for (double value : sum) magnitude += value * value;
        // An empty id list skips the loop and leaves a zero vector, which is rejected here along
        // with overflow and NaN.
        if (!Double.isFinite(magnitude) || magnitude == 0.0) {
            throw new IOException("Invalid MiniLM embedding.");
        }
        magnitude = Math.sqrt(magnitude);
        for (int i = 0; i < sum.length; i++) sum[i] /= magnitude;
        return sum;
    }

    private void accumulate(long[] inputIds, double[] sum)
            throws OrtException, IOException {
        // Every position is real, so the mask is all ones. The type-id array below is all zeros by
        // default.
        long[] mask = new long[inputIds.length];
        Arrays.fill(mask, 1);
        try (OnnxTensor ids = OnnxTensor.createTensor(environment,
                new long[][] { inputIds });
             OnnxTensor attention = OnnxTensor.createTensor(environment,
                     new long[][] { mask });
             OnnxTensor types = OnnxTensor.createTensor(environment,
                     new long[1][inputIds.length]);
             OrtSession.Result result = session.run(Map.of(
                     "input_ids", ids,
                     "attention_mask", attention,
                     "token_type_ids", types))) {
            Object value = result.get(OUTPUT).orElseThrow().getValue();
            // Expects the shape [1][tokens][384]: one vector per input position, framing ids
            // included.
            if (!(value instanceof float[][][] hidden) || hidden.length != 1
                    || hidden[0].length != inputIds.length
                    || hidden[0][0].length != DIMENSIONS) {
                throw new IOException("Unexpected MiniLM output dimensions.");
            }
            // Adds every position, including the two framing tokens, into the sum shared across
            // chunks.
            for (float[] row : hidden[0]) {
                for (int i = 0; i < DIMENSIONS; i++) sum[i] += row[i];
            }
        }
    }

    /**
     * Tries CALDENOR_SEMANTIC_DIR first, then models-int8/semantic-similarity beside the class
     * directory or jar, and finally the same path relative to the working directory. Unlike
     * NeuralModels, this path is never made absolute.
     */
    private static Path defaultDirectory() {
        String configured = System.getenv("CALDENOR_SEMANTIC_DIR");
        if (configured != null && !configured.isBlank()) return Path.of(configured);
        Path relative = Path.of("models-int8", "semantic-similarity");
        CodeSource source = SemanticModel.class.getProtectionDomain().getCodeSource();
        if (source != null) {
            try {
                Path sourcePath = Path.of(source.getLocation().toURI());
                Path base = Files.isDirectory(sourcePath) ? sourcePath : sourcePath.getParent();
                if (base != null && Files.isDirectory(base.resolve(relative))) {
                    return base.resolve(relative);
                }
            } catch (URISyntaxException | IllegalArgumentException ignored) {
                // The documented relative location is the compatible fallback.
            }
        }
        return relative;
    }

    @Override
    public synchronized void close() throws IOException {
        // Repeated calls return at once. closed is set before the session closes, so a failure
        // still leaves the model unusable.
        if (closed) return;
        closed = true;
        try {
            session.close();
        } catch (OrtException exception) {
            throw new IOException("Unable to close the MiniLM session.", exception);
        }
    }
}
