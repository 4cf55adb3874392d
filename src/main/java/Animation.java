import javax.microedition.lcdui.Graphics;

// A sprite of one sprite set (the tables GameCanvasMada.loadSpriteSet reads): its animations are lists of
// frames with durations, its frames lists of modules (images with a transform, or filled rectangles).
public final class Animation {

    // the drawable face of the animation: setPosition and paint
    public final Animation sprite = this;

    /**
     * Index of the sprite set whose tables in GameCanvasMada this object reads.
     */
    private final int set;
    private int animation = -1;
    private int[][] sequence;
    private int x;
    private int y;

    public Animation(int set) {
        this.set = set;
        GameCanvasMada.loadSpriteSet(set, 0);
    }

    // anim -1 keeps the current animation; restart false leaves a running one alone
    public void setAnimation(int anim, int frame, boolean loop, boolean restart) {
        if (anim == -1) {
            anim = animation;
        }
        if (anim == animation && !restart) {
            return;
        }
        animation = anim;
        // The durations are read from the set's tables on every call, so a call with anim -1
        // before any animation was set indexes them with -1.
        int[] durations = GameCanvasMada.animationDurations[set][anim];
        sequence = GameCanvasMada.initSequence(GameCanvasMada.newSequence(), durations, 0, 0, loop);
        // Starting at a later frame means skipping the time of the frames before it. With
        // durations {300, 300} and frame 1, the sequence advances 300 ms. frame must not exceed
        // durations.length.
        int skip = 0;
        for (int i = 0; i < frame; i++) {
            skip += durations[i];
        }
        GameCanvasMada.advanceSequence(sequence, skip);
    }

    // advances by ms; a finished animation starts over when restartDone is set
    public void update(int ms, boolean restartDone) {
        // update before the first setAnimation does nothing.
        if (sequence == null) {
            return;
        }
        GameCanvasMada.advanceSequence(sequence, ms);
        if (restartDone && GameCanvasMada.isSequenceDone(sequence)) {
            // -1 restarts the current animation from frame 0 without looping.
            setAnimation(-1, 0, false, true);
        }
    }

    private int getFrame() {
        // Element [0][8] of the sequence is the index into this animation's frame list.
        return GameCanvasMada.animationFrames[set][animation][sequence[0][8]];
    }

    // bounds of the current frame: [left, top, right, bottom]
    private int[] bounds() {
        int f = getFrame();
        // These extremes make the first part set every bound. A frame without parts keeps them as
        // they are.
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int k = 0; k < GameCanvasMada.framePartCounts[set][f]; k++) {
            int size = GameCanvasMada.getModuleSize(GameCanvasMada.framePartModules[set][f][k]);
            int pos = GameCanvasMada.framePartOffsets[set][f][k];
            // An offset packs x in the high 16 bits and y in the low 16 bits, both signed. For
            // example, 0xFFF80004 gives x -8 and y 4.
            int mx = pos >> 16;
            int my = (short) pos;
            b[0] = Math.min(b[0], mx);
            b[1] = Math.min(b[1], my);
            // A size packs width in the high 16 bits and height in the low 16 bits, both unsigned.
            // For example, 0x000A0006 is 10 wide and 6 high.
            b[2] = Math.max(b[2], mx + (size >>> 16));
            b[3] = Math.max(b[3], my + (size & 0xffff));
        }
        return b;
    }

    public int getFrameWidth() {
        int[] b = bounds();
        return b[2] - b[0];
    }

    public int getFrameHeight() {
        int[] b = bounds();
        return b[3] - b[1];
    }

    public int getFrameY() {
        return bounds()[1];
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        int f = getFrame();
        for (int k = 0; k < GameCanvasMada.framePartCounts[set][f]; k++) {
            int m = GameCanvasMada.framePartModules[set][f][k];
            int pos = GameCanvasMada.framePartOffsets[set][f][k];
            int mx = x + (pos >> 16);
            int my = y + (short) pos;
            // Modules below 718 are images drawn with their own transform. From 718 up they are
            // filled rectangles, with colour index m - 718.
            if (m < 718) {
                GameCanvasMada.getModuleImage(m).drawImageTransformed(g, mx, my, GameCanvasMada.moduleTransforms[m]);
            } else {
                int size = GameCanvasMada.getModuleSize(m);
                g.setColor(GameCanvasMada.rectColours[m - 718]);
                g.fillRect(mx, my, size >>> 16, size & 0xffff);
            }
        }
    }
}
