/*
 * Builds a TensorFlow Lite digit model offline from rendered font glyphs. main renders every digit
 * in each font, width and slant, passes each picture through render and blur, scales it to unit
 * length and appends it to one flat template array. Alongside, it marks in a second array which
 * digit each template belongs to. model wraps both arrays as constant buffers of a three-operator
 * graph through the schema's object API and returns the packed bytes, which main writes out.
 * Templates are stored digit-major, so template t belongs to digit t / count.
 */
import com.google.flatbuffers.FlatBufferBuilder;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.tensorflow.lite.schema.*;

/**
 * Writes src/main/assets/mnist.tflite from the digits drawn in the machine's DejaVu fonts, each in
 * several widths and slants and framed as createBitmapFromPaths frames a drawing (its center of
 * mass in the middle, its ink about 16 of the 28 pixels across), blurred a little and scaled to
 * unit length. A fully connected layer scores the 28 x 28 input against every glyph, softmax lets
 * the nearest glyphs outweigh the others, and a second fully connected layer adds up each
 * digit's share. See README.md for how to run it.
 */
public class MakeDigitModel {
    /**
     * Matches the classifier's 28 x 28 input; render, blur and the input tensor shape all assume
     * it.
     */
    static final int SIZE = 28;
    /**
     * File names looked up under the fixed fonts directory in main; a missing file makes
     * Font.createFont throw and stops the build.
     */
    static final String[] FONTS = {"DejaVuSans.ttf", "DejaVuSans-Bold.ttf", "DejaVuSerif.ttf"};
    /** Drawings come wide and narrow, so each glyph is also taken narrower than the font has it. */
    static final double[] WIDTHS = {1.0, 0.75, 0.5};
    /** Handwriting often leans right, so each glyph is also taken slanted. */
    static final double[] SLANTS = {0, -0.2};
    /** How sharply the nearest glyphs outweigh the others. */
    static final float BETA = 10f;

