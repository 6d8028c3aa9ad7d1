/*
 * Holds listeners in insertion order, duplicates included, and runs an action on each one.
 */
package dalbenex.irongrudge3;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
	private final List<L> items = new ArrayList<>();

	public void add(L item) {
		items.add(item);
	}
	
	public void notifyEach(ElementAction<L> action) {
		// Iterating over a copy lets a listener register another one during notification; the new
		// listener is first called on the next round.
		for (L item : new ArrayList<>(items))
			action.accept(item);
	}
	
	public int size() {
		return items.size();
	}
	
	public interface ElementAction<L> {
		void accept(L listener);
	}
}
