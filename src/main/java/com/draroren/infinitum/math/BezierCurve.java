/*
 * Computes the four cubic Bernstein basis weights, either directly for any factor through the
 * static methods or as tables the constructor fills at 1001 evenly spaced factors from 0 to 1.
 * Each table entry equals the static method of the same basis at factor i/1000, and cubicBezier
 * blends the four static weights into one scalar.
 */
package com.draroren.infinitum.math;

public class BezierCurve {

    /**
     * Index i holds the weight at factor i/1000, so both ends, factor 0 at index 0 and factor 1 at
     * index 1000, are included.
     */
    float[] startWeights = new float[1001];
    float[] control1Weights = new float[1001];
    float[] control2Weights = new float[1001];
    float[] endWeights = new float[1001];

    public BezierCurve() {
        precomputeStartWeights();
        precomputeControl1Weights();
        precomputeControl2Weights();
        precomputeEndWeights();
    }

    public static float cubicStartWeight(float factor) {
        return (1.0f - factor) * (1.0f - factor) * (1.0f - factor);
    }

    /**
     * The weighted Bernstein sum. With all four weights at 1 it returns 1.
     */
    public static float cubicBezier(float factor, float weightStart, float weightControl1, float weightControl2, float weightEnd) {
        // At factor 0.5 the basis weights are 0.125, 0.375, 0.375 and 0.125; at factor 0 the
        // result is exactly weightStart and at factor 1 exactly weightEnd.
        return (weightStart * cubicStartWeight(factor)) +
                (weightControl1 * cubicControl1Weight(factor)) +
                (weightControl2 * cubicControl2Weight(factor)) +
                (weightEnd * cubicEndWeight(factor));
    }

    private void precomputeStartWeights() {

        for (int i = 0; i < 1001; i++) {
            // The factor counts down from 1, so its cube equals cubicStartWeight(i/1000); at i =
            // 250 it is 0.75^3 = 0.421875.
            float factor = 1.0f - (i / 1000.0f);
            startWeights[i] = factor * factor * factor;
        }


    }

    public static float cubicControl1Weight(float factor) {
        // Peaks at factor 1/3, where 3 × (2/3)² × (1/3) = 4/9.
        return (1.0f - factor) * (1.0f - factor) * factor * 3.0f;
    }

    private void precomputeControl1Weights() {

        for (int i = 0; i < 1001; i++) {
            float factor = i / 1000.0f;
            control1Weights[i] = ((1.0f - factor) * (1.0f - factor) * factor) * 3.0f;
        }


    }

    public static float cubicControl2Weight(float factor) {
        // Mirror of cubicControl1Weight: the value at factor f equals cubicControl1Weight(1 - f).
        return (1.0f - factor) * (factor * factor) * 3.0f;
    }

    private void precomputeControl2Weights() {

        for (int i = 0; i < 1001; i++) {
            float factor = i / 1000.0f;
            control2Weights[i] = (1.0f - factor) * (factor * factor) * 3.0f;
        }

    }

    public static float cubicEndWeight(float factor) {
        return factor * (factor * factor);
    }

    private void precomputeEndWeights() {
        for (int i = 0; i < 1001; i++) {
            float factor = i / 1000.0f;
            endWeights[i] = factor * factor * factor;
        }
    }

}
