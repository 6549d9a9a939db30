/*
 * Holds one attribute row as two JavaFX string properties, so a table column can bind a cell to
 * the row's name or value and follow later changes.
 */
package railview.simulation.ui.data;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * a name-value row of an attributes table.
 */
public class TableProperty {

	private final StringProperty name;

	private final StringProperty value;

	public TableProperty(String name, String value) {
		this.name = new SimpleStringProperty(name);
		this.value = new SimpleStringProperty(value);
	}

	public StringProperty nameProperty() {
		return name;
	}

	public StringProperty valueProperty() {
		return value;
	}
}
