package a2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StateMap {

    private final Map<String, Enum<?>> states;

    StateMap(Enum<?>[] values) {
        Map<String, Enum<?>> byName = new LinkedHashMap<>();
        for (Enum<?> value : values) {
            byName.put(value.name(), value);
        }
        states = Collections.unmodifiableMap(byName);
    }
}
