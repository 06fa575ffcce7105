/**
 * Timing curves for screen motion.
 */
public final class Hud {

    Hud(MainCanvas mainCanvas) {
    }

    /**
     * Eases out from from to to: step t of steps, with the remaining share raised to power. Step 0
     * gives from and step steps gives to.
     */
    static int interpolate(int from, int to, int t, int steps, int power) {
        long left = 1L;
        long whole = 1L;
        for (int i = 0; i < power; i++) {
            left *= steps - t;
            whole *= steps;
        }
        return to + (int) ((from - to) * left / whole);
    }
}
