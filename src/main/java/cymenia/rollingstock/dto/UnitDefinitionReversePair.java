/*
 * A mutable holder that pairs a definition of type D with a reversal marker of type R; only the
 * marker can be replaced after construction.
 */
package cymenia.rollingstock.dto;

public class UnitDefinitionReversePair<D, R> {

	public UnitDefinitionReversePair(D def, R isReversed) {
		this.definition = def;
		this.isReversed = isReversed;
	}
	
	public D getDefinition() {
		return definition;
	}

	public R isReversed() {
		return isReversed;
	}

	public void setIsReversed(R isReversed) {
		this.isReversed = isReversed;
	}

	private D definition;
	private R isReversed;
	
}
