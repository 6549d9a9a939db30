package cymenia.rollingstock.dto;

public class UnitDefinitionReversePair<UnitDefinition, Boolean> {

	public UnitDefinitionReversePair(UnitDefinition def, Boolean isReversed) {
		this.definition = def;
		this.isReversed = isReversed;
	}
	
	public UnitDefinition getDefinition() {
		return definition;
	}

	public Boolean isReversed() {
		return isReversed;
	}

	public void setIsReversed(Boolean isReversed) {
		this.isReversed = isReversed;
	}

	private UnitDefinition definition;
	private Boolean isReversed;
	
}
