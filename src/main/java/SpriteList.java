/*
 * Holds Ticker objects in insertion order in a Vector. count is set from the Vector's size after
 * each add or removal, so loops can read it as a field.
 */
import java.util.Vector;

public final class SpriteList {

    // number of live effects, read by the draw loop
    public int count;

    private final Vector items = new Vector();

    public final void add(Ticker sprite) {
        items.addElement(sprite);
        count = items.size();
    }

    public final Ticker get(int index) {
        return (Ticker) items.elementAt(index);
    }

    public final void removeAt(int index) {
        items.removeElementAt(index);
        count = items.size();
    }

    public final void clear() {
        items.removeAllElements();
        count = 0;
    }
}
