// Stand-in for NeoForge's ModConfigSpec.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.Config;

public class ModConfigSpec {
    public final List<DoubleValue> values = new ArrayList<>();
    public final Map<List<String>, String> comments = new HashMap<>();
    public Config config;

    public static final class Builder extends ModConfigSpec {
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            comments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            DoubleValue value = new DoubleValue(this, List.copyOf(push(name).path), defaultValue, min, max);
            values.add(value);
            pop();
            return value;
        }

        public Builder pop() {
            path.removeLast();
            return this;
        }

        public ModConfigSpec build() {
            // Returns the builder itself; NeoForge builds a separate spec.
            return this;
        }
    }

    public record DoubleValue(ModConfigSpec spec, List<String> path, double defaultValue, double min, double max) {
        /**
         * Unlike NeoForge's, reads the loaded config on every call, without caching.
         */
        public double get() {
            return spec.config.<Number>get(path).doubleValue();
        }
    }
}
