package world.reh.challenge;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

final class Engine {
    /**
     * A Random seeded from the whole text, so the same seed always gives the same sequence.
     */
    static final class Seeded extends Random {
        Seeded(String seed) { super(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits()); }
    }
    // Returns a shuffled copy; the input list is left as it was.
    static <T> List<T> shuffle(List<T> list, Random random) { List<T> out = new ArrayList<>(list); Collections.shuffle(out, random); return out; }
}
