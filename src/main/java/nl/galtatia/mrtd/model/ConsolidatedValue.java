package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * One candidate value of an identity field, with how sure its source is (0 to 1) and where it
 * came from.
 *
 * @param <T> the type of the value
 */
public class ConsolidatedValue<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum SourceType {
        MRZ,
        NFC,
        VIZ,
        SERVER,
        OTHER
    }

    public static class Source implements Serializable {

        private static final long serialVersionUID = 1L;

        private final SourceType type;
        private final String name;

        public Source(SourceType type, String name) {
            this.type = type;
            this.name = name;
        }

        public SourceType getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    private final T value;
    private final float confidence;
    private final Source source;

    public ConsolidatedValue(T value, float confidence, Source source) {
        this.value = value;
        this.confidence = confidence;
        this.source = source;
    }

    public T getValue() {
        return value;
    }

    public float getConfidence() {
        return confidence;
    }

    public Source getSource() {
        return source;
    }
}
