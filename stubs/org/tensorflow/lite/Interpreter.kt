/*
 * Stand-in for org.tensorflow.lite.Interpreter of org.tensorflow:tensorflow-lite, whose native
 * library loads only on Android devices, not on the JVM that runs this app under Robolectric. On a
 * device, org.tensorflow:tensorflow-lite takes its place. It has only the members that
 * DigitClassifier calls. It reads the .tflite file with the TFLite schema classes of
 * org.tensorflow:tensorflow-lite-metadata and runs its float32 FULLY_CONNECTED and SOFTMAX
 * operators; it refuses a model with any other operator.
 */
package org.tensorflow.lite

import org.tensorflow.lite.schema.ActivationFunctionType
import org.tensorflow.lite.schema.BuiltinOperator
import org.tensorflow.lite.schema.FullyConnectedOptions
import org.tensorflow.lite.schema.Model
import org.tensorflow.lite.schema.SoftmaxOptions
import org.tensorflow.lite.schema.SubGraph
import org.tensorflow.lite.schema.TensorType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp

/**
 * Unlike the library's Interpreter, which needs a direct or memory-mapped ByteBuffer for the
 * model, this stub takes any ByteBuffer and reads a duplicate of it.
 */
class Interpreter(modelBuffer: ByteBuffer) : AutoCloseable {
    private var model: Model?
    private val graph: SubGraph

    init {
        val buffer = modelBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        require(Model.ModelBufferHasIdentifier(buffer)) { "Not a TensorFlow Lite model" }
        val model = Model.getRootAsModel(buffer)
        graph = model.subgraphs(0)
        for (i in 0 until graph.tensorsLength()) {
            require(graph.tensors(i).type() == TensorType.FLOAT32) { "Only float32 tensors are supported" }
        }
        this.model = model
        for (i in 0 until graph.operatorsLength()) {
            builtinCode(i)
        }
    }

    /** Reads float32 values from [input], a ByteBuffer, and writes the scores to [output], an Array<FloatArray>. */
    fun run(input: Any, output: Any) {
        val values = HashMap<Int, FloatArray>()
        // Here input must be a ByteBuffer and output an Array<FloatArray>. Other types the library
        // accepts, such as plain Java arrays, fail in this stub with a ClassCastException.
        val inputBuffer = (input as ByteBuffer).duplicate().order(ByteOrder.nativeOrder())
        values[graph.inputs(0)] = FloatArray(inputBuffer.remaining() / 4) { inputBuffer.getFloat() }
        for (i in 0 until graph.operatorsLength()) {
            val op = graph.operators(i)
            val x = tensorValues(op.inputs(0), values)
            values[op.outputs(0)] = when (builtinCode(i)) {
                BuiltinOperator.FULLY_CONNECTED -> {
                    val weights = tensorValues(op.inputs(1), values)
                    val bias = if (op.inputsLength() > 2 && op.inputs(2) >= 0) tensorValues(op.inputs(2), values) else null
                    val inputSize = graph.tensors(op.inputs(1)).shape(1)
                    val units = weights.size / inputSize
                    val options = op.builtinOptions(FullyConnectedOptions()) as FullyConnectedOptions?
                    val activation = options?.fusedActivationFunction() ?: ActivationFunctionType.NONE
                    FloatArray(x.size / inputSize * units) { j ->
                        val batch = j / units
                        val unit = j % units
                        var sum = bias?.get(unit) ?: 0f
                        for (k in 0 until inputSize) {
                            sum += x[batch * inputSize + k] * weights[unit * inputSize + k]
                        }
                        when (activation) {
                            ActivationFunctionType.NONE -> sum
                            ActivationFunctionType.RELU -> maxOf(sum, 0f)
                            else -> throw IllegalArgumentException("Unsupported activation $activation")
                        }
                    }
                }
                BuiltinOperator.SOFTMAX -> {
                    val shape = graph.tensors(op.inputs(0))
                    val depth = shape.shape(shape.shapeLength() - 1)
                    val beta = (op.builtinOptions(SoftmaxOptions()) as SoftmaxOptions?)?.beta() ?: 1f
                    val result = FloatArray(x.size)
                    for (row in 0 until x.size / depth) {
                        val max = (0 until depth).maxOf { x[row * depth + it] }
                        var total = 0f
                        for (k in 0 until depth) {
                            result[row * depth + k] = exp(beta * (x[row * depth + k] - max))
                            total += result[row * depth + k]
                        }
                        for (k in 0 until depth) result[row * depth + k] /= total
                    }
                    result
                }
                else -> throw IllegalStateException()
            }
        }
        val result = values.getValue(graph.outputs(0))
        @Suppress("UNCHECKED_CAST")
        val rows = output as Array<FloatArray>
        // This stub does no shape check, so extra values are dropped and too few make copyInto
        // throw. The library throws IllegalArgumentException when the output shape does not match
        // the tensor.
        rows.forEachIndexed { r, row -> result.copyInto(row, 0, r * row.size, (r + 1) * row.size) }
    }

    override fun close() {
        model = null
    }

    private fun builtinCode(operatorIndex: Int): Int {
        val model = checkNotNull(model) { "The interpreter is closed" }
        val opCode = model.operatorCodes(graph.operators(operatorIndex).opcodeIndex().toInt())
        val code = maxOf(opCode.builtinCode(), opCode.deprecatedBuiltinCode().toInt())
        require(code == BuiltinOperator.FULLY_CONNECTED || code == BuiltinOperator.SOFTMAX) {
            "Unsupported operator ${BuiltinOperator.name(code)}"
        }
        return code
    }

    private fun tensorValues(index: Int, values: Map<Int, FloatArray>): FloatArray {
        values[index]?.let { return it }
        val model = checkNotNull(model) { "The interpreter is closed" }
        val data = model.buffers(graph.tensors(index).buffer().toInt()).dataAsByteBuffer()
            ?: throw IllegalArgumentException("Tensor $index has no value")
        val floats = data.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        return FloatArray(floats.remaining()).also { floats.get(it) }
    }
}
