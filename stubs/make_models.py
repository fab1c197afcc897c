#!/usr/bin/env python3
"""Stand-in maker: the trained dialect, sentiment and MiniLM models are not served by any registry
here, so this writes small ONNX graphs and vocabularies in the layout, inputs and outputs that
NeuralModels and SemanticModel check for. Their labels and scores follow cue words and shared
tokens: they show the code path, not trained accuracy.

Usage: /usr/bin/python3 stubs/make_models.py OUT_DIR   (OUT_DIR lies under target/)
Writes OUT_DIR/models/{dialect,model-sentiment}/{model.onnx,vocab.txt} and
OUT_DIR/models-int8/semantic-similarity/{model.onnx,vocab.tsv}.
"""
import os
import sys
import unicodedata

import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

LEXICON = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources",
                       "arabi", "tools", "demo", "api", "lexicon.txt")
# Cue words for each label, in the order of NeuralModels.Model: Khaliji, Hijazi, Najdi,
# ModernStandardArabic; then positive, neutral, negative.
DIALECT = [["شلونك", "وايد", "شنو", "زين"], ["ايش", "كيفك", "دحين", "فين"],
           ["وش", "علومك", "يبي", "مهوب"], ["ماذا", "لماذا", "سوف", "الذي"]]
SENTIMENT = [["جميل", "رائع", "سعيد", "أحب", "ممتاز"], ["عادي", "خبر", "موعد", "اليوم"],
             ["سيئ", "حزين", "أكره", "مزعج"]]
ARABIC_LETTERS = [chr(code) for code in range(0x621, 0x64B) if unicodedata.category(chr(code)) == "Lo"]
SEMANTIC_ROWS, EMBEDDING_ROWS, DIMENSIONS = 250_002, 4096, 384


def marbert_form(word):
    """The word as MarbertTokenizer sees it: NFD, non-spacing marks dropped, lower case."""
    return "".join(c for c in unicodedata.normalize("NFD", word) if unicodedata.category(c) != "Mn").lower()


def graph(name, table, type_table, output, output_shape, reduce):
    """Gathers a row per id (and per token type), masks it, and sums over positions if reduce."""
    inputs = [helper.make_tensor_value_info(n, TensorProto.INT64, [1, "T"])
              for n in ("input_ids", "attention_mask", "token_type_ids")]
    nodes = [
        helper.make_node("Constant", [], ["rows"], value=numpy_helper.from_array(table, "rows")),
        helper.make_node("Constant", [], ["type_rows"], value=numpy_helper.from_array(type_table, "type_rows")),
        helper.make_node("Constant", [], ["size"], value=numpy_helper.from_array(np.array(len(table), np.int64))),
        helper.make_node("Constant", [], ["axis"], value=numpy_helper.from_array(np.array([2], np.int64))),
        helper.make_node("Mod", ["input_ids", "size"], ["index"]),
        helper.make_node("Gather", ["rows", "index"], ["id_rows"]),
        helper.make_node("Cast", ["attention_mask"], ["mask"], to=TensorProto.FLOAT),
        helper.make_node("Unsqueeze", ["mask", "axis"], ["mask3"]),
        helper.make_node("Mul", ["id_rows", "mask3"], ["masked"]),
        helper.make_node("Gather", ["type_rows", "token_type_ids"], ["typed"]),
        helper.make_node("Add", ["masked", "typed"], ["hidden" if reduce else output]),
    ]
    if reduce:
        nodes.append(helper.make_node("Constant", [], ["positions"],
                                      value=numpy_helper.from_array(np.array([1], np.int64))))
        nodes.append(helper.make_node("ReduceSum", ["hidden", "positions"], [output], keepdims=0))
    outputs = [helper.make_tensor_value_info(output, TensorProto.FLOAT, output_shape)]
    model = helper.make_model(helper.make_graph(nodes, name, inputs, outputs),
                              opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 8
    return model


def classifier(folder, cues):
    """A bag-of-words classifier: each cue word's row votes for its label."""
    words = [marbert_form(word) for label in cues for word in label]
    vocab = ["[PAD]", "[UNK]", "[CLS]", "[SEP]", "[MASK]"] + words + ARABIC_LETTERS + ["##" + c for c in ARABIC_LETTERS]
    table = np.zeros((len(vocab), len(cues)), np.float32)
    for label, label_words in enumerate(cues):
        for word in label_words:
            table[vocab.index(marbert_form(word)), label] = 3.0
    os.makedirs(folder, exist_ok=True)
    save(graph("classifier", table, np.zeros((2, len(cues)), np.float32), "logits", [1, len(cues)], True),
         os.path.join(folder, "model.onnx"))
    with open(os.path.join(folder, "vocab.txt"), "w", encoding="utf-8") as file:
        file.write("\n".join(vocab) + "\n")


def semantic(folder):
    """Seeded token rows summed by SemanticModel; texts that share tokens point the same way."""
    with open(LEXICON, encoding="utf-8") as file:
        lexicon = [line.strip() for line in file if line.strip()]
    pieces = [("\u2581", -3.0)] + [("\u2581" + word, -8.0) for word in lexicon]
    singles = ARABIC_LETTERS + [chr(c) for c in range(ord("0"), ord("9") + 1)]
    singles += [chr(c) for c in range(ord("a"), ord("z") + 1)] + [chr(c) for c in range(ord("A"), ord("Z") + 1)]
    pieces += [(c, -10.0) for c in singles]
    rows = [("<s>", 0.0), ("<pad>", 0.0), ("</s>", 0.0), ("<unk>", 0.0)] + pieces
    rows += [("<filler%d>" % i, -20.0) for i in range(SEMANTIC_ROWS - len(rows) - 1)] + [("<mask>", 0.0)]
    generator = np.random.default_rng(7)
    table = generator.standard_normal((EMBEDDING_ROWS, DIMENSIONS)).astype(np.float32)
    type_table = (0.1 * generator.standard_normal((2, DIMENSIONS))).astype(np.float32)
    os.makedirs(folder, exist_ok=True)
    save(graph("embeddings", table, type_table, "last_hidden_state", [1, "T", DIMENSIONS], False),
         os.path.join(folder, "model.onnx"))
    with open(os.path.join(folder, "vocab.tsv"), "w", encoding="utf-8") as file:
        file.writelines("%s\t%s\n" % row for row in rows)


def main(out):
    classifier(os.path.join(out, "models", "dialect"), DIALECT)
    classifier(os.path.join(out, "models", "model-sentiment"), SENTIMENT)
    semantic(os.path.join(out, "models-int8", "semantic-similarity"))


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("Usage: make_models.py OUT_DIR")
    main(sys.argv[1])
