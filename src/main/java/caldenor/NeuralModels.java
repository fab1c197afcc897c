/*
 * Classifies Arabic text with two locally stored ONNX models, one for dialect and one for
 * sentiment, and returns ranked label probabilities. dialect and sentiment both go through the
 * synchronized classify, which trims and validates the text and loads one tokenizer and session
 * per model on first use. It then caches that pair, runs the session on the encoded ids, and turns
 * the single row of logits into a softmax-ranked Prediction. The cache and the closed flag are
 * shared state guarded by the instance lock, and every call after close fails.
 */
package caldenor;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Four-label dialect and three-label sentiment classification with local ONNX Runtime sessions.
 *
 * <p>Place each model's {@code model.onnx} and {@code vocab.txt} in this structure below
 * {@code CALDENOR_JAVA_MODEL_DIR} (defaulting to {@code models/} next to the deployed client code):</p>
 * <pre>
 * models/
 *   dialect/model.onnx
 *   dialect/vocab.txt
 *   model-sentiment/model.onnx
 *   model-sentiment/vocab.txt
 * </pre>
 */
public final class NeuralModels implements AutoCloseable {
    /**
     * Limit, counted in UTF-16 chars, on the trimmed input, checked before tokenizing.
     */
    private static final int MAX_TEXT = 2_000;
    /**
     * A loaded graph's input names must equal this set exactly; extra or missing inputs make
     * loading fail.
     */
    private static final Set<String> MODEL_INPUTS = Set.of(
            "input_ids", "attention_mask", "token_type_ids");
    private final Path directory;
    /**
     * Filled lazily by classify. A model absent from the map either has not been used yet or
     * failed to load.
     */
    private final Map<Model, Classifier> classifiers = new EnumMap<>(Model.class);
    private boolean closed;

    public NeuralModels() { this(defaultDirectory()); }

    public NeuralModels(Path modelDirectory) {
        // Made absolute once here, so a relative directory is fixed against the working directory
        // at construction time.
        directory = Objects.requireNonNull(modelDirectory, "modelDirectory").toAbsolutePath().normalize();
    }

    public Prediction dialect(String text) throws IOException {
        return classify(Model.DIALECT, text);
    }

    public Prediction sentiment(String text) throws IOException {
        return classify(Model.SENTIMENT, text);
    }

    /**
     * synchronized guards the lazy cache and lets concurrent callers share the sessions one at a
     * time.
     */
    private synchronized Prediction classify(Model model, String text) throws IOException {
        if (closed) throw new IllegalStateException("These CaldeNor model sessions are closed.");
        // Runs before any model is loaded, so bad input never triggers loading.
        String input = validatedInput(text);
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        try {
            Classifier classifier = classifiers.get(model);
            // Stored only after load succeeds, so a missing file fails this call and is retried on
            // the next one.
            if (classifier == null) {
                classifier = load(environment, model);
                classifiers.put(model, classifier);
            }
            long[] ids = classifier.tokenizer().encode(input);
            // There is no padding, so every position is attended to. The token_type_ids tensor
            // below is all zeros because the input has a single segment.
            long[] mask = new long[ids.length];
            Arrays.fill(mask, 1L);
            // The tensors and the result are native resources closed by try-with-resources. Each
            // tensor is a batch of one row.
            try (OnnxTensor inputIds = OnnxTensor.createTensor(environment, new long[][] { ids });
                 OnnxTensor attentionMask = OnnxTensor.createTensor(environment, new long[][] { mask });
                 OnnxTensor tokenTypeIds = OnnxTensor.createTensor(environment, new long[][] { new long[ids.length] });
                 OrtSession.Result result = classifier.session().run(Map.of(
                         "input_ids", inputIds,
                         "attention_mask", attentionMask,
                         "token_type_ids", tokenTypeIds))) {
                Object value = result.get("logits")
                        .orElseThrow(() -> new IOException("The local model did not produce logits.")).getValue();
                // Expects the shape [1][label count]; for example, the dialect model must give
                // exactly one row of four scores.
                if (!(value instanceof float[][] logits) || logits.length != 1
                        || logits[0].length != model.labels.size()) {
                    throw new IOException("The local model's logits do not match its published labels.");
                }
                return prediction(model, input, logits[0]);
            }
        } catch (OrtException exception) {
            // ONNX errors from loading or running are rethrown as IOException naming the model's
            // repository.
            throw new IOException("Could not run the local model " + model.repository + ".", exception);
        }
    }

