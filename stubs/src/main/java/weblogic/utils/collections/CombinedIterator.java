/*
 * Stand-in for the application server's utility iterator over several iterators in turn.
 */
package weblogic.utils.collections;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Returns the elements of each iterator of a list, one iterator after the other.
 */
public class CombinedIterator implements Iterator {

    private final List iterators;
    private int current;

    /**
     * @param iterators the iterators, in the order their elements are returned
     */
    public CombinedIterator(List iterators) {
        this.iterators = iterators;
    }

    public boolean hasNext() {
        while (current < iterators.size()) {
            if (((Iterator) iterators.get(current)).hasNext())
                return true;
            current++;
        }
        return false;
    }

    public Object next() {
        if (!hasNext())
            throw new NoSuchElementException();
        return ((Iterator) iterators.get(current)).next();
    }
}
