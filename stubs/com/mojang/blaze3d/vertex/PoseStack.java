// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack: keeps only the scale of each pushed pose.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new float[] {1f, 1f});
    }

    /** pushPose */
    public void m_85836_() {
        stack.push(stack.peek().clone());
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        // z is ignored here; the real PoseStack scales the whole pose matrix, including z.
        float[] top = stack.peek();
        top[0] *= x;
        top[1] *= y;
    }

    /** popPose */
    public void m_85849_() {
        stack.pop();
    }

    /** Current x scale, for GuiGraphics. */
    public float scaleX() {
        return stack.peek()[0];
    }

    /** Current y scale, for GuiGraphics. */
    public float scaleY() {
        return stack.peek()[1];
    }
}