    public static void main(String[] args) throws Exception {
        // Templates per digit: 3 fonts x 3 widths x 2 slants = 18, so 180 templates in all.
        int count = FONTS.length * WIDTHS.length * SLANTS.length;
        // One row of 784 floats per template, laid end to end.
        float[] templates = new float[10 * count * SIZE * SIZE];
        // A 10 x 180 matrix, one row per digit and one column per template, zero except for a
        // single 1 in each column.
        float[] digitOfTemplate = new float[10 * 10 * count];
        Font[] fonts = new Font[FONTS.length];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/" + FONTS[i]));
        }
        int t = 0;
        for (int digit = 0; digit < 10; digit++) {
            for (Font font : fonts) {
                // shape steps through the widths fastest: shapes 0 to 2 are upright at widths 1,
                // 0.75 and 0.5, and shapes 3 to 5 are the same widths slanted.
                for (int shape = 0; shape < WIDTHS.length * SLANTS.length; shape++) {
                    float[] glyph = blur(render(font, digit, WIDTHS[shape % WIDTHS.length], SLANTS[shape / WIDTHS.length]));
                    double norm = 0;
                    for (float v : glyph) norm += v * v;
                    // Dividing by the Euclidean length gives every template length 1, so the first
                    // layer's dot product grows with how much input ink falls on this glyph, not
                    // with how much ink the glyph has.
                    for (int i = 0; i < glyph.length; i++) templates[t * SIZE * SIZE + i] = (float) (glyph[i] / Math.sqrt(norm));
                    // Row digit, column t: with count 18, template 40 (a digit 2) sets index 2 x
                    // 180 + 40 = 400.
                    digitOfTemplate[digit * 10 * count + t] = 1f;
                    t++;
                }
            }
        }
        // A first argument, when given, replaces the default output path.
        Files.write(new File(args.length > 0 ? args[0] : "src/main/assets/mnist.tflite").toPath(),
                model(templates, digitOfTemplate, 10 * count));
    }

    /** The glyph's ink, framed in 28 x 28 as a drawing is: 16 pixels across, centered on its mass. */
    static float[] render(Font font, int digit, double width, double slant) {
        // Drawing at 1000 x 1000 lets the ink box and center of mass be measured finely before
        // shrinking.
        int big = 1000;
        // The transform scales the one-point font to 600 units, narrows x by width and shears x by
        // slant times y. Glyph y is negative above the baseline, so a slant of -0.2 moves the top
        // right and the digit leans right. The baseline is placed at (200, 800) inside the big
        // canvas.
        Shape glyph = font.deriveFont(new AffineTransform(width * 600, 0, slant * 600, 600, 0, 0)).createGlyphVector(
                new java.awt.font.FontRenderContext(null, true, true), String.valueOf(digit)).getOutline(200, 800);
        BufferedImage image = new BufferedImage(big, big, BufferedImage.TYPE_BYTE_GRAY);
        var g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.fill(glyph);
        // The center of mass weights each pixel by its gray value, while the box takes in any
        // nonzero pixel, anti-aliased edges included.
        double sum = 0, sx = 0, sy = 0;
        int minX = big, minY = big, maxX = 0, maxY = 0;
        for (int y = 0; y < big; y++) {
            for (int x = 0; x < big; x++) {
                int v = image.getRaster().getSample(x, y, 0);
                if (v == 0) continue;
                sum += v; sx += v * x; sy += v * y;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            }
        }
        // The longer side of the ink box becomes 16 pixels: a box 300 wide and 440 tall gives a
        // scale of 16/440, about 0.036, so the glyph ends up about 11 by 16.
        double scale = 16.0 / Math.max(maxX - minX + 1, maxY - minY + 1);
        BufferedImage small = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
        var s = small.createGraphics();
        s.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The steps act on points last-first: the center of mass moves to the origin, is scaled,
        // and then lands at (14, 14), the middle of the frame.
        AffineTransform t = new AffineTransform();
        t.translate(SIZE / 2.0, SIZE / 2.0);
        t.scale(scale, scale);
        t.translate(-sx / sum, -sy / sum);
        // Filling the transformed outline at its small size lets anti-aliasing give the edge
        // pixels fractional values.
        s.fill(t.createTransformedShape(glyph));
        float[] out = new float[SIZE * SIZE];
        // Row-major, with x = i % 28 and y = i / 28, the same order as the classifier's getPixels
        // and the input tensor; gray 0 to 255 becomes 0 to 1.
        for (int i = 0; i < out.length; i++) out[i] = small.getRaster().getSample(i % SIZE, i / SIZE, 0) / 255f;
        return out;
    }

    /** A 3 x 3 binomial blur, so that a stroke a pixel or two off its place still counts. */
    static float[] blur(float[] in) {
        float[] out = new float[in.length];
        // Weights are the kernel's outer product: 0.25 at the center, 0.125 on the four sides and
        // 0.0625 at the corners, summing to 1.
        float[] k = {0.25f, 0.5f, 0.25f};
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                float v = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx, yy = y + dy;
                        // Neighbors outside the frame are skipped without renormalizing, so border
                        // pixels keep less than full weight.
                        if (xx >= 0 && yy >= 0 && xx < SIZE && yy < SIZE) v += k[dx + 1] * k[dy + 1] * in[yy * SIZE + xx];
                    }
                }
                out[y * SIZE + x] = v;
            }
        }
        return out;
    }

    /**
     * Builds input -> fully connected with glyphs -> likeness -> softmax -> weights -> fully
     * connected with digit_of_glyph -> scores. Here count is the total number of templates, not
     * the number per digit.
     */
    static byte[] model(float[] templates, float[] digitOfTemplate, int count) {
        OperatorCodeT fullyConnected = new OperatorCodeT();
        fullyConnected.setBuiltinCode(BuiltinOperator.FULLY_CONNECTED);
        // Both the newer opcode field and the older byte-sized one are filled, so a runtime
        // reading either field finds the operator.
        fullyConnected.setDeprecatedBuiltinCode((byte) BuiltinOperator.FULLY_CONNECTED);
        fullyConnected.setVersion(1);
        OperatorCodeT softmax = new OperatorCodeT();
        softmax.setBuiltinCode(BuiltinOperator.SOFTMAX);
        softmax.setDeprecatedBuiltinCode((byte) BuiltinOperator.SOFTMAX);
        softmax.setVersion(1);

        // Positions in this array are the tensor indices used by the graph inputs, outputs and
        // operators below. The last argument picks the buffer, with 0, the empty one, for tensors
        // computed at run time.
        TensorT[] tensors = {
            tensor("input", new int[] {1, SIZE, SIZE, 1}, 0),
            tensor("glyphs", new int[] {count, SIZE * SIZE}, 1),
            tensor("likeness", new int[] {1, count}, 0),
            tensor("weights", new int[] {1, count}, 0),
            tensor("digit_of_glyph", new int[] {10, count}, 2),
            tensor("scores", new int[] {1, 10}, 0),
        };
        // One options object serves both fully connected operators; its defaults add no
        // activation.
        BuiltinOptionsUnion fcOptions = new BuiltinOptionsUnion();
        fcOptions.setType(BuiltinOptions.FullyConnectedOptions);
        fcOptions.setValue(new FullyConnectedOptionsT());
        BuiltinOptionsUnion softmaxOptions = new BuiltinOptionsUnion();
        softmaxOptions.setType(BuiltinOptions.SoftmaxOptions);
        SoftmaxOptionsT beta = new SoftmaxOptionsT();
        beta.setBeta(BETA);
        softmaxOptions.setValue(beta);

        SubGraphT graph = new SubGraphT();
        graph.setTensors(tensors);
        graph.setInputs(new int[] {0});
        graph.setOutputs(new int[] {5});
        // Fully connected weights are shaped [outputs, inputs], and -1 marks the absent bias. The
        // first operator yields one dot product per glyph from the flattened 784 inputs. The
        // second sums, for each digit, the softmax weights of that digit's glyphs, so the ten
        // scores add up to 1.
        graph.setOperators(new OperatorT[] {
            operator(0, new int[] {0, 1, -1}, 2, fcOptions),
            operator(1, new int[] {2}, 3, softmaxOptions),
            operator(0, new int[] {3, 4, -1}, 5, fcOptions)});
        graph.setName("main");

        ModelT model = new ModelT();
        // 3 is the schema version TensorFlow Lite readers expect.
        model.setVersion(3);
        model.setOperatorCodes(new OperatorCodeT[] {fullyConnected, softmax});
        model.setSubgraphs(new SubGraphT[] {graph});
        model.setDescription("Digits drawn in DejaVu fonts; a drawing scores as the glyphs that it is nearest");
        // The order is fixed by the tensors' buffer indices: 0 empty, 1 templates, 2
        // digit_of_glyph.
        model.setBuffers(new BufferT[] {new BufferT(), buffer(templates), buffer(digitOfTemplate)});
        FlatBufferBuilder builder = new FlatBufferBuilder();
        // Packs the object tree and finishes it with the schema's file identifier; sizedByteArray
        // copies out just the bytes in use.
        Model.finishModelBuffer(builder, Model.pack(builder, model));
        return builder.sizedByteArray();
    }

    static TensorT tensor(String name, int[] shape, int buffer) {
        TensorT tensor = new TensorT();
        tensor.setName(name);
        tensor.setShape(shape);
        tensor.setType(TensorType.FLOAT32);
        tensor.setBuffer(buffer);
        return tensor;
    }

    /**
     * opcode indexes the operator-code array set in model, where 0 is fully connected and 1 is
     * softmax; each operator has exactly one output.
     */
    static OperatorT operator(int opcode, int[] inputs, int output, BuiltinOptionsUnion options) {
        OperatorT op = new OperatorT();
        op.setOpcodeIndex(opcode);
        op.setInputs(inputs);
        op.setOutputs(new int[] {output});
        op.setBuiltinOptions(options);
        return op;
    }

    static BufferT buffer(float[] values) {
        // Little-endian, the byte order in which TensorFlow Lite reads buffer data.
        ByteBuffer bytes = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) bytes.putFloat(v);
        int[] data = new int[bytes.capacity()];
        // The object API holds buffer bytes as ints, so each signed byte is masked to 0 to 255.
        for (int i = 0; i < data.length; i++) data[i] = bytes.get(i) & 0xff;
        BufferT buffer = new BufferT();
        buffer.setData(data);
        return buffer;
    }
}
