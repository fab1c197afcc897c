/*
 * Runs one CaldeNor job from the command line: a job name, then one or two texts (for clean, any
 * option names after the text are set to true). Maps print as JSON through ArabicAnalyzer.toJson,
 * a Prediction as it stands. The README shows how to build the classpath and run it.
 */
import caldenor.ArabicAnalyzer;
import caldenor.NeuralModels;
import caldenor.SemanticModel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Example {
    /**
     * Jobs that also read a second text from args[2]; main lets one through only with at least
     * three arguments.
     */
    private static final Set<String> TWO_TEXTS = Set.of("names", "similarity", "neural", "hybrid", "compare");
    private static final Set<String> ONE_TEXT = Set.of("analyze", "clean", "spell", "dialect", "sentiment");

    public static void main(String[] args) throws Exception {
        String job = args.length > 0 ? args[0] : "";
        // A job passes only if it is known and has enough texts, so run can index args[1] and
        // args[2] without a bounds check; an empty or unknown job fails both tests.
        if (!(ONE_TEXT.contains(job) && args.length >= 2) && !(TWO_TEXTS.contains(job) && args.length >= 3)) {
            System.err.println("Usage: Example analyze|clean|spell|dialect|sentiment TEXT [clean options...]");
            System.err.println("       Example names|similarity|neural|hybrid|compare TEXT OTHER");
            System.exit(2);
        }
        try {
            System.out.println(run(job, args));
        } catch (IllegalArgumentException | java.io.IOException exception) {
            System.err.println(exception.getMessage());
            System.exit(1);
        }
    }

    private static Object run(String job, String[] args) throws Exception {
        ArabicAnalyzer analyzer = new ArabicAnalyzer();
        switch (job) {
            case "analyze": return ArabicAnalyzer.toJson(analyzer.analyze(args[1]));
            case "clean":
                Map<String, Boolean> options = new LinkedHashMap<>();
                // Every argument after the text becomes an option set to true, in the order given;
                // a repeated name stays a single entry, and there is no way to pass false.
                Arrays.stream(args, 2, args.length).forEach(name -> options.put(name, true));
                return ArabicAnalyzer.toJson(analyzer.clean(args[1], options));
            case "spell": return ArabicAnalyzer.toJson(analyzer.checkSpelling(args[1]));
            case "names": return ArabicAnalyzer.toJson(analyzer.matchNames(args[1], args[2]));
            case "similarity": return ArabicAnalyzer.toJson(analyzer.similarity(args[1], args[2]));
            case "dialect", "sentiment":
                // try-with-resources closes the models as soon as the prediction has been
                // returned.
                try (NeuralModels models = new NeuralModels()) {
                    return job.equals("dialect") ? models.dialect(args[1]) : models.sentiment(args[1]);
                }
            default:
                // Only neural, hybrid and compare reach this branch, because main rejects every
                // other job; anything that is not neural or hybrid runs compare.
                try (SemanticModel model = new SemanticModel()) {
                    Map<String, Object> result = job.equals("neural") ? model.similarity(args[1], args[2])
                            : job.equals("hybrid") ? model.hybrid(args[1], args[2]) : model.compare(args[1], args[2]);
                    return ArabicAnalyzer.toJson(result);
                }
        }
    }
}
