/*
 * Maps an integer progress in 0..maxProgress to a float and back in two linear pieces. The lower
 * half of the progress range covers minValue..middleValue and the upper half covers
 * middleValue..maxValue, so the middle value can sit off centre. The two methods invert each other
 * apart from int truncation.
 */
package com.mobile.bizo.common;

public class LinearProgressFloatConverter implements IProgressValueConverter<Float> {
    private float minValue;
    private float maxValue;
    private float middleValue;

    public LinearProgressFloatConverter(float minValue, float maxValue) {
        // With the middle at the midpoint, the two pieces form one straight line.
        this(minValue, (minValue + maxValue) / 2, maxValue);
    }

    public LinearProgressFloatConverter(float minValue, float middleValue, float maxValue) {
        this.minValue = minValue;
        this.middleValue = middleValue;
        this.maxValue = maxValue;
    }

    @Override
    public Float progressToValue(int progress, int maxProgress) {
        float progressF = progress;
        float limit = maxProgress / 2.0f;

        if(progressF <= limit) {
            // Example with min 0, middle 10, max 100 and maxProgress 100: progress 25 gives 0 +
            // 10*25/50 = 5, and progress 75 gives 100 - 90*25/50 = 55.
            return minValue + Math.max(0, (middleValue - minValue) * progressF / limit);
        } else {
            return maxValue - Math.max(0, (maxValue - middleValue) * (maxProgress - progress) / limit);
        }
    }

    @Override
    public int valueToProgress(Float value, int maxProgress) {
        float limit = maxProgress / 2.0f;

        if(value <= middleValue) {
            // Values below minValue clamp to progress 0, and the cast truncates; with the example
            // above, value 5 gives 50*5/10 = 25.
            return (int) Math.max(0, limit * (value - minValue) / (middleValue - minValue));
        } else {
            return maxProgress - (int) Math.max(0, limit * (maxValue - value) / (maxValue - middleValue));
        }
    }
}
