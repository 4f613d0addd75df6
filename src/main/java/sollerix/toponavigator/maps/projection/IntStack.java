/*
 * Array-backed stack of index spans; callers allocate starts and ends and set top and bottom
 * first, and push and pop check no bounds.
 */
package sollerix.toponavigator.maps.projection;

public class IntStack {
    public int[] starts;
    public int[] ends;
    public int top;
    public int bottom;

    public Span pop() {
        Span newSpan = new Span();
        newSpan.start = starts[top];
        newSpan.end = ends[top];
        top--;
        return newSpan;
    }

    public void push(int start, int end) {
        top++;
        starts[top] = start;
        ends[top] = end;
    }

    public boolean isEmpty() {
        return top <= bottom;
    }

    public class Span {
        public int start;
        public int end;
    }
}
