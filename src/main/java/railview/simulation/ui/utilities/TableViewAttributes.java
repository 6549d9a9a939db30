/*
 * Adds a name column and a value column to a table of attribute rows, each cell bound to the
 * matching property of its row.
 */
package railview.simulation.ui.utilities;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import railview.simulation.ui.data.TableProperty;

/**
 * sets up a table of name-value attributes.
 */
public class TableViewAttributes {

	/**
	 * Columns are appended, not replaced, so calling this twice on one table gives four columns.
	 */
	public static void initAttributesTableView(TableView<TableProperty> tableView) {
		TableColumn<TableProperty, String> nameColumn = new TableColumn<>("Attribute");
		nameColumn.setCellValueFactory(cell -> cell.getValue().nameProperty());
		TableColumn<TableProperty, String> valueColumn = new TableColumn<>("Value");
		valueColumn.setCellValueFactory(cell -> cell.getValue().valueProperty());
		tableView.getColumns().add(nameColumn);
		tableView.getColumns().add(valueColumn);
	}
}
