package scroll;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Scroll state of the Mars page layout, one Axis per direction. MarsView drives it frame by frame
 * in computeScroll: mode 0 is a timed slide through the interpolator (both axes share the start
 * time and duration), mode 1 a fling where each axis advances itself along the platform's spline
 * deceleration curve. Positions are page offsets in pixels.
 */
public final class ScrollTracker {
    public final Axis horizontal;
    public final Axis vertical;
    public final Interpolator interpolator;
    /** 0 timed slide, 1 fling. */
    public int mode;
    /** A fling during a running fling in the same direction adds the old velocity. */
    public boolean flywheel = true;

    public ScrollTracker(Context context, Interpolator interpolator) {
        this.interpolator = interpolator;
        horizontal = new Axis(context);
        vertical = new Axis(context);
    }

    /**
     * One direction of the scroll. A new axis is finished and at 0.
     */
    public static final class Axis {
        private static final float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
        private static final float INFLEXION = 0.35f;
        private static final float START_TENSION = 0.5f;
        private static final float END_TENSION = 1.0f;
        private static final float P1 = START_TENSION * INFLEXION;
        private static final float P2 = 1.0f - END_TENSION * (1.0f - INFLEXION);
        private static final int NB_SAMPLES = 100;
        private static final float[] SPLINE_POSITION = new float[NB_SAMPLES + 1];
        private static final float[] SPLINE_TIME = new float[NB_SAMPLES + 1];

        static {
            float xMin = 0.0f;
            float yMin = 0.0f;
            for (int i = 0; i < NB_SAMPLES; i++) {
                final float alpha = (float) i / NB_SAMPLES;
                float xMax = 1.0f;
                float x, tx, coef;
                while (true) {
                    x = xMin + (xMax - xMin) / 2.0f;
                    coef = 3.0f * x * (1.0f - x);
                    tx = coef * ((1.0f - x) * P1 + x * P2) + x * x * x;
                    if (Math.abs(tx - alpha) < 1E-5) break;
                    if (tx > alpha) xMax = x;
                    else xMin = x;
                }
                SPLINE_POSITION[i] = coef * ((1.0f - x) * START_TENSION + x) + x * x * x;
                float yMax = 1.0f;
                float y, dy;
                while (true) {
                    y = yMin + (yMax - yMin) / 2.0f;
                    coef = 3.0f * y * (1.0f - y);
                    dy = coef * ((1.0f - y) * START_TENSION + y) + y * y * y;
                    if (Math.abs(dy - alpha) < 1E-5) break;
                    if (dy > alpha) yMax = y;
                    else yMin = y;
                }
                SPLINE_TIME[i] = coef * ((1.0f - y) * P1 + y * P2) + y * y * y;
            }
            SPLINE_POSITION[NB_SAMPLES] = SPLINE_TIME[NB_SAMPLES] = 1.0f;
        }

        public int start;
        public int current;
        public int end;
        public boolean finished = true;
        public long startTime;
        public int duration;
        public float deceleration;
        public int velocity;
        public float currentVelocity;

        private int splineDuration;
        private int splineDistance;
        private final float physicalCoeff;
        private final float flingFriction = ViewConfiguration.getScrollFriction();

        Axis(Context context) {
            float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
            physicalCoeff = SensorManager.GRAVITY_EARTH * 39.37f * ppi * 0.84f;
        }

        /**
         * Starts a fling from start at velocity (px/s), ending inside [min, max]. A fling that
         * would pass a bound is shortened to stop there.
         */
        public void fling(int start, int velocity, int min, int max, int over) {
            finished = false;
            this.start = start;
            current = start;
            end = start;
            this.velocity = velocity;
            currentVelocity = velocity;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            duration = 0;
            splineDuration = 0;
            splineDistance = 0;
            if (velocity != 0) {
                double l = Math.log(INFLEXION * Math.abs(velocity) / (flingFriction * physicalCoeff));
                splineDuration = (int) (1000.0 * Math.exp(l / (DECELERATION_RATE - 1.0)));
                duration = splineDuration;
                double totalDistance = flingFriction * physicalCoeff * Math.exp(DECELERATION_RATE / (DECELERATION_RATE - 1.0) * l);
                splineDistance = (int) (totalDistance * Math.signum(velocity));
                end = start + splineDistance;
            }
            if (end < min) {
                adjustDuration(this.start, end, min);
                end = min;
            }
            if (end > max) {
                adjustDuration(this.start, end, max);
                end = max;
            }
        }

        private void adjustDuration(int start, int oldFinal, int newFinal) {
            final int oldDistance = oldFinal - start;
            final int newDistance = newFinal - start;
            if (oldDistance == 0) {
                duration = 0;
                return;
            }
            final float x = Math.abs((float) newDistance / oldDistance);
            final int index = (int) (NB_SAMPLES * x);
            if (index < NB_SAMPLES) {
                final float xInf = (float) index / NB_SAMPLES;
                final float xSup = (float) (index + 1) / NB_SAMPLES;
                final float tInf = SPLINE_TIME[index];
                final float tSup = SPLINE_TIME[index + 1];
                final float timeCoef = tInf + (x - xInf) / (xSup - xInf) * (tSup - tInf);
                duration = (int) (duration * timeCoef);
            }
        }

        /**
         * Moves current along the fling for the present frame time. False once the fling's time is
         * used up (current is then left for the caller to snap to end).
         */
        public boolean update() {
            final long time = AnimationUtils.currentAnimationTimeMillis() - startTime;
            if (time == 0) {
                return duration > 0;
            }
            if (time > duration) {
                return false;
            }
            final float t = (float) time / splineDuration;
            final int index = (int) (NB_SAMPLES * t);
            float distanceCoef = 1.0f;
            float velocityCoef = 0.0f;
            if (index < NB_SAMPLES) {
                final float tInf = (float) index / NB_SAMPLES;
                final float tSup = (float) (index + 1) / NB_SAMPLES;
                final float dInf = SPLINE_POSITION[index];
                final float dSup = SPLINE_POSITION[index + 1];
                velocityCoef = (dSup - dInf) / (tSup - tInf);
                distanceCoef = dInf + (t - tInf) * velocityCoef;
            }
            currentVelocity = velocityCoef * splineDistance / splineDuration * 1000.0f;
            current = start + Math.round(distanceCoef * splineDistance);
            return true;
        }

        /**
         * Whether the axis goes on after its time ran out. A fling here has no overscroll phase,
         * so it always ends.
         */
        public boolean continueWhenFinished() {
            return false;
        }
    }
}
