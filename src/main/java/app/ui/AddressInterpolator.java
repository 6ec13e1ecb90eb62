/*
 * Maps animation progress to a value that rises from 0 at the start to 0.5 at the midpoint and
 * falls back to 0 at the end.
 */
package app.ui;

import android.view.animation.Interpolator;

import net.renvodor.masses.AddressChoiceActivity;

public class AddressInterpolator implements Interpolator {
    public final AddressChoiceActivity activity;

    public AddressInterpolator(AddressChoiceActivity _activity) {
        activity = _activity;
    }

    @Override
    public float getInterpolation(float input) {
        double result;
        // The first half is a parabola: input 0.25 gives 0.5 - 2 * 0.0625 = 0.375, reaching 0.5 at
        // input 0.5.
        if (input <= 0.5)
            result = 0.5 - 2 * (0.5 - input) * (0.5 - input);
        else
            result = 0.5 - Math.sqrt((input - 0.5F) * (1.5F - input));
        // The second half drops along an arc: input 0.75 gives 0.5 - sqrt(0.25 * 0.75) ≈ 0.067,
        // and input 1 gives 0.
        return (float) result;
    }
}
