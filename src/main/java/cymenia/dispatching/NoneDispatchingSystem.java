/*
 * Dispatching system without a decision service, so every dispatched request defaults to OCCUPY.
 */
package cymenia.dispatching;

public class NoneDispatchingSystem extends DispatchingSystem {
	public static NoneDispatchingSystem getInstance() {
		NoneDispatchingSystem disp = new NoneDispatchingSystem();
		return disp;
	}

	private NoneDispatchingSystem() {
		super(null);
	}
}
