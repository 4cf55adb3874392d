/*
 * Checks animation timing and frame bounds against the built sprite sets. Animation is created
 * through the running midlet's class loader and called by reflection, so it reads the sprite
 * tables that game instance loaded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnimationTest {

    @Test
    public void framesTimeLoopAndRestart() throws Exception {
        Object a = animation(1);
        call(a, "setAnimation", 0, 0, true, true);
        // Set 1 holds each frame 300 ms: 299 ms stays on frame 0 (y 0), one more reaches frame 1
        // (y 2), and 300 more loop back.
        call(a, "update", 299, false);
        assertEquals(0, call(a, "getFrameY"));
        call(a, "update", 1, false);
        assertEquals(2, call(a, "getFrameY"));
        call(a, "update", 300, false);
        assertEquals(0, call(a, "getFrameY"));
        // Starting at frame 1 skips frame 0's 300 ms; the next call, with restart false, leaves it
        // running there.
        call(a, "setAnimation", 0, 1, true, true);
        assertEquals(2, call(a, "getFrameY"));
        call(a, "setAnimation", 0, 0, true, false);
        assertEquals(2, call(a, "getFrameY"));

        Object arrows = animation(36);
        call(arrows, "setAnimation", 0, 0, false, true);
        // Without looping, the arrows stop on their last frame (y -8); with restartDone, the
        // finished animation starts again at frame 0.
        call(arrows, "update", 1000, false);
        assertEquals(-8, call(arrows, "getFrameY"));
        call(arrows, "update", 1000, true);
        assertEquals(-6, call(arrows, "getFrameY"));
    }

    @Test
    public void frameBoundsFollowModulesAndTransforms() throws Exception {
        Object indicator = animation(1);
        call(indicator, "setAnimation", 0, 0, true, true);
        // a 10x6 image turned by 90 degrees
        assertEquals(6, call(indicator, "getFrameWidth"));
        assertEquals(10, call(indicator, "getFrameHeight"));
        Object portrait = animation(2);
        call(portrait, "setAnimation", 0, 0, false, true);
        assertEquals(32, call(portrait, "getFrameWidth"));
        assertEquals(40, call(portrait, "getFrameHeight"));
        assertEquals(-40, call(portrait, "getFrameY"));
    }

    private static Object animation(int set) throws Exception {
        if (Phone.midlet == null) {
            Phone.startToMenu(0);
        }
        return Phone.midlet.getClass().getClassLoader().loadClass("Animation").getConstructor(int.class).newInstance(set);
    }

    /**
     * Takes the first public method with that name and argument count; invoke unboxes the
     * arguments.
     */
    private static Object call(Object o, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
