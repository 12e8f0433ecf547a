/*
 * Each Axis turns a fling velocity into a spline stage. When that stage is cut at a bound, or
 * starts beyond one, the axis moves on to a ballistic overshoot and then a cubic return. Every
 * frame the caller calls update on each axis, and when update returns false it calls
 * continueWhenFinished to enter the next stage. fling clears finished, and only startAfterEdge
 * sets it again. mode and flywheel are plain flags that callers read and write.
 */
package scroll;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Two-axis scroll state of the reflowable viewer (the page layout's scroller). Mode 0 is a timed
 * slide that the view advances through {@link #interpolator}; mode 1 is a fling, where each
 * {@link Axis} advances itself along a spline deceleration curve and springs back from the edges.
 */
public final class ScrollTracker {
    /**
     * The two axes share no state, so a diagonal fling needs fling and update called on both.
     */
    public final Axis horizontal;
    public final Axis vertical;
    public final Interpolator interpolator;
    /**
     * A fling during a running fling adds the old velocity when both axes keep their sign.
     */
    public boolean flywheel = true;
    public int mode;

    public ScrollTracker(Context context, Interpolator interpolator) {
        this.interpolator = interpolator;
        horizontal = new Axis(context);
        vertical = new Axis(context);
    }

    /**
     * One axis of a scroll: positions are absolute, time in animation milliseconds.
     */
    public static final class Axis {
        /**
         * About 2.358; fling distance grows with |velocity| to the power 2.358 / 1.358 ≈ 1.736,
         * and duration to the power 1 / 1.358 ≈ 0.736.
         */
        private static final float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
        private static final float INFLEXION = 0.35f;
        private static final float START_TENSION = 0.5f;
        private static final float END_TENSION = 1.0f;
        /**
         * P1 = 0.175 and P2 = 0.35 are the inner control points of the time curve; the position
         * curve uses START_TENSION and 1 instead.
         */
        private static final float P1 = START_TENSION * INFLEXION;
        private static final float P2 = 1.0f - END_TENSION * (1.0f - INFLEXION);
        private static final int NB_SAMPLES = 100;
        /**
         * Each table has NB_SAMPLES + 1 entries so that interpolation from index 99 can read index
         * 100.
         */
        private static final float[] SPLINE_POSITION = new float[NB_SAMPLES + 1];
        private static final float[] SPLINE_TIME = new float[NB_SAMPLES + 1];
        private static final float GRAVITY = 2000.0f;

        private static final int SPLINE = 0;
        private static final int CUBIC = 1;
        private static final int BALLISTIC = 2;

        static {
            // Fills SPLINE_POSITION (normalised time to normalised distance) and SPLINE_TIME (the
            // inverse). For each alpha = i / 100 it bisects one cubic Bezier for the parameter
            // where it reaches alpha, then evaluates the other curve there. xMin and yMin are not
            // reset per sample: both curves rise monotonically, so each root lies at or above the
            // previous one.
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
            // Pins both curves to end at (1, 1), since the loop stops before i = NB_SAMPLES.
            SPLINE_POSITION[NB_SAMPLES] = SPLINE_TIME[NB_SAMPLES] = 1.0f;
        }

        public int start;
        public int current;
        public int end;
        public int velocity;
        public float currentVelocity;
        public float deceleration;
        public long startTime;
        public int duration;
        /**
         * splineDuration and splineDistance describe the unclipped fling. duration is shorter when
         * the fling was cut at a bound, and that is how continueWhenFinished detects the cut.
         */
        public int splineDuration;
        public int splineDistance;
        public boolean finished = true;
        /**
         * On entry, how far past a bound a bounce may travel; onEdgeReached replaces it with the
         * overshoot actually used, and startSpringback with the return distance.
         */
        public int over;
        public int state = SPLINE;
        private final float physicalCoeff;
        private final float flingFriction = ViewConfiguration.getScrollFriction();

        public Axis(Context context) {
            final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
            // Gravity × 39.37 inches per metre × pixels per inch × 0.84, e.g. about 103,780 at
            // density 2.0.
            physicalCoeff = SensorManager.GRAVITY_EARTH * 39.37f * ppi * 0.84f;
        }

        /**
         * Returns a deceleration opposing the sign of its argument, with zero giving +GRAVITY;
         * callers pass either a velocity or a start-minus-end difference.
         */
        private static float getDeceleration(int velocity) {
            return velocity > 0 ? -GRAVITY : GRAVITY;
        }

        /**
         * Scales duration to the time the spline needs to cover the clipped distance. x is the
         * fraction of the full distance kept, and SPLINE_TIME turns it into a fraction of time.
         * E.g. a 1000 px fling clipped to 500 px gives x = 0.5, index 50, and duration ×
         * SPLINE_TIME[50]. At x ≥ 1, duration is left unchanged.
         */
        private void adjustDuration(int start, int oldFinal, int newFinal) {
            final int oldDistance = oldFinal - start;
            final int newDistance = newFinal - start;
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
         * Sets up the cubic return from start to end; the caller must already have set startTime.
         */
        private void startSpringback(int start, int end, int velocity) {
            finished = false;
            state = CUBIC;
            this.start = start;
            this.current = start;
            this.end = end;
            final int delta = start - end;
            deceleration = getDeceleration(delta);
            this.velocity = -delta;
            over = Math.abs(delta);
            // The duration is √(2|delta| / 2000) s, and the root's argument is never negative
            // because deceleration opposes delta. E.g. delta = 80 gives √0.08 ≈ 0.283 s, or 282
            // ms; delta = 0 gives 0, so the stage ends at once.
            duration = (int) (1000.0 * Math.sqrt(-2.0 * delta / deceleration));
        }

        /**
         * Starts a fling from start with the given velocity (px/s) between min and max; a start
         * outside the bounds springs back instead.
         */
        public void fling(int start, int velocity, int min, int max, int over) {
            // Each call restarts the clock and the stage, replacing anything in progress on this
            // axis.
            this.over = over;
            finished = false;
            this.currentVelocity = this.velocity = velocity;
            this.duration = this.splineDuration = 0;
            this.startTime = AnimationUtils.currentAnimationTimeMillis();
            this.current = this.start = start;

            // startAfterEdge may call fling again with the bounds widened to include start.
            if (start > max || start < min) {
                startAfterEdge(start, min, max, velocity);
                return;
            }

            state = SPLINE;
            double totalDistance = 0.0;
            // Zero velocity leaves the distance and both durations at 0, so end = start and the
            // first update reports the stage over.
            if (velocity != 0) {
                duration = splineDuration = getSplineFlingDuration(velocity);
                totalDistance = getSplineFlingDistance(velocity);
            }
            splineDistance = (int) (totalDistance * Math.signum(velocity));
            end = start + splineDistance;

            // Clipping keeps splineDuration at full length, so update follows the same curve and
            // only stops earlier, at the bound, with velocity left over for the bounce.
            if (end < min) {
                adjustDuration(this.start, end, min);
                end = min;
            }
            if (end > max) {
                adjustDuration(this.start, end, max);
                end = max;
            }
        }

        /**
         * A velocity of 0 would give ln 0, so callers pass only a nonzero one.
         */
        private double getSplineDeceleration(int velocity) {
            return Math.log(INFLEXION * Math.abs(velocity) / (flingFriction * physicalCoeff));
        }

        /**
         * When 0.35·|v| equals flingFriction × physicalCoeff, l = 0 and the fling covers that many
         * pixels in 1000 ms. Doubling |v| multiplies the distance by about 3.33 and the duration
         * by about 1.67.
         */
        private double getSplineFlingDistance(int velocity) {
            final double l = getSplineDeceleration(velocity);
            final double decelMinusOne = DECELERATION_RATE - 1.0;
            return flingFriction * physicalCoeff * Math.exp(DECELERATION_RATE / decelMinusOne * l);
        }

        private int getSplineFlingDuration(int velocity) {
            final double l = getSplineDeceleration(velocity);
            final double decelMinusOne = DECELERATION_RATE - 1.0;
            return (int) (1000.0 * Math.exp(l / decelMinusOne));
        }

        /**
         * Treats the motion as one ballistic arc launched from the edge. It moves startTime back
         * by the part already flown and restarts start and velocity at the edge. E.g. velocity 0
         * and start 50 px past max: T = √(100 / 2000) ≈ 0.224 s, startTime moves back 223 ms, and
         * velocity becomes 447 px/s outward.
         */
        private void fitOnBounceCurve(int start, int end, int velocity) {
            final float durationToApex = -velocity / deceleration;
            final float velocitySquared = (float) velocity * velocity;
            final float distanceToApex = velocitySquared / 2.0f / Math.abs(deceleration);
            final float distanceToEdge = Math.abs(end - start);
            final float totalDuration = (float) Math.sqrt(
                    2.0 * (distanceToApex + distanceToEdge) / Math.abs(deceleration));
            startTime -= (int) (1000.0f * (totalDuration - durationToApex));
            this.current = this.start = end;
            this.velocity = (int) (-deceleration * totalDuration);
        }

        /**
         * With zero velocity, the side of the edge that start lies on decides the deceleration's
         * direction.
         */
        private void startBounceAfterEdge(int start, int end, int velocity) {
            deceleration = getDeceleration(velocity == 0 ? start - end : velocity);
            fitOnBounceCurve(start, end, velocity);
            onEdgeReached();
        }

        /**
         * A start strictly inside the bounds ends the fling with finished set.
         */
        private void startAfterEdge(int start, int min, int max, int velocity) {
            if (start > min && start < max) {
                finished = true;
                return;
            }
            final boolean positive = start > max;
            final int edge = positive ? max : min;
            final int overDistance = start - edge;
            // Moving away from the bounds, or standing still, bounces outward first; moving back
            // toward them either flings on or springs back.
            boolean keepIncreasing = overDistance * velocity >= 0;
            if (keepIncreasing) {
                startBounceAfterEdge(start, edge, velocity);
            } else {
                final double totalDistance = getSplineFlingDistance(velocity);
                if (totalDistance > Math.abs(overDistance)) {
                    // The new bounds put start at the outer end, e.g. [min, start] when past max,
                    // so the fling takes the in-bounds path and is clipped only at the far bound.
                    fling(start, velocity, positive ? min : start, positive ? start : max, over);
                } else {
                    // The spline would stop at or before the edge, so a cubic return to the edge
                    // is used instead.
                    startSpringback(start, edge, velocity);
                }
            }
        }

        /**
         * Computes the natural overshoot v² / (2|a|); if it exceeds over, deceleration is raised
         * so the arc stops exactly at over. E.g. v = 2000 px/s with |a| = 2000 would go 1000 px,
         * but with over = 100 the deceleration becomes 20000 px/s² and the stage lasts 100 ms.
         */
        private void onEdgeReached() {
            final float velocitySquared = (float) velocity * velocity;
            float distance = velocitySquared / (2.0f * Math.abs(deceleration));
            final float sign = Math.signum(velocity);
            if (distance > over) {
                deceleration = -sign * velocitySquared / (2.0f * over);
                distance = over;
            }
            over = (int) distance;
            state = BALLISTIC;
            end = start + (int) (velocity > 0 ? distance : -distance);
            duration = -(int) (1000.0f * velocity / deceleration);
        }

        /**
         * Called when the current stage has ended: moves on to the next stage of the fling.
         *
         * @return whether the animation goes on
         */
        public boolean continueWhenFinished() {
            switch (state) {
                case SPLINE:
                    if (duration < splineDuration) {
                        // The fling hit an edge: bounce from there.
                        current = start = end;
                        // The spline's last velocity becomes the launch velocity of the overshoot.
                        // startTime moves on by the clipped duration, so the new stage begins
                        // where the old one stopped.
                        velocity = (int) currentVelocity;
                        deceleration = getDeceleration(velocity);
                        startTime += duration;
                        onEdgeReached();
                    } else {
                        return false;
                    }
                    break;
                case BALLISTIC:
                    startTime += duration;
                    // At the apex, end and start swap roles, so the return runs from the apex back
                    // to the edge.
                    startSpringback(end, start, 0);
                    break;
                case CUBIC:
                    return false;
            }
            update();
            return true;
        }

        /**
         * Advances current to the present time.
         *
         * @return false when the current stage has ended
         */
        public boolean update() {
            final long time = AnimationUtils.currentAnimationTimeMillis();
            final long currentTime = time - startTime;
            // At zero elapsed time current is left unchanged; the result only tells whether the
            // stage has any length.
            if (currentTime == 0) {
                return duration > 0;
            }
            // Past the stage's end, current keeps its last value, and the caller is expected to
            // call continueWhenFinished.
            if (currentTime > duration) {
                return false;
            }
            double distance = 0.0;
            switch (state) {
                case SPLINE: {
                    // E.g. with splineDuration 1000 and 255 ms elapsed: t = 0.255 and index 25,
                    // halfway between SPLINE_POSITION[25] and [26]. From t = 1 on, distance is the
                    // full splineDistance and the velocity is 0.
                    final float t = (float) currentTime / splineDuration;
                    final int index = (int) (NB_SAMPLES * t);
                    float distanceCoef = 1.f;
                    float velocityCoef = 0.f;
                    if (index < NB_SAMPLES) {
                        final float tInf = (float) index / NB_SAMPLES;
                        final float tSup = (float) (index + 1) / NB_SAMPLES;
                        final float dInf = SPLINE_POSITION[index];
                        final float dSup = SPLINE_POSITION[index + 1];
                        velocityCoef = (dSup - dInf) / (tSup - tInf);
                        distanceCoef = dInf + (t - tInf) * velocityCoef;
                    }
                    distance = distanceCoef * splineDistance;
                    currentVelocity = velocityCoef * splineDistance / splineDuration * 1000.0f;
                    break;
                }
                case BALLISTIC: {
                    final float t = currentTime / 1000.0f;
                    currentVelocity = velocity + deceleration * t;
                    distance = velocity * t + deceleration * t * t / 2.0f;
                    break;
                }
                case CUBIC: {
                    final float t = (float) currentTime / duration;
                    final float t2 = t * t;
                    final float sign = Math.signum(velocity);
                    // 3t² − 2t³ rises from 0 to 1 with zero slope at both ends, and at t = 0.5
                    // half of over has been covered.
                    distance = sign * over * (3.0f * t2 - 2.0f * t * t2);
                    currentVelocity = sign * over * 6.0f * (-t + t2);
                    break;
                }
            }
            current = start + (int) Math.round(distance);
            return true;
        }
    }
}