    private Classifier load(OrtEnvironment environment, Model model) throws IOException, OrtException {
        Path modelPath = directory.resolve(model.folderName);
        Path modelFile = modelPath.resolve("model.onnx");
        Path vocab = modelPath.resolve("vocab.txt");
        // Both files are checked first so that a missing one gives the setup hint rather than a
        // native error.
        if (!Files.isRegularFile(modelFile) || !Files.isReadable(modelFile)
                || !Files.isRegularFile(vocab) || !Files.isReadable(vocab)) {
            throw new IOException("Extract model.onnx and vocab.txt into " + modelPath
                    + " or set CALDENOR_JAVA_MODEL_DIR to their parent model directory.");
        }
        // Built before the session, so a bad vocabulary fails with no native session to release.
        MarbertTokenizer tokenizer = new MarbertTokenizer(vocab);
        // Only the options object is closed here. The session it creates lives on in the returned
        // Classifier.
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            // Uses at most four threads inside an operator and one across operators.
            options.setIntraOpNumThreads(Math.min(4, Runtime.getRuntime().availableProcessors()));
            options.setInterOpNumThreads(1);
            OrtSession session = environment.createSession(modelFile.toString(), options);
            if (!session.getInputNames().equals(MODEL_INPUTS) || !session.getOutputNames().contains("logits")) {
                // Closed before throwing because the caller never receives it.
                session.close();
                throw new IOException("The local model does not have the published MARBERT inputs and logits output.");
            }
            return new Classifier(tokenizer, session);
        }
    }

    /**
     * Softmax over the logits. Subtracting the highest logit keeps Math.exp from overflowing and
     * leaves the ratios unchanged. Example: logits [2, 1, 0] give exponentials 1, 0.368 and 0.135,
     * which sum to 1.503, so the scores are 0.665, 0.245 and 0.090.
     */
    private static Prediction prediction(Model model, String text, float[] logits) throws IOException {
        float highest = Float.NEGATIVE_INFINITY;
        for (float value : logits) {
            // A NaN or infinite logit would spoil the sum, so it is rejected.
            if (!Float.isFinite(value)) throw new IOException("The local model returned an invalid score.");
            highest = Math.max(highest, value);
        }
        double[] scores = new double[logits.length];
        double sum = 0;
        for (int i = 0; i < logits.length; i++) {
            scores[i] = Math.exp((double) logits[i] - highest);
            sum += scores[i];
        }
        List<LabelScore> labels = new ArrayList<>(logits.length);
        for (int i = 0; i < logits.length; i++) {
            labels.add(new LabelScore(model.labels.get(i), scores[i] / sum));
        }
        // Highest probability first. List.sort is stable, so tied labels keep their model order.
        labels.sort(Comparator.comparingDouble(LabelScore::score).reversed());
        // logits is never empty here because its length matched a nonempty label list.
        LabelScore top = labels.get(0);
        return new Prediction(text, top.label(), top.score(), labels, model.repository);
    }

    /**
     * Trims whitespace by code point using the tokenizer's whitespace test. It then requires a
     * nonempty result of at most 2000 chars with no unpaired surrogate. Example: "  hi\n" becomes
     * "hi", while "   " fails as empty.
     */
    private static String validatedInput(String text) {
        if (text == null) throw new IllegalArgumentException("Expected nonempty text of up to 2000 characters.");
        int start = 0;
        int end = text.length();
        while (start < end && MarbertTokenizer.isWhitespace(text.codePointAt(start))) {
            start += Character.charCount(text.codePointAt(start));
        }
        while (end > start && MarbertTokenizer.isWhitespace(text.codePointBefore(end))) {
            end -= Character.charCount(text.codePointBefore(end));
        }
        String trimmed = text.substring(start, end);
        // codePoints reports an unpaired surrogate as a code point of type SURROGATE, so this
        // check rejects malformed UTF-16.
        if (trimmed.isEmpty() || trimmed.length() > MAX_TEXT
                || trimmed.codePoints().anyMatch(codePoint ->
                Character.getType(codePoint) == Character.SURROGATE)) {
            throw new IllegalArgumentException("Expected nonempty text of up to 2000 characters.");
        }
        return trimmed;
    }

    /**
     * Tries the environment variable first, then a models folder beside the class directory or
     * jar, and finally a plain relative "models".
     */
    private static Path defaultDirectory() {
        String configured = System.getenv("CALDENOR_JAVA_MODEL_DIR");
        if (configured != null && !configured.isBlank()) return Path.of(configured);
        CodeSource source = NeuralModels.class.getProtectionDomain().getCodeSource();
        if (source != null) {
            try {
                Path sourcePath = Path.of(source.getLocation().toURI());
                // A class directory is used as is; for a jar file, its containing folder is used.
                Path base = Files.isDirectory(sourcePath) ? sourcePath : sourcePath.getParent();
                if (base != null && Files.isDirectory(base.resolve("models"))) {
                    return base.resolve("models");
                }
            } catch (URISyntaxException | IllegalArgumentException ignored) {
                // The documented relative default is used when the runtime source is unavailable.
            }
        }
        return Path.of("models");
    }

    @Override
    public synchronized void close() throws IOException {
        // Set first so that even a failing close leaves the instance unusable.
        closed = true;
        IOException failure = null;
        // Every session gets a close attempt. The first failure is thrown, with later ones
        // attached as suppressed.
        for (Classifier classifier : classifiers.values()) {
            try { classifier.session().close(); } catch (OrtException exception) {
                if (failure == null) {
                    failure = new IOException("Could not close a local model session.", exception);
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        // Emptied so that a repeated close does nothing further.
        classifiers.clear();
        if (failure != null) throw failure;
    }

    public record LabelScore(String label, double score) {}

    public record Prediction(String input, String label, double score, List<LabelScore> labels, String model) {
        public Prediction {
            // Copied into an unmodifiable list so the record's labels cannot change later.
            // List.copyOf rejects a null list or null elements.
            labels = List.copyOf(labels);
        }
    }

    /**
     * Each constant holds its folder below the model directory, the repository name reported in
     * results and errors, and its labels in the order of the model's logit columns.
     */
    private enum Model {
        DIALECT("dialect", "model-author/Dialect_Recognitionv2",
                List.of("Khaliji", "Hijazi", "Najdi", "ModernStandardArabic")),
        SENTIMENT("model-sentiment", "model-author/ArTweetsSentiment",
                List.of("\u0625\u064a\u062c\u0627\u0628\u064a", "\u0645\u062a\u0639\u0627\u062f\u0644", "\u0633\u0644\u0628\u064a"));

        private final String folderName;
        private final String repository;
        private final List<String> labels;

        Model(String folderName, String repository, List<String> labels) {
            this.folderName = folderName;
            this.repository = repository;
            this.labels = labels;
        }
    }

    /**
     * Pairs a model's tokenizer with its session so both are cached and closed together.
     */
    private record Classifier(MarbertTokenizer tokenizer, OrtSession session) {}
}
