/*
 * Stand-in for ML Kit digital-ink recognition (com.google.mlkit:digital-ink-recognition), which is
 * not served. It has no recognition model on this machine: it builds the ink and context it is
 * given and answers no candidates, so FallbackHandwritingRecognitionBackend hands over to Hanzi
 * Lookup.
 */
package com.google.mlkit.vision.digitalink.recognition;

import java.util.ArrayList;
import java.util.List;

/** Strokes of timed points, in drawing order. */
public class Ink {
    private final List<Stroke> strokes;

    private Ink(List<Stroke> strokes) {
        this.strokes = strokes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<Stroke> strokes = new ArrayList<>();

        private Builder() {
        }

        public Builder addStroke(Stroke stroke) {
            strokes.add(stroke);
            return this;
        }

        public Ink build() {
            return new Ink(new ArrayList<>(strokes));
        }
    }

    public static class Stroke {
        private final List<Point> points;

        private Stroke(List<Point> points) {
            this.points = points;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private final List<Point> points = new ArrayList<>();

            private Builder() {
            }

            public Builder addPoint(Point point) {
                points.add(point);
                return this;
            }

            public Stroke build() {
                return new Stroke(new ArrayList<>(points));
            }
        }
    }

    public static class Point {
        private final float x;
        private final float y;
        private final long timestamp;

        private Point(float x, float y, long timestamp) {
            this.x = x;
            this.y = y;
            this.timestamp = timestamp;
        }

        public static Point create(float x, float y, long timestamp) {
            return new Point(x, y, timestamp);
        }
    }
}
